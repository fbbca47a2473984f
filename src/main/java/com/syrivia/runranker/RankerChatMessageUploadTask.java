/*
 * Sends a chat message, or, when the message is null, only fetches a page of messages. It does
 * this by posting a form to a chat service and rendering the XML reply as message rows in the
 * activity's results list. onPreExecute shows a blocking progress dialog and clears the list.
 * doInBackground posts and parses; it queues each parsed message's layout and hands it to the UI
 * thread through an empty publishProgress call. On success, onPostExecute adds paging buttons,
 * scrolls to the top and starts an avatar download for the collected images; any exception while
 * posting or parsing cancels the task, so onCancelled shows an error toast instead.
 */
package com.syrivia.runranker;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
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

public class RankerChatMessageUploadTask extends AsyncTask<Object, String, Boolean>
{	private Activity activity;
	private SharedPreferences prefs;
	private String message;
	/**
	 * Avatar images found while parsing, each tied to the ImageView of its row; the whole list
	 * goes to RankerImageDownloadTask in onPostExecute.
	 */
	private List<RankerImage> avatars;
	/**
	 * Filled on the background thread and drained on the UI thread by onProgressUpdate, hence a
	 * concurrent queue; each entry is one rendered chat message.
	 */
	private Queue<LinearLayout> messageLayouts = new ConcurrentLinkedQueue<LinearLayout>();
	private ProgressDialog dlgProgress;
	/**
	 * Offset and limit are sent to the server, but the paging buttons step the offset by a fixed
	 * 10 rather than by limit.
	 */
	private long offset;
	private int limit;
	/**
	 * Set from the total-messages element while parsing and read in showNavigation; it stays 0 if
	 * that element is absent, which hides the earlier-messages button.
	 */
	private int totalMessages;
	
	public RankerChatMessageUploadTask(Activity activity, SharedPreferences prefs, String message, long offset, int limit)
	{	super();
		avatars = new ArrayList<RankerImage>();
		
		this.activity = activity;
		this.prefs = prefs;
		this.message = message;
		this.offset = offset;
		this.limit = limit;
	}
	/**
	 * AsyncTask calls this instead of onPostExecute after doInBackground calls cancel; the toast
	 * reports a download or an upload failure depending on whether a message was given.
	 */
	protected void onCancelled()
	{	dlgProgress.dismiss();
		Toast.makeText(activity.getApplicationContext(), activity.getResources().getString(message == null ? R.string.chat_message_download_error : R.string.chat_message_upload_error), Toast.LENGTH_LONG).show();
	}
	protected void onPreExecute()
	{	dlgProgress = new ProgressDialog(activity);
		dlgProgress.setMessage(activity.getResources().getString(message == null ? R.string.fetching_messages : R.string.sending_message));
		dlgProgress.setIndeterminate(true);
		// Not cancelable, so the dialog stays up until onPostExecute or onCancelled dismisses it.
		dlgProgress.setCancelable(false);
		dlgProgress.show();
		
		LinearLayout resultsLayout = (LinearLayout)activity.findViewById(R.id.LinearLayout_results);
		
		// Cleared up front so rows published during the request replace the previous page instead
		// of being appended to it.
		resultsLayout.removeAllViews();
	}
	protected void onProgressUpdate(String... progress)
	{	LinearLayout resultsLayout = (LinearLayout)activity.findViewById(R.id.LinearLayout_results);
		
		// An empty progress update means the next queued message layout is ready to be shown
		LinearLayout messageLayout = messageLayouts.poll();
		// Every publishProgress call in this class follows exactly one add to the queue, so polls
		// never outrun adds and rows appear in document order.
		if (progress.length == 0 && messageLayout != null)
		{	resultsLayout.addView(messageLayout);
		}
	}
	protected Boolean doInBackground(Object... params)
	{	Boolean succeeded = false;
		
		String strUsername = prefs.getString("Username", "");
		String strAuthToken = prefs.getString("AuthToken", "");
		String strPlaceType = "";
		// A place type matching none of the cases leaves the area parameter as an empty string.
		int placeType = prefs.getInt("SelectedPlaceType", 0);
		switch (placeType)
		{	case RankerPlace.WORLD_TYPE: strPlaceType = "world"; break;
			case RankerPlace.COUNTRY_TYPE: strPlaceType = "country"; break;
			case RankerPlace.STATE_TYPE: strPlaceType = "state"; break;
			case RankerPlace.COUNTY_TYPE: strPlaceType = "county"; break;
			case RankerPlace.FRIENDS_TYPE: strPlaceType = "friends"; break;
		}
		
		String url = "https://www.chatservice.example/app/chat_add_message.php";
		// A null message only reads the page, as RankerChatMessageDownloadTask does
		if (message == null)
		{	url = "https://www.chatservice.example/app/chat_messages.php";
		}
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(url);
		
		List<NameValuePair> vars = new ArrayList<NameValuePair>();
		// Username and token default to empty strings when absent from preferences; the message
		// field is only sent when posting.
		vars.add(new BasicNameValuePair("username", strUsername));
		vars.add(new BasicNameValuePair("auth_token", strAuthToken));
		if (message != null)
		{	vars.add(new BasicNameValuePair("message", message));
		}
		vars.add(new BasicNameValuePair("area", strPlaceType));
		vars.add(new BasicNameValuePair("offset", String.valueOf(offset)));
		vars.add(new BasicNameValuePair("limit", String.valueOf(limit)));
		try
		{	httppost.setEntity(new UrlEncodedFormEntity(vars, "utf-8"));
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			String responseBody = httpclient.execute(httppost, responseHandler);
			
			XmlPullParser response = XmlPullParserFactory.newInstance().newPullParser();
			response.setInput(new StringReader(responseBody));
			parseXML(response);
			
			// Reached only if the request and the whole parse completed.
			succeeded = true;
		}
		catch (Exception e)
		{	cancel(false);
		}
		finally
		{	httpclient.getConnectionManager().shutdown();
		}
		
		return succeeded;
	}
	/**
	 * Walks the pull events, remembering the most recent open tag so that text events fill the
	 * matching field of the current chat message; closing a chat-message element builds and queues
	 * its row.
	 */
	private void parseXML(XmlPullParser response) throws XmlPullParserException, IOException
	{	String lastTag = "";
		
		// Starting at -1 matches none of the branches on the first pass, so the first handled
		// event comes from next().
		int eventType = -1;
		
		String strId = "";
		String strMessage = "";
		String strCreated = "";
		String strUserId = "";
		String strUsername = "";
		String strLocation = "";
		String strAgeCategory = "";
		String strAvatarUrl = "";
		String strFriendStatus = "";
		
		while (eventType != XmlPullParser.END_DOCUMENT)
		{	if (eventType == XmlPullParser.START_TAG)
			{	lastTag	= response.getName();
				
				// Resetting on each chat-message start keeps a message missing a child element
				// from inheriting the previous message's value.
				if (lastTag.equals("chat-message"))
				{	strId = "";
					strMessage = "";
					strCreated = "";
					strUserId = "";
					strUsername = "";
					strLocation = "";
					strAgeCategory = "";
					strAvatarUrl = "";
					strFriendStatus = "";
				}
			}
			else if (eventType == XmlPullParser.END_TAG)
			{	lastTag = "";
				
				if (response.getName().equals("chat-message"))
				{	LinearLayout messageLayout = Ranker.addMessageDetails(activity, strId, strMessage, strCreated, strUserId, strUsername,
						strLocation, strAgeCategory, strAvatarUrl, strFriendStatus);
					
					// The avatar ImageView is taken as the first child of the row's first child,
					// so this depends on the layout Ranker.addMessageDetails builds; width and
					// height come from preferences, defaulting to 0.
					if (!strAvatarUrl.equals(""))
					{	LinearLayout insideLayout = (LinearLayout)messageLayout.getChildAt(0);
						ImageView avatarImage = (ImageView)insideLayout.getChildAt(0);
						RankerOutputImage outputImage = new RankerOutputImage(avatarImage, prefs.getInt("AvatarWidthDip", 0), prefs.getInt("AvatarHeightDip", 0));
						RankerImage avatar = new RankerImage(strAvatarUrl, "");
						avatar.getOutputImages().add(outputImage);
						avatars.add(avatar);
					}
					
					messageLayouts.add(messageLayout);
					// This empty call is the signal onProgressUpdate waits for to attach the row
					// just queued.
					publishProgress();
				}
			}
			else if (eventType == XmlPullParser.TEXT)
			{	if (lastTag.equals("id"))
				{	strId = response.getText();
				}
				else if (lastTag.equals("message"))
				{	strMessage = response.getText();
				}
				else if (lastTag.equals("created-time"))
				{	strCreated = response.getText();
				}
				else if (lastTag.equals("user-id"))
				{	strUserId = response.getText();
				}
				else if (lastTag.equals("username"))
				{	strUsername = response.getText();
				}
				else if (lastTag.equals("location"))
				{	strLocation = response.getText();
				}
				else if (lastTag.equals("age-category"))
				{	strAgeCategory = response.getText();
				}
				else if (lastTag.equals("avatar-url"))
				{	strAvatarUrl = response.getText();
				}
				else if (lastTag.equals("friend-status"))
				{	strFriendStatus = response.getText();
				}
				else if (lastTag.equals("total-messages"))
				{	totalMessages = Integer.parseInt(response.getText());
				}
			}
			
			eventType = response.next();
		}		
	}
	/**
	 * Runs only after doInBackground finished without cancelling; by then every queued row has
	 * been attached, so showNavigation sees the final child count.
	 */
	protected void onPostExecute(Boolean result)
	{	showNavigation();
		
		final ScrollView scrollView = (ScrollView)activity.findViewById(R.id.ScrollView_results);
		
		// Posting the scroll queues it behind the views just added, and FOCUS_UP moves to the top
		// where the newest page begins.
		scrollView.post(new Runnable()
		{	public void run()
			{	scrollView.fullScroll(ScrollView.FOCUS_UP);
			}
		});
		
		if (dlgProgress != null)
		{	dlgProgress.dismiss();
		}
		
		// Ranker.imageDownload is shared across tasks; an unfinished earlier download is cancelled
		// before being replaced. The new task starts even when no avatars were found.
		if (Ranker.imageDownload != null && Ranker.imageDownload.getStatus() != AsyncTask.Status.FINISHED && !Ranker.imageDownload.isCancelled())
		{	Ranker.imageDownload.cancel(true);
		}
				
		Ranker.imageDownload = new RankerImageDownloadTask(activity, prefs, avatars);
		Ranker.imageDownload.execute();
	}
	/**
	 * With no rows, shows a centered no-messages text; otherwise appends a paging bar when there
	 * is a page on either side of the current offset.
	 */
	private void showNavigation()
	{	LinearLayout results = (LinearLayout)activity.findViewById(R.id.LinearLayout_results);
		
		if (results.getChildCount() == 0)
		{	TextView tv = new TextView(activity);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
			
			// Margins are 6dip left and right and 2dip top and bottom, converted to pixels for the
			// current display.
			lp.setMargins((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, activity.getResources().getDisplayMetrics()), (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, activity.getResources().getDisplayMetrics()), (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, activity.getResources().getDisplayMetrics()), (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, activity.getResources().getDisplayMetrics()));
			tv.setLayoutParams(lp);
			tv.setText(activity.getResources().getString(R.string.no_messages_found));
			tv.setGravity(Gravity.CENTER);
			tv.setTextColor(Color.BLACK);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			
			results.addView(tv);		
		}
		else
		{	Button btnPrevious = null;
			Button btnNext = null;
			RelativeLayout.LayoutParams btnNextLayout;
			
			// A nonzero offset means newer messages exist; for example, offset 20 makes the later
			// button load offset 10.
			if (offset != 0)
			{	btnPrevious = new Button(activity);
				btnPrevious.setText(activity.getResources().getString(R.string.later));
				
				RelativeLayout.LayoutParams btnPreviousLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				
				btnPreviousLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
				btnPrevious.setLayoutParams(btnPreviousLayout);
				btnPrevious.setBackgroundResource(R.drawable.button);
				btnPrevious.setTextColor(activity.getResources().getColor(R.color.button_text));
				btnPrevious.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				btnPrevious.setGravity(Gravity.CENTER);
				btnPrevious.setOnClickListener(new View.OnClickListener()
				{	public void onClick(View v)
					{	if (!Ranker.haveNetworkConnection(activity))
						{	Toast.makeText(activity.getApplicationContext(), activity.getResources().getString(R.string.no_connection), Toast.LENGTH_LONG).show();
						}
						else
						{	RankerChatMessageDownloadTask chatMessageDownload = new RankerChatMessageDownloadTask(activity, prefs, offset - 10, 10);
							chatMessageDownload.execute();
						}
					}
				});
			}
			
			// Example: with 25 messages, offsets 0 and 10 show an earlier button (10 < 25, 20 <
			// 25), but offset 20 does not (30 < 25 is false).
			if (offset + 10 < totalMessages)
			{	btnNext = new Button(activity);
				btnNext.setText(activity.getResources().getString(R.string.earlier));
				
				btnNextLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				
				btnNextLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
				btnNext.setLayoutParams(btnNextLayout);
				btnNext.setBackgroundResource(R.drawable.button);
				btnNext.setTextColor(activity.getResources().getColor(R.color.button_text));
				btnNext.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				btnNext.setGravity(Gravity.CENTER);
				btnNext.setOnClickListener(new View.OnClickListener()
				{	public void onClick(View v)
					{	if (!Ranker.haveNetworkConnection(activity))
						{	Toast.makeText(activity.getApplicationContext(), activity.getResources().getString(R.string.no_connection), Toast.LENGTH_LONG).show();
						}
						else
						{	RankerChatMessageDownloadTask chatMessageDownload = new RankerChatMessageDownloadTask(activity, prefs, offset + 10, 10);
							chatMessageDownload.execute();
						}
					}
				});
			}
			
			// The bar is added only when at least one button exists; the buttons sit at the left
			// and right edges of a full-width RelativeLayout.
			if (btnPrevious != null || btnNext != null)
			{	RelativeLayout navigationLayout = new RelativeLayout(activity);
				RelativeLayout.LayoutParams navigationLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				
				navigationLayout.setLayoutParams(navigationLayoutParams);
				// Padding is 5dip left, 10dip top, 10dip right and 5dip bottom, converted to
				// pixels.
				navigationLayout.setPadding((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, activity.getResources().getDisplayMetrics()), (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, activity.getResources().getDisplayMetrics()), (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, activity.getResources().getDisplayMetrics()), (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, activity.getResources().getDisplayMetrics()));
				
				if (btnPrevious != null)
				{	navigationLayout.addView(btnPrevious);
				}
				
				if (btnNext != null)
				{	navigationLayout.addView(btnNext);
				}
				
				results.addView(navigationLayout);
			}
		}
	}
}
