/*
 * Checks two static Ranker helpers that need only a Context: mapping a server code to its string,
 * and deciding whether flag images are at hand for the saved country and state ids.
 */
package com.syrivia.runranker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RankerTest {
	@Test
	public void serverCodesNameTheirStringsAndUnknownCodesGiveTheGeneralError() {
		// A plain Activity is enough as the Context for both helpers.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		assertEquals(activity.getString(R.string.server_add_friend_self_error), Ranker.getServerMessage(activity, "add_friend_self"));
		// A code with no matching string falls back to the general server error.
		assertEquals(activity.getString(R.string.server_general_error), Ranker.getServerMessage(activity, "no_such_code"));
	}

	@Test
	public void flagsAreAtHandWhenShippedOrHiddenByTheServer() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// commit() writes synchronously, so Ranker reads the new ids at once.
		RankerTestSupport.prefs().edit().putInt("CountryId", 1).putInt("StateId", 5).commit();
		assertTrue(Ranker.flagsDownloaded(activity));

		// No flag ships for a state of id 99
		RankerTestSupport.prefs().edit().putInt("StateId", 99).commit();
		assertFalse(Ranker.flagsDownloaded(activity));
		RankerTestSupport.prefs().edit().putBoolean("StateFlagHidden", true).commit();
		// Once the state flag is marked hidden, the missing state flag no longer counts, and the
		// check passes again.
		assertTrue(Ranker.flagsDownloaded(activity));
	}
}
