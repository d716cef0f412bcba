/*
 * Runs on the UI thread once PrintWaiter finishes. It shows the prepared error dialog only when
 * the print failed and RouteData.printIgnoreError is off, and otherwise does nothing. The message
 * is the localized error label, a space, then the printer's errorMessage.
 */
package app.database;

import android.app.AlertDialog;
import android.view.Window;
import android.view.WindowManager;

import in.valrara.ticketprinter.R;

class PrintErrorShower implements Runnable {
    final PrintWaiter waiter;

    PrintErrorShower(PrintWaiter waiter) {
        this.waiter = waiter;
    }

    @Override
    public void run() {
        if (waiter.listener.printer.printFailed && !RouteData.printIgnoreError) {
            waiter.builder.setMessage(waiter.listener.context.getString(R.string.main_error) + waiter.listener.context.getString(R.string.main_space) +  waiter.listener.printer.errorMessage);
            AlertDialog dialog = waiter.builder.show();
            Window window = dialog.getWindow();
            // Widens the shown dialog to the full window width so that long error text is not
            // squeezed.
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            // The printer's own error beep, which plays only when beeping is enabled.
            BluetoothPrinter.beepOnError(waiter.listener.printer);
        }
    }
}
