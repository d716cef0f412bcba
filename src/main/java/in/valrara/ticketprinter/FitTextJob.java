/*
 * Sets a message TextView's pixel text size from glyph metrics measured by the caller;
 * PrintResultJob posts it to the view after showing the print error dialog.
 */
package in.valrara.ticketprinter;

import android.util.TypedValue;
import android.widget.TextView;

import app.database.RouteData;

class FitTextJob implements Runnable {
    final PrintResultJob resultJob;
    final TextView textView;
    final float charHeight;
    final float charWidth;

    FitTextJob(PrintResultJob resultJob, TextView textView, final float charHeight, final float charWidth) {
        this.resultJob = resultJob;
        this.textView = textView;
        this.charHeight = charHeight;
        this.charWidth = charWidth;
    }

    @Override
    public void run() {
        // Usable width leaves out padding and compound drawables; e.g. 340 px with printWidth 32
        // gives 10 px per column, and charHeight 14 over charWidth 7 doubles that to a 20 px size.
        final int w = textView.getWidth() - textView.getTotalPaddingLeft() - textView.getTotalPaddingRight();
        // Scale the text so that a full print line (plus margin) fits the view width
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) Math.floor(w / (RouteData.printWidth + 2.0f) * charHeight / charWidth));
    }
}
