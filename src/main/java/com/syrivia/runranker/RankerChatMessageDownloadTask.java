package com.syrivia.runranker;

import android.app.Activity;
import android.content.SharedPreferences;

/**
 * Reads one page of the selected area's chat messages without sending one. The rows, navigation
 * and avatar downloads are those of RankerChatMessageUploadTask.
 */
public class RankerChatMessageDownloadTask extends RankerChatMessageUploadTask
{	public RankerChatMessageDownloadTask(Activity activity, SharedPreferences prefs, long offset, int limit)
	{	super(activity, prefs, null, offset, limit);
	}
}
