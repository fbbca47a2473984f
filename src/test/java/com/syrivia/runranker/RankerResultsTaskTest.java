/*
 * Signs a runner up, then checks the main screen's results list: paging through this week's world
 * ranking, sending friend requests by long press, refusing them for a friend or oneself, and an
 * area that has no runners. RankerTestSupport's click and selectPlace wait for the app's tasks, so
 * each lookup reads the list that the finished task left.
 */
package com.syrivia.runranker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RankerResultsTaskTest {
	/**
	 * Returns the first results row whose TextViews include the username, and fails the test
	 * instead of returning null, so callers can act on the row directly.
	 */
	private static LinearLayout row(RankerMainActivity main, String username) {
		for (LinearLayout row : RankerTestSupport.rows(main, R.id.LinearLayout_results)) {
			if (RankerTestSupport.texts(row).contains(username)) {
				return row;
			}
		}
		throw new AssertionError(username + " is not listed");
	}

	@Test
	public void worldThisWeekIsRankedInPagesWithBarsAndAvatars() {
		// Location positions 0, 0, 0 pick the first country, state and county.
		RankerMainActivity main = RankerTestSupport.signUp(RankerTestSupport.fresh("ranked"), 0, 0, 0);
		RankerTestSupport.selectPlace(main, 0);
		RankerTestSupport.click(main.findViewById(R.id.Button_week));

		List<LinearLayout> rows = RankerTestSupport.rows(main, R.id.LinearLayout_results);
		// Ten rows fill the first page, so ranks #1 to #10 show here and #11 opens the next page.
		assertEquals(10, rows.size());
		// erin ran farthest: 42.2 km, shown in miles, the default units
		assertEquals("[#1, erin, Senior, 26.2 miles]", RankerTestSupport.texts(rows.get(0)).toString());
		assertEquals("#10", RankerTestSupport.texts(rows.get(9)).get(0));
		// The avatars that the server made replace the placeholder
		ImageView avatar = (ImageView) rows.get(0).getChildAt(1);
		// getCreatedFromResId gives the resource that a drawable was built from, so a downloaded
		// image no longer matches the placeholder's id.
		assertNotEquals(R.drawable.avatar, shadowOf(avatar.getDrawable()).getCreatedFromResId());
		LinearLayout results = (LinearLayout) main.findViewById(R.id.LinearLayout_results);
		// button() gives null when no Button with that text exists, so the first page has no
		// Previous button.
		assertNull(RankerTestSupport.button(results, R.string.previous));

		RankerTestSupport.click(RankerTestSupport.button(results, R.string.next));
		rows = RankerTestSupport.rows(main, R.id.LinearLayout_results);
		assertEquals("#11", RankerTestSupport.texts(rows.get(0)).get(0));
		assertTrue(RankerTestSupport.texts(row(main, "dave")).contains(main.getString(R.string.waiting_for_runs)));

		RankerTestSupport.click(RankerTestSupport.button(results, R.string.previous));
		assertEquals(10, RankerTestSupport.rows(main, R.id.LinearLayout_results).size());
	}

	@Test
	public void longPressThenConfirmSendsAFriendRequest() {
		RankerMainActivity main = RankerTestSupport.signUp(RankerTestSupport.fresh("asker"), 0, 0, 0);
		RankerTestSupport.selectPlace(main, 0);

		// A true result means the row handled the long press; clickDialogConfirm then expects a
		// confirmation dialog to be showing.
		assertTrue(row(main, "ivan").performLongClick());
		RankerTestSupport.clickDialogConfirm();
		assertEquals(main.getString(R.string.friend_request_sent), RankerTestSupport.toast());

		// The server keeps the request: ivan's row now says so
		RankerTestSupport.selectPlace(main, 0);
		assertTrue(row(main, "ivan").performLongClick());
		// No confirmation is clicked here: for a request already sent, the toast follows the long
		// press directly.
		assertEquals(main.getString(R.string.friend_request_friend_requested), RankerTestSupport.toast());
	}

	@Test
	public void longPressOnAFriendOrOnYourselfSendsNothing() {
		// judy of the seed data, friends with oscar
		RankerMainActivity main = RankerTestSupport.signUp("judy", 2, 1, 0);
		RankerTestSupport.selectPlace(main, 4);
		assertEquals(2, RankerTestSupport.rows(main, R.id.LinearLayout_results).size());

		assertTrue(row(main, "oscar").performLongClick());
		// A friend's row gives its toast without any confirmation being clicked.
		assertEquals(main.getString(R.string.friend_request_friends), RankerTestSupport.toast());

		assertTrue(row(main, "judy").performLongClick());
		// Your own row still asks for confirmation, and the refusal comes back as the
		// add_friend_self code, which is shown through its string.
		RankerTestSupport.clickDialogConfirm();
		assertEquals(main.getString(R.string.server_add_friend_self_error), RankerTestSupport.toast());
	}

	@Test
	public void anAreaWithoutRunnersShowsNoResults() {
		// With no location given, signUp saves the options without picking one.
		RankerMainActivity main = RankerTestSupport.signUp(RankerTestSupport.fresh("nowhere"));
		RankerTestSupport.selectPlace(main, 3);

		LinearLayout results = (LinearLayout) main.findViewById(R.id.LinearLayout_results);
		// texts() gathers every TextView that is not a Button, so a single entry means the
		// no-results message is all that shows.
		assertEquals("[" + main.getString(R.string.no_results_found) + "]", RankerTestSupport.texts(results).toString());
		// The chat button stays on screen even when no runner is listed.
		assertNotNull(main.findViewById(R.id.Button_chat));
	}
}
