package status.save.whatsapp;

import android.view.View;

/**
 * Receives the text of the link that was tapped in a LinkTextView.
 */
public interface OnTextLinkClickListener {
	public void onTextLinkClick(View textView, String clickedString);
}
