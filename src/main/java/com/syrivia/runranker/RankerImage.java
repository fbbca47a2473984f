package com.syrivia.runranker;

import java.util.ArrayList;
import java.util.List;

/**
 * One image to download and the views it is shown in. A file name of "" means the download is
 * temporary and its file is deleted once decoded.
 */
public class RankerImage {
	private String url;
	private String fileName;
	private List<RankerOutputImage> outputImages = new ArrayList<RankerOutputImage>();

	public RankerImage(String url, String fileName) {
		this.url = url;
		this.fileName = fileName;
	}

	public String getUrl() {
		return url;
	}

	public String getFileName() {
		return fileName;
	}

	public List<RankerOutputImage> getOutputImages() {
		return outputImages;
	}
}
