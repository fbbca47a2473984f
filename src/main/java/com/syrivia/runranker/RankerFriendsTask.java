/*
 * Fetches one page of the user's friends, or of the entries chosen by the stored
 * "SelectedFriendsButton" value, from a server by HTTP POST and shows each as a row in the
 * activity's LinearLayout_friends container, with previous and next paging buttons. doInBackground
 * posts the credentials and page offset, and parseXML walks the XML reply, building each row on
 * the background thread. Rows are handed to the UI thread through the friendLayouts queue and
 * publishProgress. onPostExecute adds the navigation row and starts an avatar download over the
 * collected avatars list. Each row's button runs the inner RemoveConfirmFriendTask, which posts a
 * remove or confirm request and drops the row when the reply holds no error elements.
 */
package com.syrivia.runranker;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Takes no parameters, publishes only empty progress calls, and returns true when the request and
 * the parse both completed.
 */
public class RankerFriendsTask extends AsyncTask<Object, String, Boolean> {
	private SharedPreferences prefs;
	/**
	 * Filled during parsing, with one entry for each friend whose avatar URL is non-empty, and
	 * handed whole to the image download task in onPostExecute.
	 */
	private List<RankerImage> avatars = new ArrayList<RankerImage>();
	private Activity activity;
	private ProgressDialog dlgProgress;
	/**
	 * A concurrent queue, because parseXML adds to it on the background thread while
	 * onProgressUpdate polls it on the UI thread.
	 */
	private Queue<LinearLayout> friendLayouts = new ConcurrentLinkedQueue<LinearLayout>();
	/**
	 * Shared by every row's button, so at most one remove or confirm request started from this
	 * page runs at a time.
	 */
	private RemoveConfirmFriendTask removeConfirm;
	/**
	 * Index of the first friend on this page, sent to the server and moved by 10 for each page
	 * step.
	 */
	private int offset;
	/**
	 * Set from the text of a total-friends element; it stays 0 if the reply has none, which hides
	 * the Next button.
	 */
	private int totalFriends;
	/**
	 * Read once when the task is built: "friends" selects remove wording and the "no friends
	 * received" text, and any other value selects confirm wording.
	 */
	String friendsButton;


	public RankerFriendsTask(Activity activity, SharedPreferences prefs,
			int offset) {
		this.activity = activity;
		this.prefs = prefs;
		this.offset = offset;
		totalFriends = 0;
		friendsButton = prefs.getString("SelectedFriendsButton", "friends");
	}

	/**
	 * Reached instead of onPostExecute after doInBackground calls cancel(false) on any exception.
	 * It still runs showNavigation, so any rows already attached get paging buttons, or the empty
	 * message appears.
	 */
	@Override
	protected void onCancelled() {
		dlgProgress.dismiss();
		Toast.makeText(activity.getApplicationContext(),
				activity.getResources().getString(R.string.fetch_friends_error),
				Toast.LENGTH_LONG).show();

		// Show the navigation buttons
		showNavigation();
	}

	/**
	 * Runs on the UI thread once the fetch and parse have finished without cancelling.
	 */
	@Override
	protected void onPostExecute(Boolean result) {
		// Show the navigation buttons
		showNavigation();

		if (dlgProgress != null) {
			dlgProgress.dismiss();
		}

		// The shared Ranker.imageDownload field holds one avatar download at a time, so one still
		// running from an earlier page is cancelled before the field is replaced.
		if ((Ranker.imageDownload != null)
				&& (Ranker.imageDownload.getStatus() != Status.FINISHED)
				&& (!Ranker.imageDownload.isCancelled())) {
			Ranker.imageDownload.cancel(true);
		}
		
		// Each entry in avatars carries the ImageView it should fill, so the download needs no
		// other link to the rows.
		Ranker.imageDownload = new RankerImageDownloadTask(activity,
				prefs, avatars);
		Ranker.imageDownload.execute();
	}

	/**
	 * Runs on the UI thread before doInBackground. The non-cancelable dialog blocks input until
	 * onPostExecute or onCancelled dismisses it.
	 */
	@Override
	protected void onPreExecute() {
		dlgProgress = new ProgressDialog(activity);
		dlgProgress.setMessage(activity.getResources().getString(
				R.string.fetching_friends));
		dlgProgress.setIndeterminate(true);
		dlgProgress.setCancelable(false);
		dlgProgress.show();

		// Clear previous friends
		LinearLayout friends = (LinearLayout) activity
				.findViewById(R.id.LinearLayout_friends);
		// Emptying the container here is what lets showNavigation use its child count to tell
		// whether this page produced any rows.
		friends.removeAllViews();
	}

	@Override
	protected void onProgressUpdate(String... values) {
		LinearLayout friends = (LinearLayout) activity
				.findViewById(R.id.LinearLayout_friends);

		// parseXML builds each row on the background thread, queues it and calls publishProgress()
		// with no values to hand it over. Each update attaches the next queued row here on the UI
		// thread, so no row is lost or added twice.
		LinearLayout friendLayout = friendLayouts.poll();
		if ((values.length == 0) && (friendLayout != null)) {
			friends.addView(friendLayout);
		}
	}

	@Override
	protected Boolean doInBackground(Object... params) {
		// Missing credentials fall back to empty strings, which are sent as they are.
		String strUsername = prefs.getString("Username", "");
		String strAuthToken = prefs.getString("AuthToken", "");
		// Reads the same key and default as the constructor did for friendsButton.
		String strFriendsButton = prefs.getString("SelectedFriendsButton", "friends");
		String url = "https://www.api-host.example/app/user_friends.php";
		Boolean succeeded = false;

		// Create a new HttpClient and Post Header
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(url);

		// Add the form data
		List<NameValuePair> vars = new ArrayList<NameValuePair>();
		vars.add(new BasicNameValuePair("username", strUsername));
		vars.add(new BasicNameValuePair("auth_token", strAuthToken));
		vars.add(new BasicNameValuePair("friends_button", strFriendsButton));
		// The server receives the offset as a decimal string, for example "20" for the third page.
		vars.add(new BasicNameValuePair("offset", String.valueOf(offset)));

		try {
			httppost.setEntity(new UrlEncodedFormEntity(vars));
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			// BasicResponseHandler returns the body as a string and throws for HTTP statuses of
			// 300 and above, which lands in the catch below.
			String responseBody = httpclient.execute(httppost, responseHandler);
			XmlPullParserFactory parserFactory = XmlPullParserFactory
					.newInstance();
			XmlPullParser response = parserFactory.newPullParser();
			response.setInput(new StringReader(responseBody));
			parseXML(response);
			succeeded = true;
		} catch (Exception e) {
			// A non-interrupting cancel makes AsyncTask call onCancelled rather than
			// onPostExecute, and succeeded stays false.
			cancel(false);
		} finally {
			// Runs on success and on failure, so the client's connections are released in both
			// cases.
			httpclient.getConnectionManager().shutdown();
		}

		return succeeded;
	}

	/**
	 * Decides from the container's child count between the empty message and the paging row, which
	 * is appended under the friend rows.
	 */
	private void showNavigation() {
		LinearLayout friends = (LinearLayout) activity
				.findViewById(R.id.LinearLayout_friends);

		if (friends.getChildCount() == 0) {
			showNoFriends(friends);
		} else {
			// Create navigation buttons if necessary
			Button btnPrevious = null;
			Button btnNext = null;

			// Previous appears on every page but the first. At offset 10, it loads offset 0.
			if (offset != 0) {
				btnPrevious = new Button(activity);
				btnPrevious.setText(activity.getResources().getString(
						R.string.previous));
				RelativeLayout.LayoutParams btnPreviousLayout = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				btnPreviousLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
				btnPrevious.setLayoutParams(btnPreviousLayout);
				btnPrevious
						.setBackgroundResource(R.drawable.btn_default_holo_light);
				btnPrevious.setTextColor(activity.getResources().getColor(
						R.color.button_text));
				btnPrevious.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				btnPrevious.setGravity(Gravity.CENTER);
				// Each click builds a new task, because an AsyncTask instance can execute only
				// once.
				btnPrevious.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Validate network connection
						if (Ranker.haveNetworkConnection(activity) == false) {
							Toast
									.makeText(
											activity.getApplicationContext(),
											activity.getResources().getString(
													R.string.no_connection),
											Toast.LENGTH_LONG).show();
							return;
						}

						// Retrieve friends list for the previous page
						RankerFriendsTask friendsDownload = new RankerFriendsTask(
								activity, prefs, offset - 10);
						friendsDownload.execute();
					}
				});
			}

			// Next appears only while friends remain beyond this page. With totalFriends 25:
			// offset 0 gives 10 < 25 and shows Next; offset 20 gives 30 < 25, false, so no Next.
			// With exactly 10 friends, 10 < 10 hides it.
			if ((offset + 10) < totalFriends) {
				btnNext = new Button(activity);
				btnNext.setText(activity.getResources().getString(R.string.next));
				RelativeLayout.LayoutParams btnNextLayout = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				btnNextLayout
						.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
				btnNext.setLayoutParams(btnNextLayout);
				btnNext.setBackgroundResource(R.drawable.btn_default_holo_light);
				btnNext.setTextColor(activity.getResources().getColor(
						R.color.button_text));
				btnNext.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				btnNext.setGravity(Gravity.CENTER);
				btnNext.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Validate network connection
						if (Ranker.haveNetworkConnection(activity) == false) {
							Toast
									.makeText(
											activity.getApplicationContext(),
											activity.getResources().getString(
													R.string.no_connection),
											Toast.LENGTH_LONG).show();
							return;
						}

						// Retrieve friends list for the next page
						RankerFriendsTask friendsDownload = new RankerFriendsTask(
								activity, prefs, offset + 10);
						friendsDownload.execute();
					}
				});
			}

			// The paging row is added only if at least one button exists, and it then counts as a
			// child of the container.
			if ((btnPrevious != null) || (btnNext != null)) {
				RelativeLayout navigationLayout = new RelativeLayout(activity);
				LayoutParams navigationLayoutParams = new RelativeLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				navigationLayout.setLayoutParams(navigationLayoutParams);
				// Padding is left 5, top 10, right 10 and bottom 5 dip, converted to pixels and
				// truncated by the int cast.
				navigationLayout
						.setPadding(
								(int) TypedValue.applyDimension(
										TypedValue.COMPLEX_UNIT_DIP,
										5,
										activity.getResources()
												.getDisplayMetrics()),
								(int) TypedValue.applyDimension(
										TypedValue.COMPLEX_UNIT_DIP,
										10,
										activity.getResources()
												.getDisplayMetrics()),
								(int) TypedValue.applyDimension(
										TypedValue.COMPLEX_UNIT_DIP,
										10,
										activity.getResources()
												.getDisplayMetrics()),
								(int) TypedValue.applyDimension(
										TypedValue.COMPLEX_UNIT_DIP,
										5,
										activity.getResources()
												.getDisplayMetrics()));

				if (btnPrevious != null) {
					navigationLayout.addView(btnPrevious);
				}
				if (btnNext != null) {
					navigationLayout.addView(btnNext);
				}

				// Add previous and/or next buttons
				friends.addView(navigationLayout);
			}
		}
	}

	/**
	 * Used when the container has no children, both after a fetch and after the last row is
	 * removed.
	 */
	private void showNoFriends(LinearLayout friends) {
		// Add in a 'no friends' message
		TextView tv = new TextView(activity);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lp.setMargins((int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 6, activity.getResources()
						.getDisplayMetrics()),
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						2, activity.getResources().getDisplayMetrics()),
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						6, activity.getResources().getDisplayMetrics()),
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						2, activity.getResources().getDisplayMetrics()));
		tv.setLayoutParams(lp);
		
		if (friendsButton.equals("friends")) {
			tv.setText(activity.getResources().getString(
					R.string.no_friends_received));
		} else {
			tv.setText(activity.getResources().getString(
					R.string.no_friends_found));
		}
		
		tv.setGravity(Gravity.CENTER);
		tv.setTextColor(Color.BLACK);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		friends.addView(tv);
	}

	/**
	 * A pull-parser loop. eventType starts at -1, so the first pass only calls next(). The current
	 * friend's values live in the local strings until its end tag.
	 */
	private void parseXML(XmlPullParser response)
			throws XmlPullParserException, IOException {
		String lastTag = "";
		int eventType = -1;

		Editor edit = prefs.edit();

		String userId = "";
		String username = "";
		String ageCategory = "";
		String location = "";
		String avatarUrl = "";

		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_TAG) {
				lastTag = response.getName();
				// Resetting at each friend start tag gives a friend with a missing element an
				// empty string instead of the previous friend's value.
				if (lastTag.equals("friend")) {
					userId = "";
					username = "";
					ageCategory = "";
					location = "";
					avatarUrl = "";
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				// Clearing lastTag on every end tag keeps whitespace text between elements from
				// overwriting the last field read.
				lastTag = "";
				if (response.getName().equals("friend")) {
					LinearLayout friendLayout = addFriend(activity, userId, username,
							ageCategory, location, avatarUrl);
					// Rows without an avatar URL keep the default avatar drawable and get no
					// download entry.
					if (!avatarUrl.equals("")) {
						// Expects the detail row from addFriendDetails at index 1 of the friend
						// layout, with the avatar ImageView as its first child. Changing the row
						// structure must keep these indexes in step.
						ImageView avatarImage = (ImageView) ((LinearLayout) friendLayout
								.getChildAt(1)).getChildAt(0);

						// Uses the same stored width and height, defaulting to 0, as the
						// ImageView's own layout parameters.
						RankerOutputImage outputImage = new RankerOutputImage(
								avatarImage, prefs.getInt("AvatarWidthDip", 0),
								prefs.getInt("AvatarHeightDip", 0));
						RankerImage avatar = new RankerImage(avatarUrl, "");
						avatar.getOutputImages().add(outputImage);
						avatars.add(avatar);
					}
					// The row is queued before publishProgress so that onProgressUpdate has
					// something to poll when it runs.
					friendLayouts.add(friendLayout);
					publishProgress();
				}
			} else if (eventType == XmlPullParser.TEXT) {
				if (lastTag.equals("user-id")) {
					userId = response.getText();
				} else if (lastTag.equals("username")) {
					username = response.getText();
				} else if (lastTag.equals("age-category")) {
					ageCategory = response.getText();
				} else if (lastTag.equals("location")) {
					location = response.getText();
				} else if (lastTag.equals("avatar-url")) {
					avatarUrl = response.getText();
				} else if (lastTag.equals("total-friends")) {
					// Non-numeric text throws NumberFormatException, which propagates to
					// doInBackground's catch and cancels the task.
					totalFriends = Integer.parseInt(response.getText());
				}
			}

			eventType = response.next();
		}

		edit.commit();
	}

	/**
	 * Returns a vertical container holding the divider from Ranker.addDivider and then the detail
	 * row. This outer layout is what the remove or confirm task later drops.
	 */
	private LinearLayout addFriend(Activity activity, String userId,
			String username, String ageCategory, String location,
			String avatarUrl) {
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		Ranker.addDivider(activity, layout);

		layout.addView(addFriendDetails(layout, userId, username, ageCategory,
				location, avatarUrl));
		return layout;
	}

	/**
	 * Builds a horizontal row: the avatar, then an info column. The column's top line places the
	 * name at the left and the age category at the right, and its bottom line holds the location
	 * and the action button.
	 */
	private LinearLayout addFriendDetails(LinearLayout layout, String userId,
			String username, String ageCategory, String location,
			String avatarUrl) {
		LinearLayout friendDetailLayout = new LinearLayout(activity);
		friendDetailLayout.setOrientation(LinearLayout.HORIZONTAL);
		friendDetailLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		friendDetailLayout
				.setPadding(
						(int) TypedValue.applyDimension(
								TypedValue.COMPLEX_UNIT_DIP, 5, activity
										.getResources().getDisplayMetrics()),
						(int) TypedValue.applyDimension(
								TypedValue.COMPLEX_UNIT_DIP, 2, activity
										.getResources().getDisplayMetrics()),
						(int) TypedValue.applyDimension(
								TypedValue.COMPLEX_UNIT_DIP, 10, activity
										.getResources().getDisplayMetrics()),
						(int) TypedValue.applyDimension(
								TypedValue.COMPLEX_UNIT_DIP, 2, activity
										.getResources().getDisplayMetrics()));

		ImageView avatar = new ImageView(activity);
		avatar.setLayoutParams(new LinearLayout.LayoutParams(prefs.getInt(
				"AvatarWidthDip", 0), prefs.getInt("AvatarHeightDip", 0)));
		avatar.setImageDrawable(activity.getResources().getDrawable(
				R.drawable.avatar));
		avatar.setBackgroundResource(R.drawable.avatar_background);

		LinearLayout friendInfoLayout = new LinearLayout(activity);
		friendInfoLayout.setOrientation(LinearLayout.VERTICAL);
		// Zero width with weight 1 makes the info column take all the width the avatar leaves.
		friendInfoLayout.setLayoutParams(new LinearLayout.LayoutParams(
				0,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		friendInfoLayout
				.setPadding(
						(int) TypedValue.applyDimension(
								TypedValue.COMPLEX_UNIT_DIP, 5, activity
										.getResources().getDisplayMetrics()),
						(int) TypedValue.applyDimension(
								TypedValue.COMPLEX_UNIT_DIP, 0, activity
										.getResources().getDisplayMetrics()),
						(int) TypedValue.applyDimension(
								TypedValue.COMPLEX_UNIT_DIP, 0, activity
										.getResources().getDisplayMetrics()),
						(int) TypedValue.applyDimension(
								TypedValue.COMPLEX_UNIT_DIP, 0, activity
										.getResources().getDisplayMetrics()));

		RelativeLayout topDetailLayout = new RelativeLayout(activity);
		topDetailLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		TextView tvName = new TextView(activity);
		RelativeLayout.LayoutParams tvNameLayout = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		tvNameLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		tvName.setLayoutParams(tvNameLayout);
		tvName.setText(username);
		tvName.setTypeface(Typeface.DEFAULT_BOLD);
		tvName.setTextColor(Color.BLACK);
		tvName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);

		TextView tvAgeCategory = new TextView(activity);
		RelativeLayout.LayoutParams tvAgeCategoryLayout = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		tvAgeCategoryLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		tvAgeCategory.setLayoutParams(tvAgeCategoryLayout);
		tvAgeCategory.setText(ageCategory);
		tvAgeCategory.setTextColor(Color.BLACK);
		tvAgeCategory.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		tvAgeCategory.setGravity(Gravity.RIGHT);

		topDetailLayout.addView(tvName);
		topDetailLayout.addView(tvAgeCategory);

		LinearLayout bottomDetailLayout = new LinearLayout(activity);
		bottomDetailLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		TextView tvLocation = new TextView(activity);
		LinearLayout.LayoutParams tvLocationLayout = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		tvLocationLayout.gravity = Gravity.TOP;
		tvLocation.setLayoutParams(tvLocationLayout);
		tvLocation.setText(location);
		tvLocation.setTextColor(Color.BLACK);
		tvLocation.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		tvLocation.setGravity(Gravity.LEFT);

		Button btnRemove = new Button(activity);
		if (friendsButton.equals("friends")) {
			btnRemove.setText(activity.getResources().getString(R.string.remove));
		} else {
			btnRemove.setText(activity.getResources().getString(
					R.string.confirm));
		}
		LinearLayout.LayoutParams btnRemoveLayout = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		btnRemoveLayout.gravity = Gravity.BOTTOM;
		btnRemove.setLayoutParams(btnRemoveLayout);
		btnRemove.setBackgroundResource(R.drawable.btn_default_holo_light);
		btnRemove.setTextColor(Color.BLACK);
		btnRemove.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		btnRemove.setGravity(Gravity.RIGHT);
		// Checks connectivity before starting a request, showing a toast and doing nothing when
		// there is no connection.
		btnRemove.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Validate network connection
				if (Ranker.haveNetworkConnection(activity) == false) {
					Toast.makeText(
							activity.getApplicationContext(),
							activity.getResources().getString(
									R.string.no_connection), Toast.LENGTH_LONG)
							.show();
					return;
				}

				// Remove/confirm this friend
				if ((removeConfirm == null)
						|| (removeConfirm.getStatus() == Status.FINISHED)
						|| removeConfirm.isCancelled()) {
					if (friendsButton.equals("friends")) {
						// The outer friend layout is passed, so success removes the divider
						// together with the details.
						removeConfirm = new RemoveConfirmFriendTask(
								layout, userId, "remove");
					} else {
						removeConfirm = new RemoveConfirmFriendTask(
								layout, userId, "confirm");
					}
					removeConfirm.execute();
				}
			}
		});

		bottomDetailLayout.addView(tvLocation);
		bottomDetailLayout.addView(btnRemove);

		friendInfoLayout.addView(topDetailLayout);
		friendInfoLayout.addView(bottomDetailLayout);

		friendDetailLayout.addView(avatar);
		friendDetailLayout.addView(friendInfoLayout);

		return friendDetailLayout;
	}

	/**
	 * Posts a remove or confirm request for one friend and, only when the reply carries no error
	 * elements, drops that friend's row on the UI thread.
	 */
	private class RemoveConfirmFriendTask extends
			AsyncTask<Object, String, Boolean> {
		ProgressDialog dlgProgress;
		LinearLayout friendLayout;
		String strRemoveConfirm;
		String friendId;

		private RemoveConfirmFriendTask(LinearLayout friendLayout,
				String friendId, String strRemoveConfirm) {
			this.friendLayout = friendLayout;
			this.friendId = friendId;
			this.strRemoveConfirm = strRemoveConfirm;
		}

		/**
		 * Called after doInBackground cancels on an exception; the row stays in place.
		 */
		@Override
		protected void onCancelled() {
			dlgProgress.dismiss();
			Toast.makeText(
					activity.getApplicationContext(),
					activity.getResources().getString(R.string.get_runs_error),
					Toast.LENGTH_LONG).show();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			dlgProgress.dismiss();
		}

		@Override
		protected void onPreExecute() {
			dlgProgress = new ProgressDialog(activity);
			if (strRemoveConfirm.equals("remove")) {
				dlgProgress.setMessage(activity.getResources().getString(
						R.string.removing_friend));
			} else {
				dlgProgress.setMessage(activity.getResources().getString(
						R.string.confirming_friend));
			}
			dlgProgress.setIndeterminate(true);
			dlgProgress.setCancelable(false);
			dlgProgress.show();
		}

		/**
		 * Triggered only by the empty publishProgress call in parseRemoveConfirmXML, so it runs
		 * only on an error-free reply.
		 */
		@Override
		protected void onProgressUpdate(String... values) {
			if (strRemoveConfirm.equals("remove")) {
				removeFriend();
			} else {
				confirmFriend();
			}
		}

		@Override
		protected Boolean doInBackground(Object... params) {
			String strUsername = prefs.getString("Username", "");
			String strAuthToken = prefs.getString("AuthToken", "");
			String url = "https://www.api-host.example/app/user_remove_confirm_friend.php";
			Boolean succeeded = false;

			// Create a new HttpClient and Post Header
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(url);

			// Add the form data
			List<NameValuePair> vars = new ArrayList<NameValuePair>();
			vars.add(new BasicNameValuePair("username", strUsername));
			vars.add(new BasicNameValuePair("auth_token", strAuthToken));
			vars.add(new BasicNameValuePair("friend_id", friendId));
			// strRemoveConfirm is exactly "remove" or "confirm", chosen by the click handler from
			// friendsButton.
			vars.add(new BasicNameValuePair("remove_confirm", strRemoveConfirm));

			try {
				httppost.setEntity(new UrlEncodedFormEntity(vars));
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				String responseBody = httpclient.execute(httppost,
						responseHandler);
				XmlPullParserFactory parserFactory = XmlPullParserFactory
						.newInstance();
				XmlPullParser response = parserFactory.newPullParser();
				response.setInput(new StringReader(responseBody));
				parseRemoveConfirmXML(response);
				succeeded = true;
			} catch (Exception e) {
				// Same pattern as the page fetch: any exception leads to onCancelled rather than
				// onPostExecute.
				cancel(false);
			} finally {
				httpclient.getConnectionManager().shutdown();
			}

			return succeeded;
		}

		/**
		 * Gathers the text of every error element, passed through Ranker.getServerMessage, into
		 * one newline-separated string.
		 */
		private void parseRemoveConfirmXML(XmlPullParser response)
				throws XmlPullParserException, IOException {
			String lastTag = "";
			int eventType = -1;
			String errors = "";

			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					lastTag = response.getName();
				} else if (eventType == XmlPullParser.END_TAG) {
					lastTag = "";
				} else if (eventType == XmlPullParser.TEXT) {
					if (lastTag.equals("error")) {
						// A newline goes only between messages; two errors give "first\nsecond".
						if (errors.length() != 0) {
							errors += "\n";
						}
						errors += Ranker.getServerMessage(activity,
								response.getText());
					}
				}

				eventType = response.next();
			}

			// Success is defined as no error text at all, so an empty reply document also counts
			// as success.
			if (errors.length() == 0) {
				// Success!!
				publishProgress();
			}
		}

		/**
		 * Drops the row and, if the container is left with no children, shows the empty message. A
		 * page with a paging row never reaches zero children, so the message does not appear
		 * there.
		 */
		private void removeFriend() {
			LinearLayout friends = (LinearLayout) activity
					.findViewById(R.id.LinearLayout_friends);
			friends.removeView(friendLayout);

			if (friends.getChildCount() == 0) {
				showNoFriends(friends);
			}
		}

		/**
		 * Same steps as removeFriend: a confirmed entry leaves this list.
		 */
		private void confirmFriend() {
			LinearLayout friends = (LinearLayout) activity
					.findViewById(R.id.LinearLayout_friends);
			friends.removeView(friendLayout);

			if (friends.getChildCount() == 0) {
				showNoFriends(friends);
			}
		}
	}
}
