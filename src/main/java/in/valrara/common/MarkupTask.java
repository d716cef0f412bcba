/*
 * Worker-thread scan of a text snapshot that finds the start offset of a one-based error line and
 * each comment running from a single quote to the end of its line. Each comment becomes a
 * ColorSpanTask and the cursor position a CursorTask, all posted in order to one handler, so spans
 * are applied before the text is set back.
 */
package in.valrara.common;

import android.os.Handler;
import android.text.Spannable;

class MarkupTask implements Runnable {
	final LinedEditText editText;
	final Spannable spannable;
	final int errorLine, selectionStart;
	final Handler handler;

	MarkupTask(LinedEditText editText, Spannable spannable, int errorLine,
			Handler handler, int selectionStart) {
		this.editText = editText;
		this.spannable = spannable;
		this.errorLine = errorLine;
		this.handler = handler;
		this.selectionStart = selectionStart;
	}

	@Override
	public void run() {
		// Line 1 starts at 0, and each newline starts the next line.
		int lineNumber = 1;
		// errOffset stays -1 when errorLine is below 1 or beyond the line count; for "a\nb" with
		// errorLine 2, the newline at index 1 gives errOffset 2.
		int errOffset = errorLine == 1 ? 0 : -1, commentBegin = -1;
		for (int i = 0; i < spannable.length(); i++) {
			if (spannable.charAt(i) == '\n') {
				lineNumber++;
				if (lineNumber == errorLine) {
					errOffset = i + 1;
				}
			}
            // a quote starts a comment that runs to the end of the line
            if (commentBegin < 0 && spannable.charAt(i) == '\'') {
				commentBegin = i;
			}
            // A comment on the last line closes at the final character, so text without a trailing
            // newline still gets its span; the passed end includes the newline when there is one.
            if (commentBegin >= 0 && (spannable.charAt(i) == '\n'
                    || i == spannable.length() - 1)) {
				ColorSpanTask colorSpanTask = new ColorSpanTask(this, commentBegin, i);
                handler.post(colorSpanTask);

				commentBegin = -1;
			}
		}

		CursorTask cursorTask = new CursorTask(this, errOffset);
        handler.post(cursorTask);
	}
}
