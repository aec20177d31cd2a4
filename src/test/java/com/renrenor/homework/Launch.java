/*
 * Starts `StartActivity2` on a new install and prints the visible texts of the screen and of any
 * dialog still showing. Without the login property it stops there. With the property it agrees to
 * the dialog, builds the login screen from the started intent and types the name with the fixed
 * password. It then waits until the login screen finishes or a toast appears, prints the toast and
 * builds and prints any screen started next.
 */
package com.renrenor.homework;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.renrenor.homework.activity.StartActivity2;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): the launcher on a new install against the stub server, printing
 * each screen it reaches. With -Dlogin=NAME it agrees to the privacy policy and logs in as that
 * seeded user.
 */
public class Launch extends AppTest {
	@Test
	public void launch() throws Exception {
		Activity a = Robolectric.buildActivity(StartActivity2.class, new Intent()).setup().get();
		// The dialog the start screen opens on a new install is the latest one shown.
		Dialog d = ShadowDialog.getLatestDialog();
		print(a, d);
		String login = System.getProperty("login");
		if (login == null)
			return;
		d.findViewById(R.id.agree_button).performClick();
		// Idling three seconds lets delayed work after agreeing run, so an activity has been
		// started.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		a = Robolectric.buildActivity(started(a).getComponent().getClassName().endsWith("LoginActivity")
				? com.renrenor.homework.activity.LoginActivity.class : null, started(a)).setup().get();
		print(a, null);
		((EditText) a.findViewById(R.id.login_name_edit)).setText(login);
		((EditText) a.findViewById(R.id.login_pwd_edit)).setText("123456");
		a.findViewById(R.id.login_btn).performClick();
		// The lambda below needs an effectively final copy of `a`.
		final Activity login1 = a;
		// Finishing means the login went on to another screen, and a toast means it was refused.
		// Either one ends the wait.
		waitFor(() -> login1.isFinishing() || toast() != null);
		Intent next = started(a);
		System.out.println("toast: " + toast());
		// `next` is null when no screen was started, and then only the toast is printed.
		if (next != null)
			print(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get(), null);
	}

	/**
	 * Prints the screen's simple class name, then its texts in view-tree order.
	 */
	private static void print(Activity a, Dialog d) {
		StringBuilder sb = new StringBuilder("screen: " + a.getClass().getSimpleName());
		texts(a.getWindow().getDecorView(), sb);
		if (d != null && d.isShowing()) {
			sb.append("\n  dialog:");
			texts(d.getWindow().getDecorView(), sb);
		}
		System.out.println(sb);
	}

	private static void texts(View v, StringBuilder sb) {
		// A view that is not visible is skipped together with all of its children.
		if (v.getVisibility() != View.VISIBLE)
			return;
		// Empty texts are left out, and each other text is wrapped in brackets.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			sb.append(" [").append(((TextView) v).getText()).append(']');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), sb);
	}
}
