/*
 * Multi-line edit text that draws a rule under each line ending in a newline. It marks comments
 * and an error line by handing a snapshot of its text to a MarkupTask on a worker thread. The task
 * posts its span and cursor Runnables back through a Handler created here, so markErrorLine must
 * run on a thread with a Looper, normally the UI thread.
 */
package in.valrara.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.text.Layout;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.util.Log;

import androidx.appcompat.widget.AppCompatEditText;

public class LinedEditText extends AppCompatEditText {
    private final Rect bounds = new Rect();
    private final Paint paint = new Paint();
    private final Context context;

    public LinedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        paint.setStyle(Paint.Style.STROKE);
        //noinspection ResourceAsColor
        paint.setColor(0x80808080);
        this.context = context;
    }

    /**
     * This static accessor lets the package's task classes reach the context saved in the
     * constructor.
     */
    static Context getContext(LinedEditText editText) {
        return editText.context;
    }

    public void markErrorLine(int errorLine) {
        Log.d("markupComments()", "errorLine = " + errorLine);
        int selectionStart = getSelectionStart();
        // The worker edits this copy of the text instead of the live Editable, and CursorTask
        // later sets the copy back.
        SpannableString spannable = new SpannableString(getText());
        Handler handler = new Handler();
        Thread thread = new Thread(new MarkupTask(this, spannable, errorLine,
                handler, selectionStart));
        thread.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Layout layout = getLayout();
        if (layout != null) {
            CharSequence text = layout.getText();
            int totalLines = getLineCount();
            Rect r = bounds;
            int offset = 0;
            for (int i = 0; i < totalLines; i++) {
                int next = layout.getLineEnd(i);

                getLineBounds(i, r);
                // Soft-wrapped lines don't end in a newline, so only logical line ends get a rule;
                // a last line with no trailing newline gets none.
                if (text.subSequence(offset, next).toString().endsWith("\n")) {
                    canvas.drawLine(r.left, r.bottom, r.right, r.bottom, paint);
                }
                offset = next;
            }
        }
        // The rules are drawn before super.onDraw, so the text paints on top of them.
        super.onDraw(canvas);
    }
}
