package com.syrivia.runranker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * State and helpers shared by the screens and tasks. Everything is static.
 */
public class Ranker {
	/**
	 * The one running avatar download chain. A task that lists new rows cancels it and puts its own
	 * in its place.
	 */
	static RankerImageDownloadTask imageDownload;

	public static boolean haveNetworkConnection(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		return (network != null) && network.isConnected();
	}

	/**
	 * The server's error codes are the middle of the string names. For example, "username_in_use"
	 * gives R.string.server_username_in_use_error. An unknown code gives the general error.
	 */
	public static String getServerMessage(Context context, String code) {
		int resourceId = R.string.server_general_error;
		try {
			resourceId = R.string.class.getField("server_" + code + "_error").getInt(null);
		} catch (Exception e) { }
		return context.getResources().getString(resourceId);
	}

	/**
	 * Stores one period's notification under keys such as NotificationPositionWeekWorld, the key
	 * that RankerPositionTask reads for "week".
	 */
	public static void saveNotification(SharedPreferences prefs, String period, String distance, String worldPosition, String worldText, String countryPosition, String countryText, String statePosition, String stateText, String countyPosition, String countyText, String friendsPosition, String friendsText) {
		String strPeriod = period.length() == 0 ? period : period.substring(0, 1).toUpperCase() + period.substring(1);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("NotificationDistance" + strPeriod, distance);
		edit.putString("NotificationPosition" + strPeriod + "World", worldPosition);
		edit.putString("NotificationText" + strPeriod + "World", worldText);
		edit.putString("NotificationPosition" + strPeriod + "Country", countryPosition);
		edit.putString("NotificationText" + strPeriod + "Country", countryText);
		edit.putString("NotificationPosition" + strPeriod + "State", statePosition);
		edit.putString("NotificationText" + strPeriod + "State", stateText);
		edit.putString("NotificationPosition" + strPeriod + "County", countyPosition);
		edit.putString("NotificationText" + strPeriod + "County", countyText);
		edit.putString("NotificationPosition" + strPeriod + "Friends", friendsPosition);
		edit.putString("NotificationText" + strPeriod + "Friends", friendsText);
		edit.commit();
	}

	public static void saveFriendRequestNotification(SharedPreferences prefs, String message) {
		prefs.edit().putString("FriendRequestNotificationMessage", message).commit();
	}

	/**
	 * True when the user's country and state flags are at hand, or hidden by the server.
	 */
	public static boolean flagsDownloaded(Activity activity) {
		SharedPreferences prefs = activity.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
		boolean countryFlag = prefs.getBoolean("CountryFlagHidden", false) || (new RankerPlace(prefs.getInt("CountryId", 0), RankerPlace.COUNTRY_TYPE, "", false).flag != 0);
		boolean stateFlag = prefs.getBoolean("StateFlagHidden", false) || (new RankerPlace(prefs.getInt("StateId", 0), RankerPlace.STATE_TYPE, "", false).flag != 0);
		return countryFlag && stateFlag;
	}

	/**
	 * Shows the stored paid version offer with a button that opens its URL, or hides it when none
	 * is stored.
	 */
	public static void initPaidVersionFeatures(final Activity activity, final SharedPreferences prefs) {
		LinearLayout versionLayout = (LinearLayout) activity.findViewById(R.id.LinearLayout_version);
		if (!prefs.contains("PaidVersionMessage")) {
			versionLayout.setVisibility(View.GONE);
			return;
		}
		((TextView) versionLayout.getChildAt(0)).setText(prefs.getString("PaidVersionMessage", ""));
		activity.findViewById(R.id.Button_get_paid_version).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(prefs.getString("PaidVersionUrl", ""))));
			}
		});
		versionLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Adds exactly one view, a thin line, to the layout.
	 */
	public static void addDivider(Activity activity, LinearLayout layout) {
		View divider = new View(activity);
		divider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dip(activity, 1)));
		divider.setBackgroundResource(R.drawable.divider_light_grey);
		layout.addView(divider);
	}

	/**
	 * Builds a chat message row. Child 0 is a horizontal layout whose child 0 is the avatar, then
	 * the name and age category, location, time and message. A long press on another user's row
	 * offers to add them as a friend, as on a result row.
	 */
	public static LinearLayout addMessageDetails(Activity activity, String id, String message, String created, String userId, String username, String location, String ageCategory, String avatarUrl, String friendStatus) {
		SharedPreferences prefs = activity.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);

		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		layout.setPadding(dip(activity, 5), dip(activity, 4), dip(activity, 10), dip(activity, 4));

		LinearLayout insideLayout = new LinearLayout(activity);
		insideLayout.setOrientation(LinearLayout.HORIZONTAL);

		ImageView avatar = new ImageView(activity);
		avatar.setLayoutParams(new LinearLayout.LayoutParams(prefs.getInt("AvatarWidthDip", 0), prefs.getInt("AvatarHeightDip", 0)));
		avatar.setImageDrawable(activity.getResources().getDrawable(R.drawable.avatar));
		avatar.setBackgroundResource(R.drawable.avatar_background);

		LinearLayout detailLayout = new LinearLayout(activity);
		detailLayout.setOrientation(LinearLayout.VERTICAL);
		detailLayout.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		detailLayout.setPadding(dip(activity, 5), 0, 0, 0);
		addText(activity, detailLayout, username + "  " + ageCategory, Typeface.DEFAULT_BOLD, Color.BLACK);
		addText(activity, detailLayout, location, Typeface.DEFAULT, Color.DKGRAY);
		addText(activity, detailLayout, created, Typeface.DEFAULT, Color.GRAY);
		addText(activity, detailLayout, message, Typeface.DEFAULT, Color.BLACK);

		insideLayout.addView(avatar);
		insideLayout.addView(detailLayout);
		layout.addView(insideLayout);

		RankerResultsTask.offerFriendship(activity, layout, userId, friendStatus, prefs.getInt("UserId", 0));
		return layout;
	}

	private static void addText(Activity activity, LinearLayout layout, String text, Typeface typeface, int color) {
		TextView tv = new TextView(activity);
		tv.setText(text);
		tv.setTypeface(typeface);
		tv.setTextColor(color);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		layout.addView(tv);
	}

	private static int dip(Activity activity, int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, activity.getResources().getDisplayMetrics());
	}
}
