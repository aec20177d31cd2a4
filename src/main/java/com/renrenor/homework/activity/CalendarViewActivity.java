/*
 * Date picker that returns the chosen day to its caller as a "yyyy-MM-dd" string in the "time"
 * extra, with RESULT_OK. The calendar covers now through one year ahead and tries to preselect the
 * day the caller passed in. Tapping a day, or the title's today button, sends the result at once
 * and closes the screen.
 */
package com.renrenor.homework.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.renrenor.homework.R;
import com.squareup.timessquare.CalendarPickerView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CalendarViewActivity extends RootActivity {
    private CalendarPickerView calendar;
    private String time;
    private SimpleDateFormat sdf;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_calendar);
        findViewById(R.id.title_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.title_right_text)).setText("今天");
        ((TextView) findViewById(R.id.title_text)).setText("选择日期");
        findViewById(R.id.title_right_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // sdf is assigned later in onCreate, but a click can only arrive after onCreate
                // returns, so it is set by then.
                time = sdf.format(new Date());
                Intent intent = new Intent();
                intent.putExtra("time", time);
                CalendarViewActivity.this.setResult(RESULT_OK, intent);
                CalendarViewActivity.this.finish();
            }
        });
        sdf = new SimpleDateFormat("yyyy-MM-dd");
        Calendar   nextYear   =   Calendar.getInstance();
        nextYear.add(Calendar.YEAR,   1);
        time=getIntent().getStringExtra("time");
        Calendar   lastYear   =   Calendar.getInstance();
        lastYear.add(Calendar.YEAR, -1);
        calendar = (CalendarPickerView) this.findViewById(R.id.calendar_view);
        Date date = new Date();
        try {
            // If the incoming time cannot be parsed, date keeps its initial value of now.
            date=sdf.parse(time);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        try {
            // If the preselected day lies outside the allowed range, such as a past day, selecting
            // it throws. The catch swallows this, so the picker may open with no day selected.
            calendar.init(new Date(), nextYear.getTime()).inMode(CalendarPickerView.SelectionMode.SINGLE).withSelectedDate(date);
        }catch (Exception e){

        }

        calendar.setOnDateSelectedListener(new CalendarPickerView.OnDateSelectedListener() {

            @Override
            public void onDateSelected(Date date) {
                // In single-selection mode any tap returns right away, so onDateUnselected has
                // nothing to do.
                time = sdf.format(date);
                Intent intent = new Intent();
                intent.putExtra("time", time);
                CalendarViewActivity.this.setResult(RESULT_OK, intent);
                CalendarViewActivity.this.finish();
            }

            @Override
            public void onDateUnselected(Date date) {
            }
        });

    }

}
