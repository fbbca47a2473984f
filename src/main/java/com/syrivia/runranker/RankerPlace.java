/*
 * Describes one selectable place by id, level type, display name and chat setting, and finds a
 * flag drawable id by a name built from the type and the id.
 */
package com.syrivia.runranker;

import java.lang.reflect.Field;

public class RankerPlace {
	static final int WORLD_TYPE = 0;
	static final int COUNTRY_TYPE = 1;
	static final int STATE_TYPE = 2;
	static final int COUNTY_TYPE = 3;
	static final int FRIENDS_TYPE = 4;
	public int id;
	public int type;
	public String name;
	public int flag = 0;
	public boolean chatEnabled = false;

	public RankerPlace(int id, int type, String name, boolean chatEnabled) {
		this.id = id;
		this.type = type;
		this.name = name;
		this.chatEnabled = chatEnabled;
		
		String strFlagResource = "";
		
		switch(type) {
		case WORLD_TYPE:
			strFlagResource = "world";
			break;
		case COUNTRY_TYPE:
			strFlagResource = "country_" + this.id;
			break;
		case STATE_TYPE:
			strFlagResource = "state_" + this.id;
			break;
		case COUNTY_TYPE:
			strFlagResource = "county_" + this.id;
			break;
		case FRIENDS_TYPE:
			strFlagResource = "friends";
			break;
		}
		
		// Look up the flag drawable by its resource name
		if(!strFlagResource.equals("")) {
			try {
				Field idField = R.drawable.class.getField(strFlagResource);
				flag = idField.getInt(null);
			} catch(Exception e) {
				flag = 0;
			}
		}
	}
}
