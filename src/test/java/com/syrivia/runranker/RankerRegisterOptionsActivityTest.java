/*
 * Drives the options screen under Robolectric and checks what Save leads to. A full save stores
 * the choices in the AppPrefs preferences and opens the main screen. A rejected username shows the
 * server's error as a toast and the screen stays. Without a network, no upload starts.
 * RankerTestSupport's settle() waits for the app's AsyncTasks and the main looper, so the asserts
 * after it see the finished save.
 */
package com.syrivia.runranker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RankerRegisterOptionsActivityTest {
	@Test
	public void savingOptionsPostsThemAndOpensTheMainScreen() {
		// setup() takes the activity through create, start and resume, so its views exist and
		// accept clicks.
		RankerRegisterOptionsActivity options = Robolectric.buildActivity(RankerRegisterOptionsActivity.class).setup().get();
		((android.widget.EditText) options.findViewById(R.id.EditText_username)).setText(RankerTestSupport.fresh("saver"));
		((Spinner) options.findViewById(R.id.Spinner_gender)).setSelection(1);
		((Spinner) options.findViewById(R.id.Spinner_distance_units)).setSelection(1);
		// Positions 2, 1, 0 become picker rows 3, 2, 1, past the header; the asserts below expect
		// this to give county Fife with id 11.
		RankerTestSupport.pickLocation(options, 2, 1, 0);
		options.findViewById(R.id.Button_DOB).performClick();
		DatePickerDialog dateDialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Months are zero-based here, so 0 is January.
		dateDialog.updateDate(1990, 0, 15);
		RankerTestSupport.click(dateDialog.getButton(DatePickerDialog.BUTTON_POSITIVE));
		// The info text has left its not-set value, which shows that the dialog's positive button
		// passed the date back to the screen.
		assertNotEquals(options.getString(R.string.settings_dob_not_set), ((TextView) options.findViewById(R.id.TextView_DOB_info)).getText().toString());
		options.findViewById(R.id.Button_save).performClick();
		RankerTestSupport.settle();

		Intent next = shadowOf(options).getNextStartedActivity();
		assertEquals(RankerMainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(options.isFinishing());
		SharedPreferences prefs = RankerTestSupport.prefs();
		// Each default below differs from the expected value, so an assert passes only if the key
		// was actually written.
		assertEquals("Female", prefs.getString("Gender", ""));
		assertEquals("kms", prefs.getString("DistanceUnits", ""));
		assertEquals("Fife", prefs.getString("County", ""));
		assertEquals(11, prefs.getInt("CountyId", 0));
		// Date.getYear counts years from 1900, so 1900 is added back to get the full year.
		assertEquals(1990, new java.util.Date(prefs.getLong("DateOfBirth", 0)).getYear() + 1900);
		// The server's reply: every chat that the location gives is open
		assertTrue(prefs.getBoolean("OptionsSet", false));
		assertTrue(prefs.getBoolean("CountyChatEnabled", false));
		assertFalse(prefs.getBoolean("StateFlagHidden", true));
	}

	@Test
	public void serverErrorsShowAsToastAndTheOptionsScreenStays() {
		// The name holds a space and a '!', and no location is picked.
		RankerRegisterOptionsActivity options = RankerTestSupport.saveOptions("bad name!", null);

		assertEquals(options.getString(R.string.server_username_invalid_error), RankerTestSupport.toast());
		assertNull(shadowOf(options).getNextStartedActivity());
		assertFalse(options.isFinishing());
		// With true as the default, this passes only if a false value was stored.
		assertFalse(RankerTestSupport.prefs().getBoolean("OptionsSet", true));
	}

	@Test
	public void withoutConnectionNothingIsSent() {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the shadow ConnectivityManager reports the device as offline.
		shadowOf(connectivity).setActiveNetworkInfo(null);

		RankerRegisterOptionsActivity options = RankerTestSupport.saveOptions(RankerTestSupport.fresh("offline"), null);

		assertEquals(options.getString(R.string.no_connection), RankerTestSupport.toast());
		// The upload would have shown its progress dialog
		assertNull(ShadowDialog.getLatestDialog());
		assertNull(shadowOf(options).getNextStartedActivity());
	}
}
