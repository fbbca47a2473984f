/*
 * Starts the app. Without saved options it opens the options screen and closes itself. Otherwise
 * it shows the stored positions, asks the server for new ones, and wires the place list, period
 * buttons, friends buttons and chat buttons to background tasks. Each control commits its choice
 * (SelectedPlaceType, SelectedPeriodType, SelectedFriendsButton) to the shared preferences before
 * its task starts, so the preferences already hold the new choice when the task runs. Every server
 * request first passes connected(). Dialog 1 confirms a friend request, and dialogs 2 to 4 and 8
 * show stored ranking and friend request notices, each clearing its key when closed.
 */
package com.syrivia.runranker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The launcher. Until the options are saved it hands over to the options screen. Otherwise it shows
 * the positions, the results and chat of the selected place, and the friends lists.
 */
public class RankerMainActivity extends Activity {
	/** The user id that dialog 1 offers to add as a friend. */
	static int friendAddConfirmId;
	private SharedPreferences prefs;
	/**
	 * The five rows of the place list, in list order, so a clicked position indexes this list
	 * directly.
	 */
	private List<RankerPlace> places;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android only accepts window features before the content is set, so this must stay ahead
		// of setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		prefs = getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);

		if (!prefs.getBoolean("OptionsSet", false)) {
			startActivity(new Intent(this, RankerRegisterOptionsActivity.class));
			// The return after finish keeps the rest of onCreate from looking up views of a layout
			// that was never set.
			finish();
			return;
		}
		setContentView(R.layout.main);

		// Result, friend and chat rows show avatars at this size
		int avatarSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
		// applyDimension turns 40 dip into pixels, e.g. 80 on a display of density 2, and that
		// pixel value is what gets stored.
		prefs.edit().putInt("AvatarWidthDip", avatarSize).putInt("AvatarHeightDip", avatarSize).commit();

		// Home: the stored positions first, then fresh ones from the server
		RankerPositionTask.showPosition(this, prefs);
		Ranker.initPaidVersionFeatures(this, prefs);
		// Offline, only the stored positions shown just above stay on screen.
		if (connected()) {
			new RankerPositionTask(this, prefs).execute();
		}

		// These only build the place list and attach listeners; no results, friends or chat
		// request runs until the user taps.
		initResults();
		initFriends();
		initChat();
	}

	/**
	 * The guard for every request in this class: true when a network is up, otherwise a long
	 * no_connection toast and false.
	 */
	private boolean connected() {
		if (!Ranker.haveNetworkConnection(this)) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_connection), Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}

	private void initResults() {
		places = new ArrayList<RankerPlace>();
		// World and friends use id 0 and a fixed name, and the friends row never offers chat; the
		// other three come from the stored options.
		places.add(new RankerPlace(0, RankerPlace.WORLD_TYPE, getString(R.string.world), prefs.getBoolean("WorldChatEnabled", false)));
		places.add(new RankerPlace(prefs.getInt("CountryId", 0), RankerPlace.COUNTRY_TYPE, prefs.getString("Country", ""), prefs.getBoolean("CountryChatEnabled", false)));
		places.add(new RankerPlace(prefs.getInt("StateId", 0), RankerPlace.STATE_TYPE, prefs.getString("State", ""), prefs.getBoolean("StateChatEnabled", false)));
		places.add(new RankerPlace(prefs.getInt("CountyId", 0), RankerPlace.COUNTY_TYPE, prefs.getString("County", ""), prefs.getBoolean("CountyChatEnabled", false)));
		places.add(new RankerPlace(0, RankerPlace.FRIENDS_TYPE, getString(R.string.friends), false));

		ListView placeListView = (ListView) findViewById(R.id.ListView_results_place_list);
		placeListView.setAdapter(new RankerPlaceArrayAdapter(this, R.layout.place_list_row, places));
		placeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				RankerPlace place = places.get(position);
				// The type is committed before the task starts, so the preferences already hold
				// the new place when it runs.
				prefs.edit().putInt("SelectedPlaceType", place.type).commit();
				// The chat button follows the selected place, while showResults hides the chat
				// input bar.
				findViewById(R.id.Button_chat).setVisibility(place.chatEnabled ? View.VISIBLE : View.GONE);
				showResults();
			}
		});

		int[] periodButtons = { R.id.Button_week, R.id.Button_month, R.id.Button_year };
		for (int i = 0; i < periodButtons.length; i++) {
			// Copied to a final local so that each listener keeps its own index: 0 week, 1 month,
			// 2 year.
			final int periodType = i;
			findViewById(periodButtons[i]).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					prefs.edit().putInt("SelectedPeriodType", periodType).commit();
					showResults();
				}
			});
		}
	}

	private void showResults() {
		// Showing results hides the chat input bar, which only the chat and refresh buttons show
		// again.
		findViewById(R.id.LinearLayout_chat_bottom).setVisibility(View.GONE);
		if (connected()) {
			// Offset 0, so a new place or period always starts at the first page.
			new RankerResultsTask(this, prefs, 0).execute();
		}
	}

	private void initFriends() {
		String[] friendsButtons = { "friends", "requests" };
		int[] buttonIds = { R.id.Button_friends_friends, R.id.Button_friends_requests };
		for (int i = 0; i < buttonIds.length; i++) {
			// Stored as "friends" or "requests"; each tap starts again at offset 0.
			final String friendsButton = friendsButtons[i];
			findViewById(buttonIds[i]).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					prefs.edit().putString("SelectedFriendsButton", friendsButton).commit();
					if (connected()) {
						new RankerFriendsTask(RankerMainActivity.this, prefs, 0).execute();
					}
				}
			});
		}
	}

	private void initChat() {
		// Opening chat and refreshing it do the same thing: show the input bar and read the newest
		// page of 10 messages from offset 0.
		OnClickListener readChat = new OnClickListener() {
			public void onClick(View v) {
				findViewById(R.id.LinearLayout_chat_bottom).setVisibility(View.VISIBLE);
				if (connected()) {
					new RankerChatMessageDownloadTask(RankerMainActivity.this, prefs, 0, 10).execute();
				}
			}
		};
		findViewById(R.id.Button_chat).setOnClickListener(readChat);
		findViewById(R.id.Button_chat_refresh).setOnClickListener(readChat);
		findViewById(R.id.Button_chat_send).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				EditText input = (EditText) findViewById(R.id.EditText_chat_input);
				if (connected()) {
					// The input is cleared only after the upload starts, so when offline the typed
					// text stays in the box.
					new RankerChatMessageUploadTask(RankerMainActivity.this, prefs, input.getText().toString(), 0, 10).execute();
					input.setText("");
				}
			}
		});
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
		// friendAddConfirmId is read only when Confirm is pressed, so it must be set before the
		// dialog is shown; Cancel does nothing.
		case 1:
			return new AlertDialog.Builder(this)
				.setTitle(R.string.add_friend_confirm_dialog_title)
				.setMessage(R.string.add_friend_confirm_dialog_message)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (connected()) {
							new AddFriendTask(String.valueOf(friendAddConfirmId)).execute();
						}
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.create();
		case 8:
			Dialog dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.friend_requests)
				.setMessage(prefs.getString("FriendRequestNotificationMessage", ""))
				.setPositiveButton(R.string.close, null)
				.create();
			// Shown once: the message goes, and the next one builds a new dialog
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					prefs.edit().remove("FriendRequestNotificationMessage").commit();
					// removeDialog drops the cached dialog, so the next showDialog(8) calls
					// onCreateDialog again and reads the new message.
					removeDialog(8);
				}
			});
			return dialog;
		case 2:
		case 3:
		case 4:
			// A period's ranking notification: the text of each place, shown once as dialog 8 is
			final String period = new String[] { "Week", "Month", "Year" }[id - 2];
			String message = "";
			for (String place : new String[] { "World", "Country", "State", "County", "Friends" }) {
				String text = prefs.getString("NotificationText" + period + place, "");
				// A newline goes in only between two non-empty texts. World "A", Country empty and
				// State "B" give "A", then "A", then "A\nB". An empty World text adds no leading
				// newline.
				message += ((message.length() == 0) || (text.length() == 0) ? "" : "\n") + text;
			}
			Dialog notification = new AlertDialog.Builder(this)
				.setTitle(new int[] { R.string.last_weeks_ranking, R.string.last_months_ranking, R.string.last_years_ranking }[id - 2])
				.setMessage(message)
				.setPositiveButton(R.string.close, null)
				.create();
			notification.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					// On close, the period's World position key is the one removed; the period's
					// texts are kept.
					prefs.edit().remove("NotificationPosition" + period + "World").commit();
					removeDialog(id);
				}
			});
			return notification;
		}
		// Any other id gets no dialog.
		return null;
	}

	/**
	 * Sends a friend request. Server errors are shown as a toast, and a failed request shows
	 * add_friend_error.
	 */
	private class AddFriendTask extends AsyncTask<Object, String, Boolean> {
		/**
		 * Created in onPreExecute and dismissed in onCancelled or in onPostExecute, whichever of
		 * the two AsyncTask runs.
		 */
		private ProgressDialog dlgProgress;
		private String friendId;

		private AddFriendTask(String friendId) {
			this.friendId = friendId;
		}

		@Override
		protected void onPreExecute() {
			dlgProgress = new ProgressDialog(RankerMainActivity.this);
			dlgProgress.setMessage(getResources().getString(R.string.connecting));
			dlgProgress.setIndeterminate(true);
			// It cannot be cancelled, so the user waits until the request ends.
			dlgProgress.setCancelable(false);
			dlgProgress.show();
		}

		@Override
		protected void onCancelled() {
			// Runs instead of onPostExecute when doInBackground has called cancel, which happens
			// on a network, HTTP status or parse failure.
			dlgProgress.dismiss();
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.add_friend_error), Toast.LENGTH_LONG).show();
		}

		@Override
		protected void onProgressUpdate(String... values) {
			// Receives the server error messages from doInBackground, joined one per line into a
			// single toast.
			Toast.makeText(getApplicationContext(), values[0], Toast.LENGTH_LONG).show();
		}

		@Override
		protected void onPostExecute(Boolean succeeded) {
			dlgProgress.dismiss();
			// False here means the server sent errors, which onProgressUpdate has already shown.
			if (succeeded) {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.friend_request_sent), Toast.LENGTH_LONG).show();
			}
		}

		@Override
		protected Boolean doInBackground(Object... params) {
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost("https://www.api-host.example/app/user_add_friend.php");
			List<NameValuePair> vars = new ArrayList<NameValuePair>();
			// The request is identified by the stored username and token; friendId is the other
			// user's id as text.
			vars.add(new BasicNameValuePair("username", prefs.getString("Username", "")));
			vars.add(new BasicNameValuePair("auth_token", prefs.getString("AuthToken", "")));
			vars.add(new BasicNameValuePair("friend_id", friendId));
			String errors = "";
			try {
				httppost.setEntity(new UrlEncodedFormEntity(vars));
				// BasicResponseHandler throws for any status of 300 or more, which lands in the
				// catch below like any other network or XML failure.
				String responseBody = httpclient.execute(httppost, new BasicResponseHandler());
				XmlPullParser response = XmlPullParserFactory.newInstance().newPullParser();
				response.setInput(new StringReader(responseBody));
				// Only the error elements matter: each one's text is a server error code
				String lastTag = "";
				for (int eventType = response.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = response.next()) {
					if (eventType == XmlPullParser.START_TAG) {
						lastTag = response.getName();
					} else if (eventType == XmlPullParser.END_TAG) {
						// Clearing on END_TAG keeps text that follows a closing error tag from
						// being read as a code.
						lastTag = "";
					} else if ((eventType == XmlPullParser.TEXT) && lastTag.equals("error")) {
						errors += (errors.length() == 0 ? "" : "\n") + Ranker.getServerMessage(RankerMainActivity.this, response.getText());
					}
				}
			} catch (Exception e) {
				// cancel(false) makes AsyncTask call onCancelled, which shows add_friend_error,
				// instead of onPostExecute.
				cancel(false);
				return false;
			} finally {
				// Runs on every path, including the early return from the catch.
				httpclient.getConnectionManager().shutdown();
			}
			if (errors.length() != 0) {
				publishProgress(errors);
			}
			// True only when the response had no error elements. Two error elements give one toast
			// of two lines and a result of false.
			return errors.length() == 0;
		}
	}
}
