/*
 * Callback that reports whether an operation succeeded, or failed with a message.
 */
package com.dorraro.callback;

public interface ResultCallback {	
	public void onSuccess();
	public void onFailure(String message);
}
