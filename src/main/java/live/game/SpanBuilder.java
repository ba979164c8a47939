/*
 * Builds styled text. append records where the newly added text starts and ends, and setSpan
 * applies a span to that latest range only, with exclusive bounds.
 */
package live.game;

import android.text.SpannableStringBuilder;
import android.text.Spanned;

public class SpanBuilder {
	private int start;
	private int end;
	private int flags = Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;
	private SpannableStringBuilder builder;

	public SpanBuilder() {
		builder = new SpannableStringBuilder();
	}

	public SpanBuilder append(CharSequence text) {
		start = builder.length();
		builder.append(text);
		end = builder.length();
		return this;
	}

	public SpanBuilder setSpan(Object what) {
		builder.setSpan(what, start, end, flags);
		return this;
	}

	public SpannableStringBuilder getSpannable() {
		return builder;
	}
}
