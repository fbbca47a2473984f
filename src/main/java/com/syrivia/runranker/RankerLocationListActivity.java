/*
 * Walks the user through picking a country, then a state, then a county in one list view, then
 * returns the choice to the caller. Each click handler stores the picked id and name, loads the
 * next level's list, swaps in a new adapter and installs the next level's handler. The header row
 * and its heading stay in place throughout, and only the heading text changes. The final pick
 * writes all six selection keys to the preferences and returns "county, state, country" as the
 * "location" extra with RESULT_OK.
 */
package com.syrivia.runranker;

import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class RankerLocationListActivity extends ListActivity {
	private List<RankerPlace> places;
	private String countryName = "";
	private String stateName = "";
	private String countyName = "";
	private int countryId = 0;
	private int stateId = 0;
	private int countyId = 0;
	private SharedPreferences mAppSettings;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.place_list);
		
		// Clearing the old selection first means that leaving before the county step leaves no
		// stale choice in the preferences.
		mAppSettings = getSharedPreferences("AppPrefs", MODE_PRIVATE);
    	SharedPreferences.Editor edit = mAppSettings.edit();
    	edit.remove("CountrySelection");
    	edit.remove("StateSelection");
    	edit.remove("CountySelection");
    	edit.remove("CountryIdSelection");
    	edit.remove("StateIdSelection");
    	edit.remove("CountyIdSelection");
    	edit.commit();
		
		places = getCountryList();

		ListView placeListView = getListView();
		
		LayoutInflater inflater = getLayoutInflater();
		View headerView = inflater.inflate(R.layout.place_list_header_row, null);
		placeListView.addHeaderView(headerView); 
		
		TextView txtHeading = (TextView) placeListView.findViewById(R.id.TextView_heading);
		txtHeading.setText(getResources().getString(R.string.select_country));
		
		RankerPlaceArrayAdapter adapter = new RankerPlaceArrayAdapter(this, R.layout.place_list_row, places);
		
		placeListView.setAdapter(adapter);

		// Positions are shifted by one because of the header row
		placeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
	    {
        	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
        	{   
        		// The header row takes list position 0, so a header click arrives here as -1 and
        		// is ignored by the handler.
        		countryOnItemClick(position-1);
        	}
	    });
	}
	
	private void countryOnItemClick(int position) {
		if(position < 0) {
			return;
		}
		ListView placeListView = getListView();

		// The country and state picks stay in fields until the county step, which writes all three
		// levels together.
		countryId = places.get(position).id;
		countryName = places.get(position).name;
		
		placeListView.setOnItemClickListener(null);
		
		// The heading lives in the header row, which survives adapter swaps, so it is found
		// through the list view.
		TextView txtHeading = (TextView) placeListView.findViewById(R.id.TextView_heading);
		txtHeading.setText(getResources().getString(R.string.select_state));
		
		// The argument is read from the old country list before places is replaced, and later
		// clicks then index the state list.
		places = getStateList(places.get(position).id);

    	RankerPlaceArrayAdapter adapter = new RankerPlaceArrayAdapter(this, R.layout.place_list_row, places);

    	placeListView.setAdapter(adapter);

    	placeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
    	{
    		public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
    		{   
    			stateOnItemClick(position-1);
    		}
    	});
	}

	private void stateOnItemClick(int position) {
		if(position < 0) {
			return;
		}
		ListView placeListView = getListView();

		stateId = places.get(position).id;
		stateName = places.get(position).name;
		
		placeListView.setOnItemClickListener(null);
		
		TextView txtHeading = (TextView) placeListView.findViewById(R.id.TextView_heading);
		txtHeading.setText(getResources().getString(R.string.select_county));
		
		places = getCountyList(places.get(position).id);

		RankerPlaceArrayAdapter adapter = new RankerPlaceArrayAdapter(this, R.layout.place_list_row, places);

		placeListView.setAdapter(adapter);

		placeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{   
				countyOnItemClick(position-1);
			}
	    });
	}
	
	private void countyOnItemClick(int position) {
		if(position < 0) {
			return;
		}
		countyId = places.get(position).id;
		countyName = places.get(position).name;
		
		SharedPreferences.Editor edit = mAppSettings.edit();
		edit.putInt("CountryIdSelection", countryId);
		edit.putString("CountrySelection", countryName);
		edit.putInt("StateIdSelection", stateId);
		edit.putString("StateSelection", stateName);
		edit.putInt("CountyIdSelection", countyId);
		edit.putString("CountySelection", countyName);
    	edit.commit();
    	
		// Built from the just-committed values, so county A, state B and country C give "A, B, C".
		String strLocation = "";
		strLocation += mAppSettings.getString("CountySelection", "");
		strLocation += ", " + mAppSettings.getString("StateSelection", "");
		strLocation += ", " + mAppSettings.getString("CountrySelection", "");
	    
	    Intent resultIntent = new Intent();   
	    resultIntent.putExtra("location", strLocation);
	   
	    setResult(RESULT_OK, resultIntent);
	    finish();	
	}
	
	/**
	 * Starting eventType at -1 makes the first pass just call next(). Only "country" tags with a
	 * nonzero id and a non-empty name are kept. Any exception ends the walk, and the places read
	 * so far are returned.
	 */
	private List<RankerPlace> getCountryList() {
		List<RankerPlace> placeList = new ArrayList<RankerPlace>();
		int eventType = -1;
		try (XmlResourceParser countriesXml = getResources().getXml(R.xml.countries)) {
			while (eventType != XmlResourceParser.END_DOCUMENT) {
				if (eventType == XmlResourceParser.START_TAG) {
					if(countriesXml.getName().equals("country")) {
						int placeId = countriesXml.getAttributeIntValue(null, "id", 0);
						String placeName = countriesXml.getAttributeValue(null, "name");
						
						if(placeId != 0 && !placeName.equals("")) {
							RankerPlace placeData = new RankerPlace(placeId, RankerPlace.COUNTRY_TYPE, placeName, false);
							placeList.add(placeData);
						}
					}
				}
				eventType = countriesXml.next();
			}
		} catch(Exception e) { }
		return placeList; 
	}
	
	private List<RankerPlace> getStateList(int countryId) {
		List<RankerPlace> placeList = new ArrayList<RankerPlace>();
		int eventType = -1;
		int resourceId = 0;
		try {
			// State lists are stored as xml resources named by country id
			Class<?> res = R.xml.class;
		    // Reflection maps the id to a resource field, so country 5 looks up R.xml.states_5. If
		    // there is no such field, resourceId stays 0, the parser cannot be opened and the list
		    // comes back empty.
		    Field field = res.getField("states_" + countryId);
			resourceId = field.getInt(null);
		} catch(Exception e) { }
		try (XmlResourceParser statesXml = getResources().getXml(resourceId)) {
			while (eventType != XmlResourceParser.END_DOCUMENT) {
				if (eventType == XmlResourceParser.START_TAG) {
					if(statesXml.getName().equals("state")) {
						int placeId = statesXml.getAttributeIntValue(null, "id", 0);
						String placeName = statesXml.getAttributeValue(null, "name");
						
						if(placeId != 0 && !placeName.equals("")) {
							RankerPlace placeData = new RankerPlace(placeId, RankerPlace.STATE_TYPE, placeName, false);
							placeList.add(placeData);
						}
					}
				}
				eventType = statesXml.next();
			}
		} catch(Exception e) { }
		return placeList; 
	}
	
	private List<RankerPlace> getCountyList(int stateId) {
		List<RankerPlace> placeList = new ArrayList<RankerPlace>();
		int eventType = -1;
		int resourceId = 0;
		try {
			// County lists are stored as xml resources named by state id
			Class<?> res = R.xml.class;
		    // The same lookup by name as for states: state 12 reads R.xml.counties_12, and if it
		    // is missing the list is empty.
		    Field field = res.getField("counties_" + stateId);
		    resourceId = field.getInt(null);
		} catch(Exception e) { }
		try (XmlResourceParser countiesXml = getResources().getXml(resourceId)) {
			while (eventType != XmlResourceParser.END_DOCUMENT) {
				if (eventType == XmlResourceParser.START_TAG) {
					if(countiesXml.getName().equals("county")) {
						int placeId = countiesXml.getAttributeIntValue(null, "id", 0);
						String placeName = countiesXml.getAttributeValue(null, "name");
						
						if(placeId != 0 && !placeName.equals("")) {
							RankerPlace placeData = new RankerPlace(placeId, RankerPlace.COUNTY_TYPE, placeName, false);
							placeList.add(placeData);
						}
					}
				}
				eventType = countiesXml.next();
			}
		} catch(Exception e) { }
		return placeList; 
	}
}
