/*
 * Turns plain text into spans so that each hashtag, mention or web address becomes tappable. Every
 * match gets its own click span, and a tap sends that span's matched text to the listener set
 * through setOnTextLinkClickListener.
 */
package status.save.whatsapp;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.View;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A TextView whose #hashtags, @mentions and web links are tappable links.
 */
public class LinkTextView extends TextView {

	/**
	 * The "#" or "@" branch needs at least one word character after the sign, so a lone "#"
	 * matches nothing. "#a_1" matches as a single link because the underscore counts as a word
	 * character.
	 */
	private static final Pattern LINK = Pattern.compile("[#@]\\w+|" + Patterns.WEB_URL.pattern());

	OnTextLinkClickListener listener;

	public LinkTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setLinkText(String text) {
		SpannableString spannable = new SpannableString(text);
		Matcher matcher = LINK.matcher(spannable);
		while (matcher.find()) {
			final String link = matcher.group();
			spannable.setSpan(new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					// The listener is read when the link is tapped, not when setLinkText runs, so
					// a listener set later still gets taps. With no listener set, a tap does
					// nothing.
					if (listener != null)
						listener.onTextLinkClick(widget, link);
				}
			}, matcher.start(), matcher.end(), 0);
		}
		setText(spannable);
	}

	public void setOnTextLinkClickListener(OnTextLinkClickListener listener) {
		this.listener = listener;
	}
}
