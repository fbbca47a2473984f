package com.syrivia.runranker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Drives the app as a runner would, against the server replacement, and waits for its tasks. */
class RankerTestSupport {
	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
	}

	/** A username that no earlier run has used. */
	static String fresh(String prefix) {
		return prefix + Long.toString(System.nanoTime() % 1000000000000L, 36);
	}

	/**
	 * Runs the main looper until AsyncTask's serial executor, which every task of the app goes through, has no task
	 * running or waiting, for 30 s at most. A task posts its result before the executor lets go of it.
	 */
	static void settle() {
		Executor serial = AsyncTask.SERIAL_EXECUTOR;
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Object active;
			synchronized (serial) {
				active = ReflectionHelpers.getField(serial, "mActive");
			}
			if (active == null && shadowOf(Looper.getMainLooper()).isIdle()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) { }
		}
		throw new AssertionError("tasks still running");
	}

	/** Picks the country, state and county at these list indexes through the options screen's Set button. */
	static RankerLocationListActivity pickLocation(RankerRegisterOptionsActivity options, int country, int state, int county) {
		options.findViewById(R.id.Button_set_location).performClick();
		Intent request = shadowOf(options).getNextStartedActivityForResult().intent;
		RankerLocationListActivity picker = Robolectric.buildActivity(RankerLocationListActivity.class, request).setup().get();
		for (int index : new int[] { country, state, county }) {
			// Row 0 is the header
			picker.getListView().performItemClick(null, index + 1, 0);
		}
		shadowOf(options).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		return picker;
	}

	static RankerRegisterOptionsActivity saveOptions(String username, int[] location) {
		RankerRegisterOptionsActivity options = Robolectric.buildActivity(RankerRegisterOptionsActivity.class).setup().get();
		((EditText) options.findViewById(R.id.EditText_username)).setText(username);
		if (location != null) {
			pickLocation(options, location[0], location[1], location[2]);
		}
		options.findViewById(R.id.Button_save).performClick();
		settle();
		return options;
	}

	/** Saves the options under username and opens the main screen that follows, as the options screen does. */
	static RankerMainActivity signUp(String username, int... location) {
		Intent next = shadowOf(saveOptions(username, location.length == 3 ? location : null)).getNextStartedActivity();
		assertEquals(RankerMainActivity.class.getName(), next.getComponent().getClassName());
		RankerMainActivity main = Robolectric.buildActivity(RankerMainActivity.class, next).setup().get();
		settle();
		// The friend request notice of the sign-up is not what the tests look at
		if (ShadowAlertDialog.getLatestAlertDialog() != null) {
			ShadowAlertDialog.getLatestAlertDialog().dismiss();
		}
		return main;
	}

	static void click(View view) {
		assertTrue(view.performClick());
		settle();
	}

	static void clickDialogConfirm() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
	}

	/** Taps the place at this row of the main screen's place list. */
	static void selectPlace(Activity main, int position) {
		((ListView) main.findViewById(R.id.ListView_results_place_list)).performItemClick(null, position, 0);
		settle();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** The rows that a task added to a list: its LinearLayouts, leaving out dividers and navigation. */
	static List<LinearLayout> rows(Activity activity, int listId) {
		ViewGroup list = (ViewGroup) activity.findViewById(listId);
		List<LinearLayout> rows = new ArrayList<LinearLayout>();
		for (int i = 0; i < list.getChildCount(); i++) {
			if (list.getChildAt(i) instanceof LinearLayout) {
				rows.add((LinearLayout) list.getChildAt(i));
			}
		}
		return rows;
	}

	/** The texts of the TextViews (buttons aside) inside a view, in order. */
	static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		if (view instanceof TextView && !(view instanceof Button)) {
			texts.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}

	/** The button with this text inside a view, or null. */
	static Button button(View view, int text) {
		if (view instanceof Button) {
			return ((Button) view).getText().toString().equals(view.getResources().getString(text)) ? (Button) view : null;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			Button found = button(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
