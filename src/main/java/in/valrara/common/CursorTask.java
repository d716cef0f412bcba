/*
 * Runnable posted after every color span that writes the marked-up spannable back into the editor
 * and places the cursor.
 */
package in.valrara.common;

import android.util.Log;

class CursorTask implements Runnable {
	final MarkupTask markupTask;
	final int offset;

	CursorTask(MarkupTask markupTask, int offset) {
		this.markupTask = markupTask;
		this.offset = offset;
	}

	@Override
	public void run() {
		markupTask.editText.setText(markupTask.spannable);

		Log.d("markupComments()", "errOffset = " + offset);
		// A negative offset means the error line was not found, so the cursor goes back to its
		// position before marking.
		markupTask.editText.setSelection(
				offset >= 0 ? offset : markupTask.selectionStart);
	}
}
