/*
 * Opens the main screen as a seeded user and then with no network. It checks the home positions,
 * the stored period notifications, the paid version offer and the notice dialogs. settle is called
 * after each step that starts a task or closes a dialog.
 */
package com.syrivia.runranker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RankerPositionTaskTest {
	private static String text(RankerMainActivity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	@Test
	public void homeShowsTheServersPositionsAndTheFriendRequestNotice() {
		// alice of the seed data, in her own county
		RankerTestSupport.saveOptions("alice", new int[] { 0, 0, 0 });
		// setup runs onCreate, which stays on the main screen because the options are saved and,
		// since a network is up, starts the position task.
		RankerMainActivity main = Robolectric.buildActivity(RankerMainActivity.class).setup().get();
		RankerTestSupport.settle();

		// This week: erin and bob ran farther in the world, bob in the country, state and friends
		assertEquals("3", text(main, R.id.TextView_position_week_world));
		assertEquals("2", text(main, R.id.TextView_position_week_country));
		assertEquals("2", text(main, R.id.TextView_position_week_state));
		assertEquals("1", text(main, R.id.TextView_position_week_county));
		assertEquals("2", text(main, R.id.TextView_position_week_friends));
		assertEquals("2", text(main, R.id.TextView_position_year_world));
		// She ran last week and last month, not last year
		SharedPreferences prefs = RankerTestSupport.prefs();
		// The notification keys hold the last period's position; a month key that is present and a
		// year key that is absent show which periods had runs.
		assertEquals("1", prefs.getString("NotificationPositionWeekWorld", ""));
		assertTrue(prefs.contains("NotificationPositionMonthWorld"));
		assertFalse(prefs.contains("NotificationPositionYearWorld"));
		// The free edition is offered the paid one
		assertEquals(View.VISIBLE, main.findViewById(R.id.LinearLayout_version).getVisibility());

		// Last week's ranking shows before dave's request, and goes once closed
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// The week ranking is the second-to-last dialog shown, and the friend request dialog is
		// the last.
		AlertDialog week = (AlertDialog) shown.get(shown.size() - 2);
		assertEquals(main.getString(R.string.last_weeks_ranking), shadowOf(week).getTitle().toString());
		// The World text is followed by a newline, so at least one later place text is non-empty.
		assertTrue(shadowOf(week).getMessage().toString().startsWith(prefs.getString("NotificationTextWeekWorld", null) + "\n"));
		week.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		RankerTestSupport.settle();
		// Closing dialog 2 removes the week's World position key.
		assertFalse(prefs.contains("NotificationPositionWeekWorld"));

		// dave's request waits for her: dialog 8, gone with its message once closed
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// Dialog 8 shows the stored friend request message.
		assertEquals(prefs.getString("FriendRequestNotificationMessage", null), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		RankerTestSupport.settle();
		// Closing the dialog removes the message, so it is not shown again.
		assertFalse(prefs.contains("FriendRequestNotificationMessage"));
	}

	@Test
	public void withoutConnectionTheStoredPositionsStay() {
		// OptionsSet keeps the main screen from handing over to the options screen, and only the
		// week World position is stored.
		RankerTestSupport.prefs().edit().putBoolean("OptionsSet", true).putString("PositionWeekWorld", "7").commit();
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, connected() fails, so no position task runs.
		shadowOf(connectivity).setActiveNetworkInfo(null);

		RankerMainActivity main = Robolectric.buildActivity(RankerMainActivity.class).setup().get();
		RankerTestSupport.settle();

		assertEquals("7", text(main, R.id.TextView_position_week_world));
		// A position with nothing stored shows no_position.
		assertEquals(main.getString(R.string.no_position), text(main, R.id.TextView_position_week_country));
		assertEquals(main.getString(R.string.no_connection), RankerTestSupport.toast());
		// No paid version message is stored, so the offer stays hidden.
		assertEquals(View.GONE, main.findViewById(R.id.LinearLayout_version).getVisibility());
	}
}
