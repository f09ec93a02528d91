/*
 * Static helpers for an Activity: one opens a local file in whatever app can view its MIME type,
 * the other shows a short toast.
 */
package com.dorraro.media;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.io.File;

/**
 * Opens saved files in a viewer and shows short messages.
 */
public class FileOpener {

	public static void open(Activity activity, File file, String type) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), type);
		activity.startActivity(intent);
	}

	public static void showToast(Activity activity, String message) {
		Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
	}
}
