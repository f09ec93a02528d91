/*
 * Callback that receives lists of MediaFile items and a separate completion notice.
 */
package com.dorraro.callback;

import com.model.MediaFile;

import java.util.ArrayList;

public interface MediaListCallback {	
	public void onItemsLoaded(ArrayList<MediaFile> files);
	public void onComplete();
}
