/*
 * Fetches one page of ranking results from the server and shows them as rows in the activity's
 * results list. doInBackground posts the stored username, token, area, period and offset. parseXML
 * then walks the XML reply, builds one row per result element and queues it, and each empty
 * publishProgress lets onProgressUpdate attach that row on the UI thread. Avatar URLs are
 * collected into avatars and handed to a new image download task in onPostExecute, after
 * showNavigation adds either a no-results notice or Previous/Next buttons. Each button starts a
 * fresh task with the offset moved by ten, and any failure cancels the task, which skips
 * onPostExecute and shows an error toast instead.
 */
package com.syrivia.runranker;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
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
 * Takes no real inputs; progress updates carry no values and only signal that a row is waiting in
 * the queue.
 */
public class RankerResultsTask extends AsyncTask<Object, String, Boolean> {

	/**
	 * Created in onPreExecute and dismissed in onCancelled or onPostExecute, whichever one
	 * AsyncTask runs.
	 */
	private ProgressDialog dlgProgress;
	private Activity activity;
	private SharedPreferences prefs;
	/**
	 * Rows built on the background thread wait here until onProgressUpdate takes them on the UI
	 * thread, hence a concurrent queue; parseXML adds exactly one row per publishProgress call.
	 */
	private Queue<LinearLayout> resultLayouts = new ConcurrentLinkedQueue<LinearLayout>();
	/**
	 * Starts as the requested first index and is replaced by the offset the server returns, if
	 * any; showNavigation reads it to decide which buttons to show.
	 */
	private int offset;
	/**
	 * Zero until a total-results tag is parsed, so a reply without that tag never gets a Next
	 * button.
	 */
	private int totalResults;
	/**
	 * Filled only during parsing, then handed to the image download task in onPostExecute once the
	 * background work has ended.
	 */
	private List<RankerImage> avatars = new ArrayList<RankerImage>();
	
	/**
	 * newOffset is the index of the first result to request; the paging buttons pass the current
	 * offset plus or minus ten.
	 */
	public RankerResultsTask(Activity newActivity, SharedPreferences newPrefs, int newOffset) {
		activity = newActivity;
		prefs = newPrefs;
		offset = newOffset;
		totalResults = 0;
	}
	
	
	/**
	 * AsyncTask runs this instead of onPostExecute once doInBackground has called cancel, so a
	 * failed fetch leaves the list cleared, with no navigation, no image download, and an error
	 * toast.
	 */
	@Override
	protected void onCancelled() {
		dlgProgress.dismiss();
		Toast.makeText(activity.getApplicationContext(), activity.getResources().getString(R.string.fetch_results_error), Toast.LENGTH_LONG).show();
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		// Navigation must come after all rows, since it checks whether any were added and appends
		// itself below them.
		showNavigation();
		dlgProgress.dismiss();
		
		// download Images
		if ((Ranker.imageDownload != null) && (Ranker.imageDownload.getStatus() != Status.FINISHED) && !Ranker.imageDownload.isCancelled()) {
			Ranker.imageDownload.cancel(true);
		}
		Ranker.imageDownload = new RankerImageDownloadTask(activity, prefs, avatars);
		Ranker.imageDownload.execute();
	}

	@Override
	protected void onPreExecute() {
		// show progress bar
		dlgProgress = new ProgressDialog(activity);
		dlgProgress.setMessage(activity.getResources().getString(R.string.fetching_results));
		dlgProgress.setIndeterminate(true);
		// Not cancelable by the user, so it stays up until onCancelled or onPostExecute dismisses
		// it.
		dlgProgress.setCancelable(false);
		dlgProgress.show();

		// clear out any existing screen output
		LinearLayout results = (LinearLayout) activity.findViewById(R.id.LinearLayout_results);
		// Clearing here also means showNavigation's child count reflects only the rows added by
		// this task.
		results.removeAllViews();
	}
	
	/**
	 * Only empty updates are acted on. Each one adds the next row that parseXML queued, so a row
	 * is not lost when the background thread builds the next one before this runs.
	 */
	@Override
	protected void onProgressUpdate(String... values) {
		LinearLayout results = (LinearLayout) activity.findViewById(R.id.LinearLayout_results);
		// an empty progress update adds the pending result row
		LinearLayout resultLayout = resultLayouts.poll();
		if ((values.length == 0) && (resultLayout != null)) { 
			Ranker.addDivider(activity, results);
			results.addView(resultLayout);
			return;
		}
	}
	
	@Override
	protected Boolean doInBackground(Object... params) {
		HttpClient httpclient;
		HttpPost httppost;
		ResponseHandler<String> responseHandler;
		String url;
		List<NameValuePair> vars;
		Boolean succeeded = false;

		// Missing keys fall back to empty strings, which are posted as is.
		String strUsername = prefs.getString("Username", "");
		String strAuthToken = prefs.getString("AuthToken", "");
	
		// map the selected place and period to request values
		String strPlaceType = "";
		// Unknown values leave the string empty, and an empty area or period is sent as is. The
		// friends case is the last, so it needs no break.
		int placeType = prefs.getInt("SelectedPlaceType", 0);
		switch (placeType) {
		case RankerPlace.WORLD_TYPE: { strPlaceType = "world";   break; }
		case RankerPlace.COUNTRY_TYPE: { strPlaceType = "country"; break; }
		case RankerPlace.STATE_TYPE: { strPlaceType = "state"  ; break; }
		case RankerPlace.COUNTY_TYPE: { strPlaceType = "county" ; break; }
		case RankerPlace.FRIENDS_TYPE: { strPlaceType = "friends";} 
		}

		String strPeriodType = "";
		int periodType = prefs.getInt("SelectedPeriodType", 0);
		// Period codes 0, 1 and 2 map to week, month and year; an absent preference defaults to 0,
		// so week.
		switch (periodType) {
		case 0: { strPeriodType = "week";  break; }
		case 1: { strPeriodType = "month"; break; }
		case 2: { strPeriodType = "year";  break; } 
		}

		String strOffset = String.valueOf(offset);
   
		// check the server for results
		url = "https://www.ranking-service.example/app/user_results.php";
    
		httpclient = new DefaultHttpClient();
		httppost = new HttpPost(url);
		vars = new ArrayList<NameValuePair>();
		vars.add(new BasicNameValuePair("username", strUsername));
		vars.add(new BasicNameValuePair("auth_token", strAuthToken));
		vars.add(new BasicNameValuePair("area", strPlaceType));
		vars.add(new BasicNameValuePair("period", strPeriodType));
		vars.add(new BasicNameValuePair("offset", strOffset));
		try {
			// The fields are sent as a URL-encoded form body.
			httppost.setEntity(new UrlEncodedFormEntity(vars));
			responseHandler = new BasicResponseHandler();
			// BasicResponseHandler returns the body as a string and throws for a status of 300 or
			// above, which lands in the catch below.
			String responseBody = httpclient.execute(httppost, responseHandler);
			XmlPullParser response = XmlPullParserFactory.newInstance().newPullParser(); 
			response.setInput(new StringReader(responseBody));
			// parseXML also throws NumberFormatException when a result lacks a numeric distance or
			// farthest value, and the broad catch treats that just like a network failure.
			parseXML(response);
			succeeded = true;
		} catch (Exception e) { 
			// cancel(false) marks the task cancelled without interrupting this thread, so
			// AsyncTask later calls onCancelled rather than onPostExecute.
			cancel(false);
		} finally {
			// Runs on success and failure alike, releasing the connections of the client this task
			// created for itself.
			httpclient.getConnectionManager().shutdown();
		}

		// True only when parsing finished without an exception; onPostExecute does not read the
		// value.
		return succeeded;
	}
	
	/**
	 * Walks the parser events once, using lastTag to route each text event to the field named by
	 * its enclosing element. Per-result fields are reset at each result start tag and turned into
	 * a row at its end tag. The farthest values, offset and total are not reset there, so farthest
	 * values read earlier apply to every later row.
	 */
	private void parseXML(XmlPullParser response) throws XmlPullParserException, IOException 
	{
		// Parser Variables
		int eventType = -1;
		String lastTag = "";

		// Preferences Editor
		SharedPreferences.Editor edit = prefs.edit();  
		
		// Data Variables
		String mPosition = "";
		String mUserId = "";
		String mUsername = "";
		String mAgeCategory = "";
		String mDistanceKms = "";
		String mDistanceMiles = "";
		String mFarthestMiles = "";
		String mFarthestKms = "";
		String mAvatarUrl = "";
		String mFriendStatus = "";
		
		// Parse the next tag until document-end
		while (eventType != XmlPullParser.END_DOCUMENT) {
			// on start tag
			if (eventType == XmlPullParser.START_TAG) {
				lastTag = response.getName();
				if (lastTag.equals("result")) {
					mPosition = "";
					mUserId = "";
					mUsername = "";
					mAgeCategory = "";
					mDistanceKms = "";
					mDistanceMiles = "";
					mAvatarUrl = "";
					mFriendStatus = "";
				}
			}
			// on end tag
			else if (eventType == XmlPullParser.END_TAG) {
				// Clearing lastTag stops the whitespace text after a closing tag from overwriting
				// the value just read.
				lastTag = "";
				if (response.getName().equals("result")) {
					// By this point all four distance and farthest strings must hold numbers, or
					// addResultDetails throws and ends the whole parse.
					LinearLayout resultLayout = addResultDetails(mPosition, mUserId, mUsername, mAgeCategory, mDistanceKms, mDistanceMiles, mFarthestMiles, mFarthestKms, mAvatarUrl, mFriendStatus);
					
					// get a reference to the avatar image
					if (!mAvatarUrl.equals("")) {
						// Index 1 is the avatar because addResultDetails adds position, avatar,
						// then details in that order; changing that order breaks this lookup.
						ImageView avatarImage = (ImageView) resultLayout.getChildAt(1);

						// added to the image queue
						RankerOutputImage outputImage = new RankerOutputImage(avatarImage, prefs.getInt("AvatarWidthDip", 0), prefs.getInt("AvatarHeightDip", 0));
						RankerImage avatar = new RankerImage(mAvatarUrl, "");
						avatar.getOutputImages().add(outputImage);
						avatars.add(avatar);
					}
					
					// show progress
					resultLayouts.add(resultLayout);
					publishProgress();
				}
			}
			// on text tag
			else if (eventType == XmlPullParser.TEXT) {
				if (lastTag.equals("farthest-miles")) {
					mFarthestMiles = response.getText();
				}
				else if (lastTag.equals("farthest-kms")) {
					mFarthestKms = response.getText();
				}
				else if (lastTag.equals("offset")) {
					// The server's offset replaces the requested one, and it is what the paging
					// buttons step from.
					offset = Integer.parseInt(response.getText());				
				}
				else if (lastTag.equals("total-results")) {
					totalResults = Integer.parseInt(response.getText());				
				}
				// Starts a separate if chain, but since the tag names all differ, at most one
				// branch across both chains matches.
				if (lastTag.equals("position")) {
					mPosition = response.getText();
				}
				else if (lastTag.equals("user-id")) {
					mUserId = response.getText();
				}
				else if (lastTag.equals("username")) {
					mUsername = response.getText();
				}
				else if (lastTag.equals("age-category")) {
					mAgeCategory = response.getText(); 
				}
				else if (lastTag.equals("distance-kms")) {
					mDistanceKms = response.getText(); 
				}
				else if (lastTag.equals("distance-miles")) {
					mDistanceMiles = response.getText();  
				}
				else if (lastTag.equals("avatar-url")) {
					mAvatarUrl = response.getText();
				}
				else if (lastTag.equals("friend-status")) {
					mFriendStatus = response.getText();
				}
			}
		// Get the next parser event
		eventType = response.next(); 
		}
		edit.commit();
	}

	/**
	 * Runs on the UI thread after all rows are in the list. An empty list gets a centred
	 * no-results notice; otherwise a bar with Previous and/or Next buttons is appended below the
	 * rows, or nothing when neither button applies.
	 */
	private void showNavigation() {
        Button btnPrevious = null;
        Button btnNext = null;
        RelativeLayout navigationLayout;
        RelativeLayout.LayoutParams navigationLayoutParams;
    	
		LinearLayout results = (LinearLayout) activity.findViewById(R.id.LinearLayout_results);
		if (results.getChildCount() == 0) {
			TextView tv = new TextView(activity);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
			// Margins of 6 and 2 dip are converted to pixels for this screen's density.
			lp.setMargins((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, activity.getResources().getDisplayMetrics()) , (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, activity.getResources().getDisplayMetrics()) , (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, activity.getResources().getDisplayMetrics()) , (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, activity.getResources().getDisplayMetrics()));
			tv.setLayoutParams(lp);
			tv.setText(activity.getResources().getString(R.string.no_results_found));
			tv.setGravity(Gravity.CENTER);
			tv.setTextColor(Color.BLACK);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			
			results.addView(tv);
		}
        else {
	        // Any non-zero offset means earlier results exist, so Previous appears on every page
	        // after the first.
	        if (offset != 0) {
	        	btnPrevious = new Button(activity);
				btnPrevious.setText(activity.getResources().getString(R.string.previous));
	            RelativeLayout.LayoutParams btnPreviousLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	            btnPreviousLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
	            btnPrevious.setLayoutParams(btnPreviousLayout);
				btnPrevious.setBackgroundResource(R.drawable.btn_default_holo_light);
                btnPrevious.setTextColor(activity.getResources().getColor(R.color.button_text));
                btnPrevious.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
	            btnPrevious.setGravity(Gravity.CENTER);
	            btnPrevious.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// don't try if no connection
						if (!Ranker.haveNetworkConnection(activity)) {
							Toast.makeText(activity.getApplicationContext(), activity.getResources().getString(R.string.no_connection), Toast.LENGTH_LONG).show();
						}
						else {
							// start results fetch
							RankerResultsTask resultsDownload = new RankerResultsTask(activity, prefs, offset - 10); 
							resultsDownload.execute();
						}	
					}
				});
	        }
	        // Next appears only if results remain past this page: with offset 20 and 35 in total,
	        // 30 < 35 shows it; at offset 30, 40 < 35 hides it.
	        if (offset + 10 < totalResults) {
	        	btnNext = new Button(activity);
				btnNext.setText(activity.getResources().getString(R.string.next));
	            RelativeLayout.LayoutParams btnNextLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	            btnNextLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
	            btnNext.setLayoutParams(btnNextLayout);
				btnNext.setBackgroundResource(R.drawable.btn_default_holo_light);
                btnNext.setTextColor(activity.getResources().getColor(R.color.button_text));
                btnNext.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                btnNext.setGravity(Gravity.CENTER);
	            btnNext.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// don't try if no connection
						if (!Ranker.haveNetworkConnection(activity)) {
							Toast.makeText(activity.getApplicationContext(), activity.getResources().getString(R.string.no_connection), Toast.LENGTH_LONG).show();
						}
						else {
							// start results fetch
							RankerResultsTask resultsDownload = new RankerResultsTask(activity, prefs, offset + 10); 
							resultsDownload.execute();
						}
					}
				});
	        }
	        // The bar is added only when at least one button exists, so a single page gets no
	        // empty row at the bottom.
	        if ((btnPrevious != null) || (btnNext != null)) {
	            navigationLayout = new RelativeLayout(activity);
	            navigationLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	            navigationLayout.setLayoutParams(navigationLayoutParams);
				navigationLayout.setPadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, activity.getResources().getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, activity.getResources().getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, activity.getResources().getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, activity.getResources().getDisplayMetrics()));
	            if (btnPrevious != null) {
	                navigationLayout.addView(btnPrevious);
	            }
	            if (btnNext != null) {
	                navigationLayout.addView(btnNext);
	            }
	            results.addView(navigationLayout);
	        }        	
        }
	}
	
	/**
	 * Builds one horizontal row: position, avatar, and a details column with name, age category
	 * and a distance bar. The fill's weight is the user's distance over the farthest distance in
	 * the chosen units, and the rest of the weight goes to the space after it.
	 */
	private LinearLayout addResultDetails (final String position, final String userId, final String username, String ageCategory, String distanceKms, String distanceMiles, String farthestMiles, String farthestKms, String avatarUrl, final String friendStatus) {
		LinearLayout.LayoutParams layoutParams;
		// All four strings must parse as numbers; an empty or non-numeric value throws
		// NumberFormatException up to doInBackground.
		double fltDistanceMiles = Double.parseDouble(distanceMiles);
		double fltDistanceKms = Double.parseDouble(distanceKms);
		double fltFarthestMiles = Double.parseDouble(farthestMiles);
		double fltFarthestKms = Double.parseDouble(farthestKms);
		String strDistanceUnits = prefs.getString("DistanceUnits", activity.getResources().getString(R.string.miles));
		final int currentUserId = prefs.getInt("UserId", 0);
		
		float barWeight, spaceWeight;
		
		if (strDistanceUnits.equals(activity.getResources().getString(R.string.miles))) {
			// Example: 6 miles against a farthest of 8 miles gives a bar weight of 0.75 and a
			// space weight of 0.25.
			barWeight = (float) (fltDistanceMiles / fltFarthestMiles);
		}
		else {
			barWeight = (float) (fltDistanceKms / fltFarthestKms);
		}
		spaceWeight = 1 - barWeight;
		
		// create layout
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layout.setLayoutParams(layoutParams);
		layout.setPadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, activity.getResources().getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, activity.getResources().getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, activity.getResources().getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, activity.getResources().getDisplayMetrics()));

		// add position
		TextView tvPosition = new TextView(activity);
		// Position and details both have zero width and a weight, so they split what the
		// fixed-size avatar leaves in a 0.25 to 0.75 ratio.
		LinearLayout.LayoutParams tvPositionLayout = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.25f);
		tvPosition.setLayoutParams(tvPositionLayout);
		tvPosition.setGravity(Gravity.CENTER);
		tvPosition.setTextColor(Color.BLACK);
		tvPosition.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		tvPosition.setTypeface(Typeface.DEFAULT_BOLD);
		tvPosition.setText("#"+position);
			
		// add avatar image
		ImageView avatar = new ImageView(activity);			
		// Starts with the placeholder avatar drawable; its size comes from the same preferences
		// that parseXML passes along with the download request.
		avatar.setLayoutParams(new LinearLayout.LayoutParams(prefs.getInt("AvatarWidthDip", 0), prefs.getInt("AvatarHeightDip", 0)));
		avatar.setImageDrawable(activity.getResources().getDrawable(R.drawable.avatar));
		avatar.setBackgroundResource(R.drawable.avatar_background);
			
		// details
		LinearLayout resultDetailLayout = new LinearLayout(activity);
		resultDetailLayout.setOrientation(LinearLayout.VERTICAL);
		resultDetailLayout.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.75f));
		resultDetailLayout.setPadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, activity.getResources().getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, activity.getResources().getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, activity.getResources().getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, activity.getResources().getDisplayMetrics()));
		resultDetailLayout.setGravity(Gravity.CENTER);
		
		// name and age category
		RelativeLayout statusLayout = new RelativeLayout(activity);
		statusLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		TextView tvName = new TextView(activity);
		RelativeLayout.LayoutParams tvNameLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		tvNameLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		tvNameLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		tvName.setLayoutParams(tvNameLayout);
		tvName.setText(username);
		tvName.setTypeface(Typeface.DEFAULT_BOLD);
		tvName.setTextColor(Color.BLACK);
		tvName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		
		TextView tvAgeCategory = new TextView(activity);
		RelativeLayout.LayoutParams tvAgeCategoryLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		tvAgeCategoryLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		tvAgeCategoryLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		tvAgeCategory.setLayoutParams(tvAgeCategoryLayout);
		tvAgeCategory.setText(ageCategory);
		tvAgeCategory.setTextColor(Color.BLACK);
		tvAgeCategory.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		tvAgeCategory.setGravity(Gravity.RIGHT);
			
		statusLayout.addView(tvName);
		statusLayout.addView(tvAgeCategory);

		resultDetailLayout.addView(statusLayout);
		
		// The check uses miles whatever unit is chosen; a zero distance shows a waiting note in
		// place of the bar.
		if (fltDistanceMiles == 0) {
			TextView tvWaitingForRuns = new TextView(activity);
			tvWaitingForRuns.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, activity.getResources().getDisplayMetrics())));
			tvWaitingForRuns.setText(activity.getResources().getString(R.string.waiting_for_runs));
			tvWaitingForRuns.setTextColor(Color.GRAY);
			tvWaitingForRuns.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			resultDetailLayout.addView(tvWaitingForRuns);
		}
		else {
			// bar
			LinearLayout barLayout = new LinearLayout(activity);
			barLayout.setOrientation(LinearLayout.HORIZONTAL);
			barLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, activity.getResources().getDisplayMetrics())));
			
			// fill
			RelativeLayout barFillLayout = new RelativeLayout(activity);
			// Zero width plus a weight makes the fill take barWeight of the bar's width, with
			// spaceWeight given to whatever follows it.
			barFillLayout.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.FILL_PARENT, barWeight));
			barFillLayout.setBackgroundResource(R.drawable.bar);
			
			// A fill over half the width has room for its label inside, at its right edge; shorter
			// fills put the label in the space after them. With 3 of 8 miles, weight 0.375 puts
			// the label in a space weighted 0.625.
			if (barWeight > 0.5) {
				TextView tvBarLabel = new TextView(activity);
				RelativeLayout.LayoutParams tvBarLabelLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				tvBarLabelLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
				tvBarLabelLayout.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
				tvBarLabelLayout.setMargins(0, 0,(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, activity.getResources().getDisplayMetrics()) , 0);
				tvBarLabel.setLayoutParams(tvBarLabelLayout);
				if (strDistanceUnits.equals(activity.getResources().getString(R.string.miles))) {
					tvBarLabel.setText(distanceMiles+" "+activity.getResources().getString(R.string.miles));
				}
				else {
					tvBarLabel.setText(distanceKms+" "+activity.getResources().getString(R.string.kms));
				}
				tvBarLabel.setTextColor(activity.getResources().getColor(R.color.bar_left_text));
				tvBarLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				barFillLayout.addView(tvBarLabel);
			}
			barLayout.addView(barFillLayout);
			if (barWeight > 0.5) {
				View barSpaceLayout = new View(activity);
				barSpaceLayout.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.FILL_PARENT, spaceWeight));
				barLayout.addView(barSpaceLayout);
			}
			else {
				LinearLayout.LayoutParams tvSpaceLabelLayout;
				TextView tvSpaceLabel = new TextView(activity);
				// The label itself carries the space weight, so it fills the rest of the bar
				// beside the fill.
				tvSpaceLabelLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, spaceWeight);
				tvSpaceLabelLayout.setMargins((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, activity.getResources().getDisplayMetrics()), 0, 0, 0);
				tvSpaceLabel.setLayoutParams(tvSpaceLabelLayout);
				if (strDistanceUnits.equals(activity.getResources().getString(R.string.miles))) {
					tvSpaceLabel.setText(distanceMiles+" "+activity.getResources().getString(R.string.miles));
				}
				else {
					tvSpaceLabel.setText(distanceKms+" "+activity.getResources().getString(R.string.kms));
				}
				tvSpaceLabel.setTextColor(activity.getResources().getColor(R.color.bar_right_text));
				tvSpaceLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				barLayout.addView(tvSpaceLabel);
			}	
			resultDetailLayout.addView(barLayout);
		}
		
		layout.addView(tvPosition);
		layout.addView(avatar);
		layout.addView(resultDetailLayout);
		
		// long-press offers to add a friend, but not on the current user's own result
		offerFriendship(activity, layout, userId, friendStatus, currentUserId);
		return layout;
	}

	/**
	 * A long press on another user's row offers to add them as a friend, or tells how they are
	 * already linked. Chat message rows use it too.
	 */
	static void offerFriendship(final Activity activity, LinearLayout layout, final String userId, final String friendStatus, int currentUserId) {
		// Ids are compared as strings, so the signed-in user's own row gets no long-press listener
		// at all.
		if (!userId.equals(String.valueOf(currentUserId))) {
			layout.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					
					// add a friend
					if (friendStatus.equals("0")) {
						// showDialog passes only the dialog number, so the chosen user id travels
						// through the static field set just before it.
						RankerMainActivity.friendAddConfirmId = Integer.parseInt(userId);
						activity.showDialog(1);
					}
					else {
						// friendship exists
						String message;
						// Statuses 1 and 2 have their own messages; any other non-zero value is
						// reported as already friends.
						if (friendStatus.equals("1")) {
							message = activity.getResources().getString(R.string.friend_request_friend_requested);
						} 
						else if (friendStatus.equals("2")) {
							message = activity.getResources().getString(R.string.friend_request_user_requested);
						}
						else {
							message = activity.getResources().getString(R.string.friend_request_friends);
						}
						Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_LONG).show();
					}
					// Returning true consumes the long press, so no other long-click handling
					// follows.
					return true;
				}
			});
		}
	}
}
