package com.syrivia.runranker;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Downloads images into the app's files folder.
 */
public class ImageManager {
	private Context context;

	public ImageManager(Context context) {
		this.context = context;
	}

	/**
	 * Writes the body fetched from url into fileName and returns that file. After a failed
	 * download the file holds whatever was written, possibly nothing.
	 */
	public File downloadFromUrl(String url, String fileName) {
		File file = new File(context.getFilesDir(), fileName);
		HttpClient httpclient = new DefaultHttpClient();
		try {
			HttpResponse response = httpclient.execute(new HttpGet(url));
			try (FileOutputStream out = new FileOutputStream(file)) {
				response.getEntity().writeTo(out);
			}
		} catch (IOException e) {
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		return file;
	}
}
