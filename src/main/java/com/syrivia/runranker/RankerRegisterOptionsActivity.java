/*
 * Collects a runner's registration options from a form, saves them to the "AppPrefs" shared
 * preferences and then uploads them to a server on a background task. Tapping save first copies
 * the views and the pending "…Selection" location keys into their final preference keys, then
 * starts AccountTask, which reads those keys back, posts them as a URL-encoded form and parses the
 * XML reply into more preference keys plus an "OptionsSet" flag. onPostExecute reads that flag to
 * decide whether to open the main screen. The date of birth is shared between the date dialog
 * callbacks, the save step and the task through longDateOfBirth.
 */
package com.syrivia.runranker;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.Time;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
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

public class RankerRegisterOptionsActivity extends Activity {
	List<RankerPlace> places;
	ArrayAdapter<String> countryAdapter, stateAdapter, countyAdapter;
	/**
	 * The task currently or most recently run; updateServerData checks it so only one upload runs
	 * at a time.
	 */
	AccountTask accountUpload;
	SharedPreferences mAppSettings;
	/**
	 * Chosen date of birth in epoch milliseconds; 0 means none was picked, and 0 is then both
	 * saved and sent.
	 */
	Long longDateOfBirth = 0L;
	/**
	 * Dialog ids and activity request codes are separate namespaces, so both constants can be 0
	 * without clashing.
	 */
	static final int DOB_DATE_DIALOG_ID = 0;
	static final int REGISTER_OPTIONS_LOCATION_REQUEST = 0;
	private Activity activity;
	
	@Override
	public void onAttachedToWindow() {
    super.onAttachedToWindow();

    Window window = getWindow();
    // Asks for a 32-bit RGBA surface once the window is attached.
    window.setFormat(PixelFormat.RGBA_8888);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.register_options);

		// The task and the parser reopen this same "AppPrefs" file, so keys written here are the
		// ones they read.
		mAppSettings = getSharedPreferences("AppPrefs",Context.MODE_PRIVATE);

		activity = this;

		// Initialize location picker
		initLocationPicker();

		initGenderSpinner();
		initDOBDatePicker();
		initDistanceUnitsSpinner();

		Button saveButton = (Button) findViewById(R.id.Button_save);
		saveButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				updatePreferences();
	  	}
		});
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
	    case DOB_DATE_DIALOG_ID:
	        int iDay, iMonth, iYear;
	      	final TextView dob = (TextView)findViewById(R.id.TextView_DOB_info);
	    	// Time.month and Calendar.MONTH are both zero-based, so either branch hands the picker
	    	// the same month convention it returns.
	    	if (longDateOfBirth != 0) {
			    Time dateOfBirth = new Time();
		    	dateOfBirth.set(longDateOfBirth);
				iDay = dateOfBirth.monthDay;
				iMonth = dateOfBirth.month;
				iYear = dateOfBirth.year;
	    	} else {
		    	// Get the current date
		    	final Calendar cal = Calendar.getInstance();
		    	iDay = cal.get(Calendar.DAY_OF_MONTH);
		    	iMonth = cal.get(Calendar.MONTH);
		    	iYear = cal.get(Calendar.YEAR);
	    	}
	    	// Callback to select a date
	    	dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					Time dateOfBirth = new Time();
					// Setting day, month and year zeroes the clock fields, so the stored value is
					// local midnight; picking 5 March 1990 arrives with monthOfYear 2.
					dateOfBirth.set(dayOfMonth, monthOfYear, year);
					Long dtDob = dateOfBirth.toMillis(true);
					// The label uses the locale's short date format, while the stored value stays
					// in milliseconds.
					dob.setText(SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT).format(dtDob));
					longDateOfBirth = dtDob; // Remember the selected date
				}
			}, iYear, iMonth, iDay);
	    	break;
	    default:
	        dialog = null;
	        break;
		}
	    return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs before every show, so a dialog that was scrolled and then cancelled reopens at the
		// stored date, or today if none is set.
		super.onPrepareDialog(id, dialog);

		switch (id) {
    case DOB_DATE_DIALOG_ID:
      int iDay, iMonth, iYear;
      DatePickerDialog dateDialog = (DatePickerDialog) dialog;
    	if (longDateOfBirth != 0) {
		    Time dateOfBirth = new Time();
	    	dateOfBirth.set(longDateOfBirth);
			iDay = dateOfBirth.monthDay;
			iMonth = dateOfBirth.month;
			iYear = dateOfBirth.year;
    	} else {
	    	// Get the current date
	    	final Calendar cal = Calendar.getInstance();
	    	iDay = cal.get(Calendar.DAY_OF_MONTH);
	    	iMonth = cal.get(Calendar.MONTH);
	    	iYear = cal.get(Calendar.YEAR);
    	}
			dateDialog.updateDate(iYear, iMonth, iDay);
      break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled returns leave the label as it was; only the display name is read here, because
		// the ids are taken from preferences at save time.
		if ((requestCode == REGISTER_OPTIONS_LOCATION_REQUEST) && (resultCode == RESULT_OK)) {
			// Pick up the name of the location chosen
			String strLocation = data.getStringExtra("location");

			TextView txtLocation = (TextView) findViewById(R.id.TextView_location_info);
			txtLocation.setText(strLocation);
		}
	}
	
	private void initLocationPicker() {
		((TextView)this.findViewById(R.id.TextView_location_info)).setText(R.string.settings_location_not_set);
		Button pickLocation = (Button) findViewById(R.id.Button_set_location);
		pickLocation.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Show the activity to select a location
				startActivityForResult(new Intent(RankerRegisterOptionsActivity.this, RankerLocationListActivity.class), REGISTER_OPTIONS_LOCATION_REQUEST);
			}
    });
	}

	private void initGenderSpinner() {
		// Select gender from spinner
		Spinner spinner = (Spinner) findViewById(R.id.Spinner_gender);
		// Spinner items are localized strings; doInBackground maps the saved text to a server
		// value by comparing it with R.string.male.
		ArrayAdapter<?> adapter = ArrayAdapter.createFromResource(this, R.array.genders, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
	}

	private void initDOBDatePicker() {
		((TextView)this.findViewById(R.id.TextView_DOB_info)).setText(R.string.settings_dob_not_set);		
		Button pickDate = (Button) findViewById(R.id.Button_DOB);
		pickDate.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showDialog(DOB_DATE_DIALOG_ID);
			}
		});
	}

	private void initDistanceUnitsSpinner() {
		// Select distance units from spinner
		Spinner spinner = (Spinner) findViewById(R.id.Spinner_distance_units);
		// The saved text is later compared with R.string.miles to pick "miles" or "kms".
		ArrayAdapter<?> adapter = ArrayAdapter.createFromResource(this, R.array.distance_units, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
	}

	private void updatePreferences() {
		// Set the app settings
		EditText usernameText = (EditText)findViewById(R.id.EditText_username);
		String strUsername =  usernameText.getText().toString();
		// An empty field falls back to the stored Twitter username, so "Username" is not blank
		// when one is stored.
		if (strUsername.equals("")) {
			strUsername = mAppSettings.getString("TwitterUsername", "");		
		}

		CheckBox hideTwitterAvatarCheckBox = (CheckBox) findViewById(R.id.CheckBox_hide_twitter_avatar);
		boolean hideTwitterAvatar = hideTwitterAvatarCheckBox.isChecked();
		
		Spinner genderSpinner = (Spinner) findViewById(R.id.Spinner_gender);
		// Stored as the displayed text; the translation to server values happens only in
		// doInBackground.
		String strGender = genderSpinner.getSelectedItem().toString();

		Spinner distanceUnitsSpinner = (Spinner) findViewById(R.id.Spinner_distance_units);
		String strDistanceUnits = distanceUnitsSpinner.getSelectedItem().toString();

		SharedPreferences.Editor edit = mAppSettings.edit();
		edit.putString("Username", strUsername);
		edit.putBoolean("TwitterHideAvatar", hideTwitterAvatar);
		edit.putString("Gender", strGender);
		edit.putLong("DateOfBirth", longDateOfBirth);
		edit.putString("DistanceUnits", strDistanceUnits);
		// Promotes the pending location keys to the keys the upload reads; with no selection these
		// become empty strings and id 0.
		edit.putString("Country", mAppSettings.getString("CountrySelection", ""));
		edit.putString("State", mAppSettings.getString("StateSelection", ""));
		edit.putString("County", mAppSettings.getString("CountySelection", ""));
		edit.putInt("CountryId", mAppSettings.getInt("CountryIdSelection", 0));
		edit.putInt("StateId", mAppSettings.getInt("StateIdSelection", 0));
		edit.putInt("CountyId", mAppSettings.getInt("CountyIdSelection", 0));
		// commit writes synchronously, so the task started next reads the new values.
		edit.commit();

		// Update server configurations
		updateServerData();
	}
	
	private void updateServerData() {
		if (!Ranker.haveNetworkConnection(activity)) {
			// Without a connection the options stay saved locally, but nothing is sent and the
			// screen does not advance.
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_connection), Toast.LENGTH_LONG).show();
		} else if ((accountUpload == null) || (accountUpload.getStatus() == AsyncTask.Status.FINISHED) ||
				accountUpload.isCancelled()) {
			// Reached only when no task exists or the last one finished or was cancelled, so a tap
			// during an upload does nothing; an AsyncTask executes only once, hence a new
			// instance.
			accountUpload = new AccountTask();
			accountUpload.execute();			
		}
	}

	/**
	 * Shows a blocking progress dialog, posts the saved options off the UI thread, stores the
	 * parsed reply, then either advances or reports an error.
	 */
	private class AccountTask extends AsyncTask<Object, String, Boolean> {
		private ProgressDialog dlgProgress;
		
		@Override
		protected void onCancelled() {
			// Called instead of onPostExecute when doInBackground cancels itself, so the dialog is
			// dismissed on both paths.
			dlgProgress.dismiss();
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.change_settings_error), Toast.LENGTH_LONG).show();
		}
		
	  @Override
	  protected void onPostExecute(Boolean result) {
			// The Boolean result is ignored; the flag the parser wrote decides, so a reply with
			// server errors keeps the user on the form.
			dlgProgress.dismiss();
  		// See if the options were set
  		Boolean optionsSet = mAppSettings.getBoolean("OptionsSet", false);
  		
  		// Go on to the main screen once the options were set
  		if (optionsSet) {
      	startActivity(new Intent(RankerRegisterOptionsActivity.this, RankerMainActivity.class));
      	finish();
  		}
	  }

		@SuppressWarnings("deprecation")
		@Override
	  protected void onPreExecute() {
			dlgProgress = new ProgressDialog(RankerRegisterOptionsActivity.this);
			dlgProgress.setMessage(getResources().getString(R.string.saving));
			dlgProgress.setIndeterminate(true);
			// Non-cancelable, so the form cannot be used again until the task ends.
			dlgProgress.setCancelable(false);
			dlgProgress.show();
	  }
	  
	  @Override
	  protected void onProgressUpdate(String... values) {
	  	// The parser publishes one string with all errors already joined, so exactly one toast
	  	// appears.
	  	if (values.length == 1) {
	  		Toast.makeText(getApplicationContext(), values[0], Toast.LENGTH_LONG).show();
	  	}
	  }

		@SuppressWarnings("unused")
		protected Boolean doInBackground(Object... params) {
			Boolean succeeded = false;
			
			// Get the app settings
			mAppSettings = getSharedPreferences("AppPrefs",Context.MODE_PRIVATE);
    	String strTwitterUsername = mAppSettings.getString("TwitterUsername", "");
    	String strAuthToken = mAppSettings.getString("AuthToken", "");
    	String strUsername = mAppSettings.getString("Username", "");
    	// The server expects "1" or "0" for this flag.
    	String strTwitterHideAvatar = "0";
    	if (mAppSettings.getBoolean("TwitterHideAvatar", false)) {
    		strTwitterHideAvatar = "1";
    	}
    	// Sends the device's zone id, for example "Europe/London", not an offset.
    	String strTimezone = TimeZone.getDefault().getID();
    	String strCountry = mAppSettings.getString("Country", "");
    	String strState = mAppSettings.getString("State", "");
    	String strCounty = mAppSettings.getString("County", "");
    	String strCountryId = String.valueOf(mAppSettings.getInt("CountryId", 0));
    	String strStateId = String.valueOf(mAppSettings.getInt("StateId", 0));
    	String strCountyId = String.valueOf(mAppSettings.getInt("CountyId", 0));
    	String strGender = mAppSettings.getString("Gender", "");
    	// Any value other than the localized male label, including an empty one, is sent as
    	// "Female".
    	if (strGender.equals(getResources().getString(R.string.male))) {
    		strGender = "Male";
    	} else {
    		strGender = "Female";
    	}
    	String strDistanceUnits = mAppSettings.getString("DistanceUnits", "");
    	// Any value other than the localized miles label, including an empty one, is sent as
    	// "kms".
    	if (strDistanceUnits.equals(getResources().getString(R.string.miles))) {
    		strDistanceUnits = "miles";
    	} else {
    		strDistanceUnits = "kms";
    	}
    	
    	// Send the account info to the server
    	String url = "https://www.trackboard.example/app/twitter_register_options.php";
    	HttpClient httpclient = new DefaultHttpClient();
    	HttpPost httppost = new HttpPost(url);
    	List<NameValuePair> vars = new ArrayList<NameValuePair>();
    	vars.add(new BasicNameValuePair("twitter_username", strTwitterUsername));
    	vars.add(new BasicNameValuePair("username", strUsername));
    	vars.add(new BasicNameValuePair("twitter_hide_avatar", strTwitterHideAvatar));
    	vars.add(new BasicNameValuePair("auth_token", strAuthToken));
    	vars.add(new BasicNameValuePair("country", strCountry));
    	vars.add(new BasicNameValuePair("state", strState));
    	vars.add(new BasicNameValuePair("county", strCounty));
    	vars.add(new BasicNameValuePair("country_id", strCountryId));
    	vars.add(new BasicNameValuePair("state_id", strStateId));
    	vars.add(new BasicNameValuePair("county_id", strCountyId));
    	vars.add(new BasicNameValuePair("timezone", strTimezone));
    	vars.add(new BasicNameValuePair("gender", strGender));
    	// Sent in seconds: 631152000000 ms becomes "631152000", and an unset date becomes "0".
    	vars.add(new BasicNameValuePair("date_of_birth", String.valueOf(longDateOfBirth/1000)));
    	vars.add(new BasicNameValuePair("distance_units", strDistanceUnits));
    	try {
    		httppost.setEntity(new UrlEncodedFormEntity(vars, "utf-8"));
    		ResponseHandler<String> responseHandler = new BasicResponseHandler();
    		// BasicResponseHandler throws for status codes of 300 and above, which the catch turns
    		// into a cancel.
    		String strResponse = httpclient.execute(httppost, responseHandler);
    		
    		// Process the XML response
		    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		    XmlPullParser xpp = factory.newPullParser();
		    xpp.setInput(new StringReader(strResponse));
		    parseXMLRegisterOptions(xpp);
		   	// Set even when the reply holds error elements; those are reported through
		   	// "OptionsSet" and a progress toast instead.
		   	succeeded = true;
    	} catch (Exception e) {
    		// Any network, HTTP or XML failure cancels, so onCancelled shows the generic error
    		// rather than onPostExecute running.
    		cancel(false);
    	} finally {
    		// Runs on success and failure alike, releasing the client's connections.
    		httpclient.getConnectionManager().shutdown();
    	}

			return succeeded;
		}

  	/**
  	 * Walks the pull events and remembers the name of the element just opened; each text event is
  	 * matched against that name to decide which preference it sets.
  	 */
  	private void parseXMLRegisterOptions(XmlPullParser xpp) throws XmlPullParserException, IOException {
  		mAppSettings = getSharedPreferences("AppPrefs",Context.MODE_PRIVATE);
  	  SharedPreferences.Editor edit = mAppSettings.edit();
  		
  		boolean optionsSet = false;
  		String tagName = "";
  		String errors = "";
  		boolean hideCountryFlag = false, hideStateFlag = false;

  		// -1 matches no branch, so the first pass only advances to the first real event.
  		int eventType = -1;
  		while (eventType != XmlPullParser.END_DOCUMENT) {
  			if (eventType == XmlPullParser.START_TAG) {
  				tagName = xpp.getName();
  			} else if (eventType == XmlPullParser.END_TAG) {
  				// Clearing the name at each end tag stops whitespace or text after a child element
  				// from being credited to that child.
  				tagName = "";
  			} else if (eventType == XmlPullParser.TEXT) {
  				if (tagName.equals("error")) {
  					if (errors.length() != 0) {
  						// Several error elements are joined with newlines, each turned into a
  						// display message by Ranker.getServerMessage.
  						errors += "\n";
  					}
  					errors += Ranker.getServerMessage(getApplicationContext(),xpp.getText());
  				}
  				// Only the exact text "true" sets a flag; a missing element leaves it false.
  				if (tagName.equals("hide-country-flag") && xpp.getText().equals("true")) {
  					hideCountryFlag = true;
  				}
  				if (tagName.equals("hide-state-flag") && xpp.getText().equals("true")) {
  					hideStateFlag = true;
  				}
  				if (tagName.equals("latitude")) {
  					edit.putString("Latitude", xpp.getText());
  				}
  				if (tagName.equals("longitude")) {
  					edit.putString("Longitude", xpp.getText());
  				}
  				// Ad-target and chat keys are written only when their element appears, so values
  				// from an earlier reply persist otherwise.
  				if (tagName.equals("ad-target-location")) {
  					if (xpp.getText().equals("true")) {
  						edit.putBoolean("AdTargetLocation", true);
  					} else {
  						edit.putBoolean("AdTargetLocation", false);
  					}
  				}
  				if (tagName.equals("ad-target-birthday")) {
  					if (xpp.getText().equals("true")) {
  						edit.putBoolean("AdTargetBirthday", true);
  					} else {
  						edit.putBoolean("AdTargetBirthday", false);
  					}
  				}
  				if (tagName.equals("ad-target-gender")) {
  					if (xpp.getText().equals("true")) {
  						edit.putBoolean("AdTargetGender", true);
  					} else {
  						edit.putBoolean("AdTargetGender", false);
  					}
  				}
          // Chat flags use "1" for enabled, unlike the "true" used by the ad-target and flag
          // elements.
          if (tagName.equals("world-chat-enabled")) {
              if (xpp.getText().equals("1")) {
                  edit.putBoolean("WorldChatEnabled", true);
              } else {
                  edit.putBoolean("WorldChatEnabled", false);
              }
          }
          if (tagName.equals("country-chat-enabled")) {
              if (xpp.getText().equals("1")) {
                  edit.putBoolean("CountryChatEnabled", true);
              } else {
                  edit.putBoolean("CountryChatEnabled", false);
              }
          }
          if (tagName.equals("state-chat-enabled")) {
              if (xpp.getText().equals("1")) {
                  edit.putBoolean("StateChatEnabled", true);
              } else {
                  edit.putBoolean("StateChatEnabled", false);
              }
          }
          if (tagName.equals("county-chat-enabled")) {
              if (xpp.getText().equals("1")) {
                  edit.putBoolean("CountyChatEnabled", true);
              } else {
                  edit.putBoolean("CountyChatEnabled", false);
              }
          }
  			} 	
				eventType = xpp.next();
			}
  		
  		// Options count as set only when the reply contained no error text.
  		if (errors.length() == 0) {
  			optionsSet = true;
  		} else {
  			publishProgress(errors);
  		}
  		
  		// Set whether to hide flags
  		if (hideCountryFlag) {
				// Both flag keys are always written, so a reply without the element clears an
				// earlier hidden state.
				edit.putBoolean("CountryFlagHidden", true);
  		} else {
				edit.putBoolean("CountryFlagHidden", false);
  		}
  		if (hideStateFlag) {
				edit.putBoolean("StateFlagHidden", true);
  		} else {
				edit.putBoolean("StateFlagHidden", false);
  		}

			// Read back in onPostExecute
  		edit.putBoolean("OptionsSet", optionsSet);
  		// Committed synchronously before doInBackground returns, so onPostExecute on the UI thread
  		// sees the new "OptionsSet" value.
  		edit.commit();
   	}
	}
}
