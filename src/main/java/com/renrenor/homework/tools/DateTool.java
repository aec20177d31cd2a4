/*
 * Turns timestamps and date strings into the app's display texts, and strings back into
 * milliseconds. Formatting and parsing go through two helpers that build a new China-locale
 * formatter on each call, in the default time zone. String inputs that do not parse come back
 * unchanged, or as 0 from the millisecond converters. Relative labels use daysAgo, which counts
 * the calendar midnights between the date and today.
 */
package com.renrenor.homework.tools;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/** 时间换算与显示 */
public class DateTool {
	private static final long MINUTE = 60 * 1000L;
	private static final long HOUR = 60 * MINUTE;
	private static final long DAY = 24 * HOUR;

	/**
	 * 上次登录 loginTime 到现在 now 还不满 days 天（登录仍有效，可自动登录）时返回 true
	 */
	public static boolean isExceed(long loginTime, long now, int days) {
		// days times DAY is computed as a long, so large day counts do not overflow. With 7 days,
		// a login 6 days old returns true and one 8 days old returns false.
		return now - loginTime < days * DAY;
	}

	/** 列表时间：刚刚、x分钟前、今天 HH:mm、昨天 HH:mm、MM-dd HH:mm、yyyy-MM-dd HH:mm */
	public static String format(Date date) {
		long diff = System.currentTimeMillis() - date.getTime();
		// A negative difference, meaning a time in the future, also lands here.
		if (diff < MINUTE) {
			return "刚刚";
		}
		if (diff < HOUR) {
			// Uses integer division: 90 seconds gives 1分钟前, and 59 minutes 59 seconds gives 59分钟前.
			return diff / MINUTE + "分钟前";
		}
		int days = daysAgo(date);
		if (days == 0) {
			return "今天 " + pattern("HH:mm", date);
		}
		if (days == 1) {
			return "昨天 " + pattern("HH:mm", date);
		}
		if (sameYear(date)) {
			return pattern("MM-dd HH:mm", date);
		}
		return pattern("yyyy-MM-dd HH:mm", date);
	}

	/** "yyyy-MM-dd HH:mm:ss" 形式的时间，显示同 {@link #format(Date)} */
	public static String format(String time) {
		Date date = parse(time, "yyyy-MM-dd HH:mm:ss");
		return date == null ? time : format(date);
	}

	/** 聊天时间：今天 HH:mm、昨天、星期x（一周内）、yyyy-MM-dd；showTime 时后面带 HH:mm */
	public static String formatChat(Date date, boolean showTime) {
		int days = daysAgo(date);
		String day;
		if (days == 0) {
			// A message from today shows only the time, whatever showTime says.
			return pattern("HH:mm", date);
		} else if (days == 1) {
			day = "昨天";
		} else if (days > 1 && days < 7) {
			// From 2 to 6 days back the weekday name is shown, such as 星期三 in the China locale;
			// future dates, with negative days, fall through to the full date.
			day = pattern("EEEE", date);
		} else {
			day = pattern("yyyy-MM-dd", date);
		}
		return showTime ? day + " " + pattern("HH:mm", date) : day;
	}

	/** 通知时间：MM月dd日 星期x HH:mm */
	public static String formatWeek(Date date) {
		return pattern("MM月dd日 EEEE HH:mm", date);
	}

	/** 作业完成日期 "yyyy-MM-dd" */
	public static String getCreatJobfinishTime(long time) {
		return pattern("yyyy-MM-dd", new Date(time));
	}

	/** 选中的完成日期 "yyyy-MM-dd" 显示为 yyyy年MM月dd日 */
	public static String getseletTime(String day) {
		Date date = parse(day, "yyyy-MM-dd");
		return date == null ? day : pattern("yyyy年MM月dd日", date);
	}

	/** 作业完成时间 "yyyy-MM-dd HH:mm:ss" 显示为 MM月dd日 HH:mm */
	public static String getfinishTime(String time) {
		Date date = parse(time, "yyyy-MM-dd HH:mm:ss");
		return date == null ? time : pattern("MM月dd日 HH:mm", date);
	}

	/** "yyyy-MM-dd HH:mm:ss" 转毫秒 */
	public static long timeDate2Long1(String time) {
		Date date = parse(time, "yyyy-MM-dd HH:mm:ss");
		return date == null ? 0 : date.getTime();
	}

	/** 完成日期 "yyyy-MM-dd" 转毫秒，取当天最后一刻（当天内完成都不算过期） */
	public static long timeDate2Long2(String day) {
		// Appending the last second makes a deadline cover its whole day in the default time zone.
		Date date = parse(day + " 23:59:59", "yyyy-MM-dd HH:mm:ss");
		return date == null ? 0 : date.getTime();
	}

	/** 毫秒转 "yyyy-MM-dd HH:mm" */
	public static String timeLong2Date1(long time) {
		return pattern("yyyy-MM-dd HH:mm", new Date(time));
	}

	public static Date timeLong2Date3(long time) {
		return new Date(time);
	}

	private static String pattern(String pattern, Date date) {
		// A new formatter per call means no SimpleDateFormat instance is shared between threads.
		return new SimpleDateFormat(pattern, Locale.CHINA).format(date);
	}

	private static Date parse(String time, String pattern) {
		try {
			return new SimpleDateFormat(pattern, Locale.CHINA).parse(time);
		} catch (ParseException e) {
			return null;
		}
	}

	/** date 距今天相差的自然日数（今天为 0，昨天为 1） */
	private static int daysAgo(Date date) {
		// Rounding keeps the count whole when two midnights are not an exact multiple of 24 hours
		// apart, as across a daylight-saving change.
		return (int) Math.round((startOfDay(new Date()) - startOfDay(date)) / (double) DAY);
	}

	private static long startOfDay(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	private static boolean sameYear(Date date) {
		Calendar c = Calendar.getInstance();
		// The current year is read before the calendar is moved to the given date.
		int year = c.get(Calendar.YEAR);
		c.setTime(date);
		return c.get(Calendar.YEAR) == year;
	}
}
