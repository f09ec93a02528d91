/*
 * Copies video files, given as paths, into a StatusVideos folder under the public Movies directory
 * on a background thread, with the same progress dialog, count label and per-file percentage as
 * the image task. Unlike that task, a failed copy does not stop the loop: copyFile records the
 * error, shows a toast and dismisses the dialog. Both copyAll's result and the message
 * handleResult passes to the callback come from errorMessage.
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

public class VideoSaveTask extends AsyncTask<Void, Integer, Boolean> {

	Activity activity;
	ArrayList<String> files;	
	ProgressDialog progressDialog;
	int total;
	ProgressBar progressBar;
	ResultCallback callback;	
	TextView countText,progressText;
	/**
	 * Starts at 1, so after the first of three copies the label reads 2/3.
	 */
	int done = 1;
	int lastProgress=-1;
	/**
	 * Overwritten by copyFile on each failure, so with two failed files onFailure receives the
	 * second one's text.
	 */
	String errorMessage;

	public VideoSaveTask(Activity activity,ArrayList<String> files,ResultCallback callback) {
		this.files = files;
		this.activity = activity;
		this.callback = callback;
	}


	/**
	 * Errors are kept in errorMessage and not rethrown, so the loop in copyAll continues to the
	 * next file after a failure.
	 */
	private void copyFile(File src,File dst){
		try(InputStream inputStream = new FileInputStream(src);
			OutputStream outputStream = new FileOutputStream(dst)){
			byte[] buffer = new byte[1024];
			int read=0;
			long total = 0;                    
			// Reset on the UI thread, after the previous file's queued updates.
			activity.runOnUiThread(new Runnable() {
				public void run() {
					lastProgress = -1;
				}
			});
			// The byte count from available() serves as the 100% mark; percentages are published
			// only when it is above 0.
			int sizeTotal = inputStream.available();
			publishProgress(0);
			while ((read = inputStream.read(buffer)) != -1) {					
				total += read;
				if (sizeTotal > 0) {
					// Long arithmetic before the cast: 1536 of 2048 bytes read gives 75.
					publishProgress( (int) (total * 100 / sizeTotal));
				}
				outputStream.write(buffer, 0, read);
			}
			outputStream.flush();
			outputStream.close();
			inputStream.close();
			// Reached only when the copy completed without an IOException.
			FileOpener.open(activity, dst, "video/*");

		}catch(IOException ex){
			errorMessage = ex.toString();
			activity.runOnUiThread(new Runnable() {										
				public void run() {
					FileOpener.showToast(activity, "Error.. ");										
				}
			});
			try{
				if(progressDialog!=null&&progressDialog.isShowing()){
					progressDialog.dismiss();
				}
			}catch (Exception e) {
			}
			ex.printStackTrace();
		}
	}


	protected Boolean copyAll(Void... vals) {
		String destinationDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)+"/StatusVideos";
		// Creates the folder and any missing parents once before the loop; a same-named file
		// already there is overwritten.
		if(!(new File(destinationDirectory)).exists())
			(new File(destinationDirectory)).mkdirs();

		for(String path:files){			
			File src = new File(path);
			String name = src.getName();
			File dst = new File(destinationDirectory+"/"+name);
			copyFile(src,dst);
			// Counted for failed copies too, since copyFile does not report failure to this loop.
			done++;
			activity.runOnUiThread(new Runnable() {
				public void run() {
					countText.setText(done+"/"+total);
				}

			});
		}			
		// False when any copy failed, after the later files were still copied.
		return errorMessage == null;
	}

	protected void handleResult(Boolean result) {			
		try{
			if(progressDialog!=null&&progressDialog.isShowing()){
				progressDialog.dismiss();
			}
			// The callback runs inside the try, so an exception thrown by it is swallowed here.
			if(result)
				callback.onSuccess();
			else
				callback.onFailure(errorMessage);
		}catch (Exception e) {
		}
		super.onPostExecute(result);
	}

	protected void updateProgress(Integer... progress) {
		int pro = progress[0];	   
		// Only a rise over lastProgress is drawn: after 75, a repeated 75 is skipped.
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
		// Runs on the UI thread before doInBackground, so the dialog's view fields exist before
		// any progress or count update uses them.
		progressDialog = new ProgressDialog(activity,android.R.style.Theme_Translucent_NoTitleBar);
		View v = activity.getLayoutInflater().inflate(R.layout.progress_dialog,null);
		progressDialog.show();
		progressDialog.setContentView(v);
		// Not cancelable, so only copyFile's error path or handleResult closes it.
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
