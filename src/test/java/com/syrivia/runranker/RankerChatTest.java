/*
 * Drives the main screen against the server through the test support helpers. It checks that sent
 * chat messages come back newest first with their sender and location, that a country's chat holds
 * only that country's messages, and that the Earlier and Later buttons page through the messages
 * ten at a time.
 */
package com.syrivia.runranker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RankerChatTest {
	/** Selects the place and opens its chat. */
	private static void openChat(RankerMainActivity main, int place) {
		RankerTestSupport.selectPlace(main, place);
		// The chat button only shows for a place whose chat is enabled in the stored options.
		assertEquals(View.VISIBLE, main.findViewById(R.id.Button_chat).getVisibility());
		RankerTestSupport.click(main.findViewById(R.id.Button_chat));
		assertEquals(View.VISIBLE, main.findViewById(R.id.LinearLayout_chat_bottom).getVisibility());
	}

	private static void send(RankerMainActivity main, String message) {
		((EditText) main.findViewById(R.id.EditText_chat_input)).setText(message);
		RankerTestSupport.click(main.findViewById(R.id.Button_chat_send));
		// An empty box proves the send ran while connected, because the activity clears the input
		// only then.
		assertEquals("", ((EditText) main.findViewById(R.id.EditText_chat_input)).getText().toString());
	}

	/** The message texts of the chat rows in order; a row shows name and age, location, time, message. */
	private static String messages(RankerMainActivity main) {
		StringBuilder messages = new StringBuilder();
		for (LinearLayout row : RankerTestSupport.rows(main, R.id.LinearLayout_results)) {
			// Index 3 is the message line, since the row's texts follow the order name and age,
			// location, time, message.
			messages.append(RankerTestSupport.texts(row).get(3)).append(";");
		}
		return messages.toString();
	}

	@Test
	public void sentMessagesShowNewestFirstWithTheSender() {
		String sender = RankerTestSupport.fresh("talker");
		RankerMainActivity main = RankerTestSupport.signUp(sender, 0, 0, 1);
		// Place 0 is the world row of the place list.
		openChat(main, 0);

		send(main, "first " + sender);
		send(main, "second " + sender);

		List<LinearLayout> rows = RankerTestSupport.rows(main, R.id.LinearLayout_results);
		assertTrue(messages(main).startsWith("second " + sender + ";first " + sender + ";"));
		List<String> texts = RankerTestSupport.texts(rows.get(0));
		assertTrue(texts.get(0).startsWith(sender));
		// The second text of the row is the sender's stored location.
		assertEquals("Fresno, California, United States", texts.get(1));
	}

	@Test
	public void anotherCountrysMessagesAreNotShown() {
		String american = RankerTestSupport.fresh("yank");
		// Place 1 is the country row, and the two users sign up in different countries.
		RankerMainActivity main = signUpAndOpen(american, 0, 1);
		send(main, "hello from " + american);
		assertTrue(messages(main).contains("hello from " + american));

		RankerMainActivity canadian = signUpAndOpen(RankerTestSupport.fresh("canuck"), 1, 1);
		// The second user's country chat must not contain the first user's message, which includes
		// the first username.
		assertFalse(messages(canadian).contains(american));
	}

	private static RankerMainActivity signUpAndOpen(String username, int country, int place) {
		RankerMainActivity main = RankerTestSupport.signUp(username, country, 0, 0);
		openChat(main, place);
		return main;
	}

	@Test
	public void earlierAndLaterPageThroughTheMessages() {
		RankerMainActivity main = RankerTestSupport.signUp(RankerTestSupport.fresh("chatty"), 2, 1, 1);
		openChat(main, 3);
		// Eleven messages are one more than the page size of 10 that the chat buttons request.
		for (int i = 1; i <= 11; i++) {
			send(main, "message " + i);
		}
		LinearLayout results = (LinearLayout) main.findViewById(R.id.LinearLayout_results);
		assertEquals(10, RankerTestSupport.rows(main, R.id.LinearLayout_results).size());
		assertTrue(messages(main).startsWith("message 11;"));
		// The newest page has no Later button, and Earlier shows the one message that is left.
		assertNull(RankerTestSupport.button(results, R.string.later));

		RankerTestSupport.click(RankerTestSupport.button(results, R.string.earlier));
		assertTrue(messages(main).startsWith("message 1;"));
		assertNotNull(RankerTestSupport.button(results, R.string.later));

		RankerTestSupport.click(RankerTestSupport.button(results, R.string.later));
		assertTrue(messages(main).startsWith("message 11;"));
	}
}
