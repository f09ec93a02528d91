/*
 * Copies image files, given as paths, into a StatusPictures folder under the public Pictures
 * directory on a background thread, while a progress dialog shows a file count and a per-file
 * percentage. onPreExecute sets up the dialog views before copyAll runs, copyFile publishes
 * percentages that updateProgress draws, and handleResult closes the dialog and calls the
 * ResultCallback. The first failed copy stops the batch.
 */
package com.dorraro.media;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorraro.callback.ResultCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import status.save.whatsapp.R;

public class ImageSaveTask extends AsyncTask<Void, Integer, Boolean> {

	Activity activity;
	ArrayList<String> files;
	ProgressDialog progressDialog;
	int total;
	ProgressBar progressBar;
	ResultCallback callback;
	TextView countText,progressText;
	/**
	 * Starts at 1, so the label shows the position of the file being copied: after the first of
	 * three copies it reads 2/3.
	 */
	int done = 1;
	/**
	 * Highest percentage drawn for the current file; -1 lets the first publishProgress(0) pass the
	 * check in updateProgress.
	 */
	int lastProgress=-1;
	String errorMessage;


	public ImageSaveTask(Activity activity,ArrayList<String> files,ResultCallback callback) {
		this.activity = activity;
		this.callback = callback;
		this.files = files;
	}
	
	private void copyFile(File src,File dst) throws IOException{
		try(InputStream inputStream = new FileInputStream(src);
			OutputStream outputStream = new FileOutputStream(dst)){
			byte[] buffer = new byte[1024];
			int read=0;
			long total = 0;                    
			// Reset per file so the bar can restart from 0 for each copy; on the UI thread, after the
			// previous file's queued updates.
			activity.runOnUiThread(new Runnable() {
				public void run() {
					lastProgress = -1;
				}
			});
			int sizeTotal = inputStream.available();
			publishProgress(0);
			while ((read = inputStream.read(buffer)) != -1) {					
				total += read;
				if (sizeTotal > 0) {
					// Computed in long before the cast, so large files don't overflow: 512 of 2048
					// bytes read gives 25.
					publishProgress((int) (total * 100 / sizeTotal));
				}
				outputStream.write(buffer, 0, read);
			}
			outputStream.flush();
			outputStream.close();
			inputStream.close();
		}
		// Reached only when the copy finished, since an IOException propagates out first.
		FileOpener.open(activity, dst, "image/*");
	}

	protected Boolean copyAll(Void... vals) {
		String destinationDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)+"/StatusPictures";

		// Creates the folder and any missing parents before the first copy; a same-named file
		// already there is overwritten by FileOutputStream.
		if(!(new File(destinationDirectory)).exists())
			(new File(destinationDirectory)).mkdirs();

		for(String path:files){
			File dst=null;
			File src = new File(path);			
			String name = src.getName();
			dst = new File(destinationDirectory+"/"+name);

			try {
				copyFile(src,dst);
				done++;
				activity.runOnUiThread(new Runnable() {
					public void run() {
						countText.setText(done+"/"+total);
					}
				});
			}catch (IOException e) {
				try {
					activity.runOnUiThread(new Runnable() {										
						public void run() {
							FileOpener.showToast(activity, "Error.. ");										
						}
					});
					if(progressDialog!=null&&progressDialog.isShowing())
						progressDialog.dismiss();
				}catch (Exception ignore){	}
				e.printStackTrace();
				// Returning false ends the loop, so files after the failing one are not copied.
				return false;
			}
		}
		return true;		
	}




	protected void handleResult(Boolean result) {
		try{
			if(progressDialog!=null&&progressDialog.isShowing()){
				progressDialog.dismiss();
			}
		}catch (Exception e) {
		}

		// Runs on the UI thread after doInBackground; the callback is outside the try, so an
		// exception from it propagates.
		if(result)
			callback.onSuccess();
		else
			callback.onFailure(errorMessage);
		super.onPostExecute(result);
	}

	protected void updateProgress(Integer... progress) {	
		int pro = progress[0];	   
		// Only increasing values are drawn, so a repeated or lower percentage for the same file is
		// skipped.
		if(pro-lastProgress>0){
			progressBar.setProgress(progress[0]);
			progressText.setText(progress[0]+"%");
			lastProgress = progress[0];
		}
		super.onProgressUpdate(progress);
	}	

	// Wrapper methods

	@Override
	protected Boolean doInBackground(Void... vals) {
		return copyAll(vals);
	}


	@Override
	protected void onPostExecute(Boolean result) {
		handleResult(result);
	}

	@Override
	protected void onPreExecute() {
		// Runs on the UI thread before doInBackground, so the view fields are set before any
		// update touches them.
		progressDialog = new ProgressDialog(activity,android.R.style.Theme_Translucent_NoTitleBar);
		View v = activity.getLayoutInflater().inflate(R.layout.progress_dialog,null);
		progressDialog.show();
		progressDialog.setContentView(v);
		progressDialog.setCancelable(false);
		progressBar = v.findViewById(R.id.progressBar1);
		countText = v.findViewById(R.id.tvCount);
		progressText = v.findViewById(R.id.tvProgress);
		total = files.size();
		countText.setText(1+"/"+total);
		super.onPreExecute();
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {		
		updateProgress(progress);
	}

	//End of wrapper methods


}
