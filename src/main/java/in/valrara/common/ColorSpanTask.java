/*
 * Runnable posted to the UI handler that colors one range of a MarkupTask's spannable gray,
 * resolving the color through the editor's stored context.
 */
package in.valrara.common;

import android.text.Spannable;
import android.text.style.ForegroundColorSpan;

import androidx.core.content.ContextCompat;

import in.valrara.ticketprinter.R;

class ColorSpanTask implements Runnable {
	final MarkupTask markupTask;
	final int start, end;

	ColorSpanTask(MarkupTask markupTask, int start,
			int end) {
		this.markupTask = markupTask;
		this.start = start;
		this.end = end;
	}

	@Override
	public void run() {
		// The end index arrives inclusive, and the span end is exclusive; for start 4 and end 9
		// the span is set to 4..10 and covers characters 4 through 9.
		markupTask.spannable.setSpan(new ForegroundColorSpan(
                        ContextCompat.getColor(LinedEditText.getContext(markupTask.editText), R.color.gray)),
                start,
                end + 1,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	}
}
