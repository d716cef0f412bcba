/*
 * Resizes the text of a dialog message TextView from glyph metrics the caller measured;
 * PrintResultTask posts it to the view once the print error dialog is shown.
 */
package in.valrara.ticketprinter;

import android.util.TypedValue;
import android.widget.TextView;

import app.database.RouteData;

class FitTextRunnable implements Runnable {
    final PrintResultTask resultTask;
    final TextView textView;
    final float charHeight;
    final float charWidth;

    FitTextRunnable(PrintResultTask resultTask, TextView textView, final float charHeight, final float charWidth) {
        this.resultTask = resultTask;
        this.textView = textView;
        this.charHeight = charHeight;
        this.charWidth = charWidth;
    }

    @Override
    public void run() {
        // Width inside padding and compound drawables; e.g. 510 px with printWidth 32 is 15 px per
        // column, and a 12 by 6 glyph ratio of 2 floors to a 30 px text size.
        final int w = textView.getWidth() - textView.getTotalPaddingLeft() - textView.getTotalPaddingRight();
        // Scale the text so that a full print line (plus margin) fits the view width
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) Math.floor(w / (RouteData.printWidth + 2.0f) * charHeight / charWidth));
    }
}
