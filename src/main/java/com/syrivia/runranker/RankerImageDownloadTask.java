/*
 * Downloads a queue of images one at a time off the UI thread, scales each into its target views,
 * and then starts a fresh task for the rest of the queue. onPreExecute takes the head of the
 * shared list and records in the preferences whether a download is under way. doInBackground
 * fetches and decodes that image and gives each output its bitmap. onPostExecute, back on the UI
 * thread, pushes those bitmaps into their ImageViews and starts the next task with the same list.
 * The chain stops when a task finds the list empty and writes DownloadingImage as false.
 */
package com.syrivia.runranker;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RankerImageDownloadTask extends AsyncTask<Object, String, Boolean> {
	private List<RankerImage> images = new ArrayList<RankerImage>();
	private RankerImage image;
	private Activity activity;
	private SharedPreferences prefs;
	
	public RankerImageDownloadTask(Activity activity, SharedPreferences prefs, List<RankerImage> images) {
		this.activity = activity;
		this.prefs = prefs;
		this.images = images;
	}
	
	@Override 
	protected void onCancelled() {
		activity.setProgressBarIndeterminateVisibility(false);
    }
	
	@Override 
	protected void onPreExecute() {
		activity.setProgressBarIndeterminateVisibility(true);
		SharedPreferences.Editor edit = prefs.edit();
		if(!images.isEmpty()) {
			// Removing the head advances the queue: the next task gets this same list object, so
			// it sees one item fewer.
			image = images.remove(0);
			edit.putBoolean("DownloadingImage", true);
		} else {
			edit.putBoolean("DownloadingImage", false);
		}
		edit.commit();
	}
	
	@Override 
	protected void onPostExecute(Boolean result) {
		// Off before the next task's pre-execute turns it on again for its download
		activity.setProgressBarIndeterminateVisibility(false);
		if(image != null) {
			for(int i=0; i < image.getOutputImages().size(); i++) {
				RankerOutputImage outputImage = image.getOutputImages().get(i);
				// Outputs with no view, or whose bitmap was never set in the background step, are
				// skipped.
				if(outputImage.getImage() != null && outputImage.getResizedBitmap() != null) {
					outputImage.getImage().setImageBitmap(outputImage.getResizedBitmap());
				}
			}
			
			// Continue with the next queued image
			RankerImageDownloadTask downloadTask = new RankerImageDownloadTask(activity, prefs, images);
			downloadTask.execute();
		}
	}

	@Override
	protected Boolean doInBackground(Object... params) {
		Boolean result = false;
		if(image != null) {
			ImageManager imageManager = new ImageManager(activity);
			String fileName = "ranker_image.png";
			// An empty file name falls back to a shared default name and marks the download as
			// temporary.
			if(!image.getFileName().equals("")) {
				fileName = image.getFileName();
			}
			File imageFile = imageManager.downloadFromUrl(image.getUrl(), fileName);

			if(image.getOutputImages().size() != 0) {		
				Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
				
				for(int i=0; i < image.getOutputImages().size(); i++) {
					RankerOutputImage outputImage = image.getOutputImages().get(i);
					
					// A zero width or height keeps the decoded size: an output of 64x0 gets the
					// unscaled bitmap, and all such outputs share that one Bitmap object.
					if(outputImage.getWidth() != 0 && outputImage.getHeight() != 0) {
						Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, outputImage.getWidth(), outputImage.getHeight(), true);
						outputImage.setResizedBitmap(resizedBitmap);
					} else {
						outputImage.setResizedBitmap(bitmap);
					}
				}
			}
			
			// Without a file name the download is only temporary
			if(image.getFileName().equals("")) {
				imageFile.delete();
			}
		}
		return result;
	}
}
