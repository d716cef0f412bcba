/*
 * Polls the shared printer every 250 ms on a worker thread, then hands a PrintResultJob to the UI
 * thread. The loop ends only when printing stops, a failure is flagged or the thread is
 * interrupted; if it ends while still printing or failed, non-USB printer state is reset and a
 * timeout message is recorded unless the printer already set one.
 */
package in.valrara.ticketprinter;

import android.app.AlertDialog;
import android.util.Log;

import app.database.RouteData;

class PrintWaitJob implements Runnable {
    final PrintErrorDialogListener listener;
    final AlertDialog.Builder dialogBuilder;

    PrintWaitJob(final PrintErrorDialogListener listener, final AlertDialog.Builder dialogBuilder) {
        this.listener = listener;
        this.dialogBuilder = dialogBuilder;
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
            // Thread.interrupted also clears the flag, so the later sleeps run normally; leaving
            // here with printing still true leads to the timeout handling.
            if (Thread.interrupted()) {
                break;
            }
            if (!MainActivity.getPrinter(listener.activity).printing || MainActivity.getPrinter(listener.activity).printFailed) {
                break;
            }
        }
        if (MainActivity.getPrinter(listener.activity).printing || MainActivity.getPrinter(listener.activity).printFailed) {
            Log.wtf("onPrintClick", "ERROR");

            try {
                Thread.sleep(250);

                if (!RouteData.usbPrinter) {
                    MainActivity.getPrinter(listener.activity).resetState();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (!MainActivity.getPrinter(listener.activity).printFailed) {
                MainActivity.getPrinter(listener.activity).printFailed = true;
                MainActivity.getPrinter(listener.activity).errorMessage = listener.activity.getString(R.string.print_timeout);
            }
        }

        // A final 250 ms pause comes before this job, with its listener and builder, is passed to
        // the UI thread.
        try {
            Thread.sleep(250);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        listener.activity.runOnUiThread(new PrintResultJob(this));
    }
}
