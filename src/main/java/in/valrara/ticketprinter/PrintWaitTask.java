/*
 * Carries one ticket request to a worker thread, where it waits in 250 ms steps until the printer
 * stops printing, reports a failure or the thread is interrupted. If it stops while still printing
 * or failed, non-USB printer state is reset and a timeout message fills in any missing error.
 * After one more pause it passes itself to PrintResultTask on the UI thread, which reads these
 * fields to issue the ticket or show the error.
 */
package in.valrara.ticketprinter;

import android.app.AlertDialog;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;

import app.database.RouteData;

import java.util.Date;

class PrintWaitTask implements Runnable {
    final AlertDialog.Builder dialogBuilder;
    /**
     * Ticket text that the failure dialog shows between dashed rules.
     */
    final String details;
    /**
     * Source of the timestamp for the issued ticket and, if unset, for the selected payment.
     */
    final Date date;
    final int fromIndex;
    final int toIndex;
    final int adults;
    final int children;
    final boolean luggage;
    final int passIndex;
    /**
     * Compared exactly against the selected payment's amount to detect a mismatch.
     */
    final double fare;
    final TextView messageView;
    /**
     * Both buttons are re-enabled by PrintResultTask on the UI thread once waiting ends, subject
     * to its conditions.
     */
    final Button printButton;
    final Button cancelButton;

    final MainActivity activity;

    PrintWaitTask(final MainActivity activity, final AlertDialog.Builder dialogBuilder, final String details, final Date date, final int fromIndex, final int toIndex, final int adults, final int children, final boolean luggage, final int passIndex, final double fare, final TextView messageView, final Button printButton, final Button cancelButton) {
        this.activity = activity;
        this.dialogBuilder = dialogBuilder;
        this.details = details;
        this.date = date;
        this.fromIndex = fromIndex;
        this.toIndex = toIndex;
        this.adults = adults;
        this.children = children;
        this.luggage = luggage;
        this.passIndex = passIndex;
        this.fare = fare;
        this.messageView = messageView;
        this.printButton = printButton;
        this.cancelButton = cancelButton;
    }

    @Override
    public void run() {
        // Wait until the printer finishes or reports a failure
        while (true) {
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
                e.printStackTrace();
                // The catch cleared the flag; set it again for the check below
                Thread.currentThread().interrupt();
            }
            // Reading the flag clears it, so the sleeps after the loop are not cut short by the
            // same interrupt.
            if (Thread.interrupted()) {
                break;
            }
            if (!MainActivity.getPrinter(activity).printing || MainActivity.getPrinter(activity).printFailed) {
                break;
            }
        }
        // True here after a failure or an interrupt during printing; the printer's own error
        // message is kept, and only a missing one becomes the timeout text.
        if (MainActivity.getPrinter(activity).printing || MainActivity.getPrinter(activity).printFailed) {
            Log.wtf("onPrintClick", "ERROR");

            try {
                Thread.sleep(250);

                if (!RouteData.usbPrinter) {
                    MainActivity.getPrinter(activity).resetState();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (!MainActivity.getPrinter(activity).printFailed) {
                MainActivity.getPrinter(activity).printFailed = true;
                MainActivity.getPrinter(activity).errorMessage = activity.getString(R.string.print_timeout);
            }
        }

        try {
            Thread.sleep(250);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        activity.runOnUiThread(new PrintResultTask(this));
    }
}
