/*
 * Checks that opening the main screen before any options are saved sends the runner to the options
 * screen and closes the main screen.
 */
package com.syrivia.runranker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RankerStartTest {
	@Test
	public void launcherWithoutSavedOptionsLeadsToTheOptionsScreen() {
		RankerMainActivity main = Robolectric.buildActivity(RankerMainActivity.class).setup().get();

		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(RankerRegisterOptionsActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(main.isFinishing());
		// Building the options screen from that same intent shows the intent can start it without
		// failing.
		Robolectric.buildActivity(RankerRegisterOptionsActivity.class, next).setup();
	}
}
