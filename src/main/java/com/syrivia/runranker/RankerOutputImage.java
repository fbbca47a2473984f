/*
 * Pairs a target ImageView with the size its bitmap should be scaled to, where 0 means unscaled,
 * and holds the scaled bitmap from the background decode until the UI update.
 */
package com.syrivia.runranker;

import android.graphics.Bitmap;
import android.widget.ImageView;

public class RankerOutputImage {
	private ImageView image;
	private Bitmap resizedBitmap;
	private int width;
	private int height;
	
	public RankerOutputImage(ImageView image, int width, int height) {
		this.image = image;
		this.width = width;
		this.height = height;
	}
	
	public ImageView getImage() {
		return image;
	}
	
	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
	
	public void setResizedBitmap(Bitmap resizedBitmap) {
		this.resizedBitmap = resizedBitmap;
	}
	
	public Bitmap getResizedBitmap() {
		return resizedBitmap;
	}
}
