/*
 * Fetches the user's ranking positions from a server in the background and stores them, with
 * related settings, in SharedPreferences. Then it redraws the position views and shows any stored
 * notifications. onPreExecute shows a progress dialog the user cannot dismiss. doInBackground
 * posts the user's credentials and locale as a form and parses the XML reply with a pull parser,
 * writing each recognised value into the shared prefs. On any exception the task cancels itself,
 * so onCancelled shows an error toast instead of onPostExecute running. The prefs object is the
 * only channel between the background parse and the UI-thread display.
 */
package com.syrivia.runranker;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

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

public class RankerPositionTask extends AsyncTask<Object, String, Boolean> {
	private Activity activity;
	private SharedPreferences prefs;
	/**
	 * Created in onPreExecute and dismissed in either onCancelled or onPostExecute, so both of
	 * those depend on onPreExecute having run first.
	 */
	private ProgressDialog dlgProgress;
	
	public RankerPositionTask(Activity activity, SharedPreferences prefs)
	{
		this.activity = activity;
		this.prefs = prefs;
	}
	
	/**
	 * AsyncTask runs this on the UI thread instead of onPostExecute once doInBackground has called
	 * cancel, so it is the failure path for every exception in the request or parse.
	 */
	@Override
	protected void onCancelled()
	{
		// Hide dialog
		dlgProgress.dismiss();
		
		// Show toast
		Toast.makeText(activity.getApplicationContext(), activity.getResources().getString(R.string.fetch_ranking_error), Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Runs only when the task was not cancelled, which in doInBackground means the request and the
	 * whole parse finished, so showPosition reads the values just committed by parseXMLPosition.
	 */
	@Override
	protected void onPostExecute(final Boolean success) {
		// Show new position data
		showPosition(activity, prefs);
		
		// Hide dialog
		dlgProgress.dismiss();
		
		// Show each period's stored notification (dialog ids 2, 3 and 4: week, month and year)
		if (Ranker.flagsDownloaded(activity))
		{	
			// Dialogs open in the order year, month, week, and each opens only if notificationSet
			// finds that period's world-position notification key in prefs.
			if (notificationSet("year")) activity.showDialog(4);
			if (notificationSet("month")) activity.showDialog(3);
			if (notificationSet("week")) activity.showDialog(2);
		}
		
		// Show friend request notification (dialog id 8)
		if (friendRequestNotificationSet()) activity.showDialog(8);
		
		// Initialize paid version features
		Ranker.initPaidVersionFeatures(activity, prefs);
	}
	
	/**
	 * Runs on the UI thread before doInBackground starts; setCancelable(false) keeps the dialog up
	 * until one of the two finishing callbacks dismisses it.
	 */
	@Override
	protected void onPreExecute()
	{
		// Show dialog
		dlgProgress = new ProgressDialog(activity);
		dlgProgress.setMessage(activity.getResources().getString(R.string.fetching_ranking));
		dlgProgress.setIndeterminate(true);
		dlgProgress.setCancelable(false);
		dlgProgress.show();
	}
	
	@Override
	protected Boolean doInBackground(Object... params) {
		// Stays false unless every step through parseXMLPosition completes; the catch block leaves
		// it false and cancels the task.
		Boolean succeeded = false;
		
		// Prepare variables for url
		String strUsername = prefs.getString("Username", "");
		// Missing credentials fall back to empty strings, and the request is still sent with them.
		String strAuthToken = prefs.getString("AuthToken", "");
		// Three-letter ISO 639-2 code, for example "eng" for an English locale.
		String strLanguage = activity.getResources().getConfiguration().locale.getISO3Language();
		// Zone ID such as "Europe/Paris", so the server can work out period boundaries in the
		// user's local time.
		String strTimezone = TimeZone.getDefault().getID();
		String strAppVersion = activity.getResources().getString(R.string.app_version);
		
		String url = "https://www.running-stats.example/app/user_position.php";
		
		HttpClient httpclient = new DefaultHttpClient();
	    HttpPost httppost = new HttpPost(url);
	 
	    // add parameters
	    List<NameValuePair> vars = new ArrayList<NameValuePair>();
	    vars.add(new BasicNameValuePair("username", strUsername));
	    vars.add(new BasicNameValuePair("auth_token", strAuthToken));
	    vars.add(new BasicNameValuePair("language", strLanguage));
	    vars.add(new BasicNameValuePair("timezone", strTimezone));
	    vars.add(new BasicNameValuePair("app_version", strAppVersion));
	    
	    // send request
	    try {
			// The UrlEncodedFormEntity constructor can throw UnsupportedEncodingException, which
			// is why it sits inside the try block.
			httppost.setEntity(new UrlEncodedFormEntity(vars));
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
		    // BasicResponseHandler returns the body as a String and throws HttpResponseException
		    // for any status of 300 or above, which sends that case to the catch block.
		    String responseBody = httpclient.execute(httppost, responseHandler);
		    
		    // parse XML response
		    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		    XmlPullParser response = factory.newPullParser();
		    response.setInput(new StringReader(responseBody));
		    
		    // Writes positions, flags and notifications into prefs as it reads them; a failure
		    // partway leaves the main editor uncommitted.
		    parseXMLPosition(response);
		    
		    succeeded = true;
		} catch (Exception e) {
			// cancel(false) does not interrupt the thread; it marks the task cancelled so the
			// framework calls onCancelled. This covers network, HTTP status, XML and number-format
			// errors alike.
			cancel(false);
		} finally {
			// Runs on both success and failure, releasing the client's connections.
			httpclient.getConnectionManager().shutdown();
		}
	    
	    return succeeded;
	}
	
	/**
	 * Uses a single-pass state machine. lastTag holds the name of the most recently opened
	 * element, and each TEXT event is routed by that name. Position and flag values go into the
	 * editor. Notification fields build up in locals until their notification element closes.
	 */
	private void parseXMLPosition(XmlPullParser response) throws XmlPullParserException, IOException
	{
		String lastTag = "";
		
		SharedPreferences.Editor edit = prefs.edit();
		
		String notification_period = "";
		String notification_distance = "";
		String notification_world_position = "";
		String notification_world_text = "";
		String notification_country_position = "";
		String notification_country_text = "";
		String notification_county_position = "";
		String notification_county_text = "";
		String notification_state_position = "";
		String notification_state_text = "";
		String notification_friends_position = "";
		String notification_friends_text = "";
		
		boolean paid_version = false;
		String paid_version_message = "";
		String paid_version_url = "";
		
		String friend_request_message = "";
		
		// -1 matches no parser event, so the first pass skips every branch and only calls next()
		// to read the first real event.
		int eventType = -1;
		while (eventType != XmlPullParser.END_DOCUMENT)
		{
			// Handle start tags, resetting notification data on a new notification
			if (eventType == XmlPullParser.START_TAG)
			{
				lastTag = response.getName();
				
				// Clearing on each new notification stops a field missing from one notification
				// from inheriting the previous notification's value. For example, if the first
				// notification has county-text and the second lacks it, the second is saved with
				// "".
				if (lastTag.equals("notification"))
				{
					notification_period = "";
					notification_distance = "";
					notification_world_position = "";
					notification_world_text = "";
					notification_country_position = "";
					notification_country_text = "";
					notification_county_position = "";
					notification_county_text = "";
					notification_state_position = "";
					notification_state_text = "";
					notification_friends_position = "";
					notification_friends_text = "";
				}
			}
			else if (eventType == XmlPullParser.END_TAG)
			{
				// Clearing here means whitespace text between a closing tag and the next opening
				// tag is not mistaken for an element's value.
				lastTag = "";
				
				// Handle notification end tag
				if (response.getName().equals("notification"))
				{
					// Save notification
					Ranker.saveNotification(prefs, notification_period, notification_distance, notification_world_position, notification_world_text, notification_country_position, notification_country_text, notification_state_position, notification_state_text, notification_county_position, notification_county_text, notification_friends_position, notification_friends_text);
				}
				
				// An empty friend-requests-text element produces no TEXT event, so the saved
				// message is whatever was last read, which starts as "".
				if (response.getName().equals("friend-requests-text"))
				{
					// Save friend request notification
					Ranker.saveFriendRequestNotification(prefs, friend_request_message);
				}
			}
			// Handle tag text
			else if (eventType == XmlPullParser.TEXT)
			{
				// Handle position tags
				if (lastTag.equals("week-world"))
				{
					// Position values are staged in the editor and become visible only when
					// edit.commit runs after the loop.
					edit.putString("PositionWeekWorld", response.getText());
				}
				else if (lastTag.equals("week-country"))
				{
					edit.putString("PositionWeekCountry", response.getText());
				}
				else if (lastTag.equals("week-state"))
				{
					edit.putString("PositionWeekState", response.getText());
				}
				else if (lastTag.equals("week-county"))
				{
					edit.putString("PositionWeekCounty", response.getText());
				}
				else if (lastTag.equals("week-friends"))
				{
					edit.putString("PositionWeekFriends", response.getText());
				}
				else if (lastTag.equals("month-world"))
				{
					edit.putString("PositionMonthWorld", response.getText());
				}
				else if (lastTag.equals("month-country"))
				{
					edit.putString("PositionMonthCountry", response.getText());
				}
				else if (lastTag.equals("month-state"))
				{
					edit.putString("PositionMonthState", response.getText());
				}
				else if (lastTag.equals("month-county"))
				{
					edit.putString("PositionMonthCounty", response.getText());
				}
				else if (lastTag.equals("month-friends"))
				{
					edit.putString("PositionMonthFriends", response.getText());
				}
				else if (lastTag.equals("year-world"))
				{
					edit.putString("PositionYearWorld", response.getText());
				}
				else if (lastTag.equals("year-country"))
				{
					edit.putString("PositionYearCountry", response.getText());
				}
				else if (lastTag.equals("year-state"))
				{
					edit.putString("PositionYearState", response.getText());
				}
				else if (lastTag.equals("year-county"))
				{
					edit.putString("PositionYearCounty", response.getText());
				}
				else if (lastTag.equals("year-friends"))
				{
					edit.putString("PositionYearFriends", response.getText());
				}
				// Handle notification tags
				else if (lastTag.equals("period"))
				{
					// Notification fields are held in locals rather than prefs until the
					// notification closes.
					notification_period = response.getText();
				}
				else if (lastTag.equals("distance"))
				{
					notification_distance = response.getText();
				}
				else if (lastTag.equals("world-position"))
				{
					notification_world_position = response.getText();
				}
				else if (lastTag.equals("world-text"))
				{
					notification_world_text = response.getText();
				}
				else if (lastTag.equals("country-position"))
				{
					notification_country_position = response.getText();
				}
				else if (lastTag.equals("country-text"))
				{
					notification_country_text = response.getText();
				}
				else if (lastTag.equals("state-position"))
				{
					notification_state_position = response.getText();
				}
				else if (lastTag.equals("state-text"))
				{
					notification_state_text = response.getText();
				}
				else if (lastTag.equals("county-position"))
				{
					notification_county_position = response.getText();
				}
				else if (lastTag.equals("county-text"))
				{
					notification_county_text = response.getText();
				}
				else if (lastTag.equals("friends-position"))
				{
					notification_friends_position = response.getText();
				}
				else if (lastTag.equals("friends-text"))
				{
					notification_friends_text = response.getText();
				}
				// Handle paid version tags
				else if (lastTag.equals("paid-version-message"))
				{
					// Either paid-version tag alone is enough to trigger setPaidVersionFeatures
					// after the loop.
					paid_version = true;
					paid_version_message = response.getText();
				}
				else if (lastTag.equals("paid-version-url"))
				{
					paid_version = true;
					paid_version_url = response.getText();
				}
				// Handle friend requests tags
				else if (lastTag.equals("friend-requests-text"))
				{
					friend_request_message = response.getText();
				}
				// Handle ad targeting tags
				else if (lastTag.equals("ad-target-location"))
				{
					// Only the exact text "true" stores true; "TRUE" or "1" stores false.
					if (response.getText().equals("true")) edit.putBoolean("AdTargetLocation", true);
					else edit.putBoolean("AdTargetLocation", false);
				}
				else if (lastTag.equals("ad-target-birthday"))
				{
					if (response.getText().equals("true")) edit.putBoolean("AdTargetBirthday", true);
					else edit.putBoolean("AdTargetBirthday", false);
				}
				else if (lastTag.equals("ad-target-gender"))
				{
					if (response.getText().equals("true")) edit.putBoolean("AdTargetGender", true);
					else edit.putBoolean("AdTargetGender", false);
				}
				// Handle Twitter tags
				else if (lastTag.equals("last-tweet-id"))
				{
					// Long.parseLong throws NumberFormatException on non-numeric text, which
					// propagates out of this method and cancels the task.
					edit.putLong("TwitterLastId", Long.parseLong(response.getText()));
				}
				// Handle chat tags
				else if (lastTag.equals("world-chat-enabled"))
				{
					// The chat flags compare against "1", unlike the ad-targeting flags, which
					// compare against "true".
					if (response.getText().equals("1")) edit.putBoolean("WorldChatEnabled", true);
					else edit.putBoolean("WorldChatEnabled", false);
				}
				else if (lastTag.equals("country-chat-enabled"))
				{
					if (response.getText().equals("1")) edit.putBoolean("CountryChatEnabled", true);
					else edit.putBoolean("CountryChatEnabled", false);
				}
				else if (lastTag.equals("state-chat-enabled"))
				{
					if (response.getText().equals("1")) edit.putBoolean("StateChatEnabled", true);
					else edit.putBoolean("StateChatEnabled", false);
				}
				else if (lastTag.equals("county-chat-enabled"))
				{
					if (response.getText().equals("1")) edit.putBoolean("CountyChatEnabled", true);
					else edit.putBoolean("CountyChatEnabled", false);
				}
			}
			
			// The loop ends when next() returns END_DOCUMENT; a malformed document throws
			// XmlPullParserException from here.
			eventType = response.next();
		}
		
		// Save paid version data
		if (paid_version)
		{
			// Uses a separate editor that commits immediately, so the paid-version keys are
			// written before the positions committed on the next line.
			setPaidVersionFeatures(paid_version_message, paid_version_url);
		}
		
		// commit writes synchronously on this background thread, so the values are in place before
		// onPostExecute reads them on the UI thread.
		edit.commit();
	}
	
	/**
	 * An empty message removes both keys even when a URL was sent. For example, message "" with
	 * url "x" leaves neither key stored.
	 */
	private void setPaidVersionFeatures(String message, String url)
	{
		SharedPreferences.Editor edit = prefs.edit();
		
		if (message.equals("")){
			edit.remove("PaidVersionMessage");
			edit.remove("PaidVersionUrl");
		}
		else
		{
			edit.putString("PaidVersionMessage", message);
			edit.putString("PaidVersionUrl", url);
		}
		
		edit.commit();
	}
	
	/**
	 * Tests only the world-position key for the given period; any period other than week, month or
	 * year returns false.
	 */
	private boolean notificationSet(String period)
	{
		boolean notification_set = false;
		
		if (period.equals("week"))
		{
			if (prefs.contains("NotificationPositionWeekWorld")) notification_set = true;
		}
		else if (period.equals("month"))
		{
			if (prefs.contains("NotificationPositionMonthWorld")) notification_set = true;
		}
		else if (period.equals("year"))
		{
			if (prefs.contains("NotificationPositionYearWorld")) notification_set = true;
		}
		
		return notification_set;
	}
	
	/**
	 * True only when prefs holds the key, whatever its value.
	 */
	private boolean friendRequestNotificationSet()
	{
		boolean notification_set = false;
		if (prefs.contains("FriendRequestNotificationMessage")) notification_set = true;
		
		return notification_set;
	}

	/**
	 * Static so other code can refresh the views from prefs without running the task. Each key
	 * missing from prefs shows the no_position string. The activity's current layout must contain
	 * all fifteen view ids, because findViewById returns null otherwise.
	 */
	public static void showPosition(Activity activity, SharedPreferences prefs)
	{
		// Show week position data
		TextView mTextViewPositionWeekWorld = (TextView) activity.findViewById(R.id.TextView_position_week_world);
		mTextViewPositionWeekWorld.setText(prefs.getString("PositionWeekWorld", activity.getResources().getString(R.string.no_position)));
		
		TextView mTextViewPositionWeekCountry = (TextView) activity.findViewById(R.id.TextView_position_week_country);
		mTextViewPositionWeekCountry.setText(prefs.getString("PositionWeekCountry", activity.getResources().getString(R.string.no_position)));
		
		TextView mTextViewPositionWeekState = (TextView) activity.findViewById(R.id.TextView_position_week_state);
		mTextViewPositionWeekState.setText(prefs.getString("PositionWeekState", activity.getResources().getString(R.string.no_position)));
		
		TextView mTextViewPositionWeekCounty = (TextView) activity.findViewById(R.id.TextView_position_week_county);
		mTextViewPositionWeekCounty.setText(prefs.getString("PositionWeekCounty", activity.getResources().getString(R.string.no_position)));
		
		TextView mTextViewPositionWeekFriends = (TextView) activity.findViewById(R.id.TextView_position_week_friends);
		mTextViewPositionWeekFriends.setText(prefs.getString("PositionWeekFriends", activity.getResources().getString(R.string.no_position)));
		
		// Show month position data
		TextView mTextViewPositionMonthWorld = (TextView) activity.findViewById(R.id.TextView_position_month_world);
		mTextViewPositionMonthWorld.setText(prefs.getString("PositionMonthWorld", activity.getResources().getString(R.string.no_position)));
		
		TextView mTextViewPositionMonthCountry = (TextView) activity.findViewById(R.id.TextView_position_month_country);
		mTextViewPositionMonthCountry.setText(prefs.getString("PositionMonthCountry", activity.getResources().getString(R.string.no_position)));
		
		TextView mTextViewPositionMonthState = (TextView) activity.findViewById(R.id.TextView_position_month_state);
		mTextViewPositionMonthState.setText(prefs.getString("PositionMonthState", activity.getResources().getString(R.string.no_position)));
		
		TextView mTextViewPositionMonthCounty = (TextView) activity.findViewById(R.id.TextView_position_month_county);
		mTextViewPositionMonthCounty.setText(prefs.getString("PositionMonthCounty", activity.getResources().getString(R.string.no_position)));
		
		TextView mTextViewPositionMonthFriends = (TextView) activity.findViewById(R.id.TextView_position_month_friends);
		mTextViewPositionMonthFriends.setText(prefs.getString("PositionMonthFriends", activity.getResources().getString(R.string.no_position)));
		
		// Show year position data
		TextView mTextViewPositionYearWorld = (TextView) activity.findViewById(R.id.TextView_position_year_world);
		mTextViewPositionYearWorld.setText(prefs.getString("PositionYearWorld", activity.getResources().getString(R.string.no_position)));
		
		TextView mTextViewPositionYearCountry = (TextView) activity.findViewById(R.id.TextView_position_year_country);
		mTextViewPositionYearCountry.setText(prefs.getString("PositionYearCountry", activity.getResources().getString(R.string.no_position)));
		
		TextView mTextViewPositionYearState = (TextView) activity.findViewById(R.id.TextView_position_year_state);
		mTextViewPositionYearState.setText(prefs.getString("PositionYearState", activity.getResources().getString(R.string.no_position)));
		
		TextView mTextViewPositionYearCounty = (TextView) activity.findViewById(R.id.TextView_position_year_county);
		mTextViewPositionYearCounty.setText(prefs.getString("PositionYearCounty", activity.getResources().getString(R.string.no_position)));
		
		TextView mTextViewPositionYearFriends = (TextView) activity.findViewById(R.id.TextView_position_year_friends);
		mTextViewPositionYearFriends.setText(prefs.getString("PositionYearFriends", activity.getResources().getString(R.string.no_position)));
	}
}
