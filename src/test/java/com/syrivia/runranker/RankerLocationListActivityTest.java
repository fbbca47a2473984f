/*
 * Drives the location picker from the options screen. It checks that a full country, state and
 * county pick fills the options label and the stored selection, and that leaving the picker before
 * a county is picked clears the selection and cancels.
 */
package com.syrivia.runranker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RankerLocationListActivityTest {
	@Test
	public void pickingCountryStateAndCountyFillsTheLabelAndTheSelection() {
		RankerRegisterOptionsActivity options = Robolectric.buildActivity(RankerRegisterOptionsActivity.class).setup().get();
		options.findViewById(R.id.Button_set_location).performClick();
		// The picker is built from the intent that the options screen started for a result, so the
		// picker reports back to that screen.
		RankerLocationListActivity picker = Robolectric.buildActivity(RankerLocationListActivity.class,
				shadowOf(options).getNextStartedActivityForResult().intent).setup().get();

		// A tap on the header row is ignored
		picker.getListView().performItemClick(null, 0, 0);
		TextView heading = (TextView) picker.findViewById(R.id.TextView_heading);
		// The heading still shows the country step after the ignored tap.
		assertEquals(picker.getString(R.string.select_country), heading.getText().toString());

		RankerTestSupport.pickLocation(options, 1, 0, 1);

		assertEquals("Toronto, Ontario, Canada", ((TextView) options.findViewById(R.id.TextView_location_info)).getText().toString());
		SharedPreferences prefs = RankerTestSupport.prefs();
		assertEquals(2, prefs.getInt("CountryIdSelection", 0));
		assertEquals(40, prefs.getInt("StateIdSelection", 0));
		assertEquals(6, prefs.getInt("CountyIdSelection", 0));
		assertEquals("Ontario", prefs.getString("StateSelection", ""));
		assertEquals("Toronto", prefs.getString("CountySelection", ""));
	}

	@Test
	public void leavingBeforeTheCountyKeepsNoSelection() {
		// A prior country selection, which the test later expects to be gone.
		RankerTestSupport.prefs().edit().putInt("CountryIdSelection", 3).commit();
		RankerLocationListActivity picker = Robolectric.buildActivity(RankerLocationListActivity.class).setup().get();
		// Two taps pick a country and then a state, which leaves the picker on the county step.
		picker.getListView().performItemClick(null, 1, 0);
		picker.getListView().performItemClick(null, 1, 0);
		TextView heading = (TextView) picker.findViewById(R.id.TextView_heading);
		assertEquals(picker.getString(R.string.select_county), heading.getText().toString());

		assertTrue(!RankerTestSupport.prefs().contains("CountryIdSelection"));
		// No county was picked, so the picker reports RESULT_CANCELED.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
	}
}
