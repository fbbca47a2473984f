/*
 * Checks the friends and requests lists of the main screen against seeded and newly signed-up
 * users: removing a friend, asking for and confirming a friendship from both sides, paging past
 * ten friends, and the text shown for an empty list. Each list call taps a list button, which
 * loads the list again from the server, so a second call checks what the server kept.
 */
package com.syrivia.runranker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RankerFriendsTaskTest {
	/** Opens the friends or the requests list and gives the usernames that it shows. */
	private static List<String> list(RankerMainActivity main, int button) {
		RankerTestSupport.click(main.findViewById(button));
		List<String> names = new ArrayList<String>();
		for (LinearLayout row : RankerTestSupport.rows(main, R.id.LinearLayout_friends)) {
			// The first text of each row is the username.
			names.add(RankerTestSupport.texts(row).get(0));
		}
		return names;
	}

	private static LinearLayout row(RankerMainActivity main, String username) {
		for (LinearLayout row : RankerTestSupport.rows(main, R.id.LinearLayout_friends)) {
			if (RankerTestSupport.texts(row).get(0).equals(username)) {
				return row;
			}
		}
		// Failing here names the missing user, which an index error would not.
		throw new AssertionError(username + " is not listed");
	}

	@Test
	public void removeDropsTheFriendHereAndOnTheServer() {
		// bob of the seed data, in his own county
		RankerMainActivity main = RankerTestSupport.signUp("bob", 0, 0, 1);
		assertEquals("[alice, carol, oscar]", list(main, R.id.Button_friends_friends).toString());
		assertTrue(RankerTestSupport.texts(row(main, "carol")).contains("Albany, New York, United States"));

		RankerTestSupport.click(RankerTestSupport.button(row(main, "carol"), R.string.remove));
		// The row count falls before any reload, so the row disappears from the screen at once.
		assertEquals(2, RankerTestSupport.rows(main, R.id.LinearLayout_friends).size());

		// Reopening the list loads it again from the server, so this shows the removal was kept
		// there too.
		assertEquals("[alice, oscar]", list(main, R.id.Button_friends_friends).toString());
	}

	@Test
	public void aConfirmedRequestMakesFriendsOnBothSides() {
		String asker = RankerTestSupport.fresh("pal");
		RankerMainActivity main = RankerTestSupport.signUp(asker, 0, 1, 0);
		RankerTestSupport.selectPlace(main, 0);
		for (LinearLayout row : RankerTestSupport.rows(main, R.id.LinearLayout_results)) {
			if (RankerTestSupport.texts(row).contains("heidi")) {
				// A long press on another user's result row offers to add them, and
				// clickDialogConfirm then sends the request.
				row.performLongClick();
			}
		}
		RankerTestSupport.clickDialogConfirm();

		// heidi of the seed data, in her own county
		main = RankerTestSupport.signUp("heidi", 2, 0, 0);
		assertTrue(list(main, R.id.Button_friends_requests).contains(asker));
		RankerTestSupport.click(RankerTestSupport.button(row(main, asker), R.string.confirm));
		assertFalse(list(main, R.id.Button_friends_requests).contains(asker));
		assertTrue(list(main, R.id.Button_friends_friends).contains(asker));

		// With the asker's username stored, the next friends list is requested under that name.
		RankerTestSupport.prefs().edit().putString("Username", asker).commit();
		assertEquals("[heidi]", list(main, R.id.Button_friends_friends).toString());
	}

	@Test
	public void nextShowsTheFriendsAfterTheFirstTen() {
		// oscar of the seed data has eleven friends
		RankerMainActivity main = RankerTestSupport.signUp("oscar", 1, 1, 1);
		List<String> firstPage = list(main, R.id.Button_friends_friends);
		// The first page holds ten friends and shows no Previous button.
		assertEquals(10, firstPage.size());
		LinearLayout friends = (LinearLayout) main.findViewById(R.id.LinearLayout_friends);
		assertNull(RankerTestSupport.button(friends, R.string.previous));

		RankerTestSupport.click(RankerTestSupport.button(friends, R.string.next));
		List<String> rest = new ArrayList<String>();
		for (LinearLayout row : RankerTestSupport.rows(main, R.id.LinearLayout_friends)) {
			rest.add(RankerTestSupport.texts(row).get(0));
		}
		assertEquals(1, rest.size());
		assertFalse(firstPage.contains(rest.get(0)));
		assertNotNull(RankerTestSupport.button(friends, R.string.previous));
		// The second page holds only the eleventh friend, with a Previous button but no Next
		// button.
		assertNull(RankerTestSupport.button(friends, R.string.next));
	}

	@Test
	public void emptyListsSayWhichListIsEmpty() {
		RankerMainActivity main = RankerTestSupport.signUp(RankerTestSupport.fresh("loner"), 2, 1, 1);
		LinearLayout friends = (LinearLayout) main.findViewById(R.id.LinearLayout_friends);

		list(main, R.id.Button_friends_friends);
		// An empty friends list shows no_friends_received and an empty requests list shows
		// no_friends_found, each as the only text.
		assertEquals("[" + main.getString(R.string.no_friends_received) + "]", RankerTestSupport.texts(friends).toString());
		list(main, R.id.Button_friends_requests);
		assertEquals("[" + main.getString(R.string.no_friends_found) + "]", RankerTestSupport.texts(friends).toString());
	}
}
