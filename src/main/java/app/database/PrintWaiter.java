/*
 * Polls the shared printer status on a background thread every 250 ms. It stops when printing
 * ends, when a failure is recorded or when the thread is interrupted, then posts PrintErrorShower
 * to the activity's UI thread, so the context must be an Activity. If the print was still running
 * or had failed, it waits another 250 ms and calls resetState. If no failure was recorded, it then
 * records one with the print_timeout message.
 */
package app.database;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;

import in.valrara.ticketprinter.R;

class PrintWaiter implements Runnable {
    final PrintClickListener listener;
    final AlertDialog.Builder builder;

    PrintWaiter(PrintClickListener clickListener, AlertDialog.Builder builder) {
        this.listener = clickListener;
        this.builder = builder;
    }

    @Override
    public void run() {
        // The body always runs once, so even a print that ends at once is read only after at least
        // 250 ms.
        do {
            try {
                Thread.sleep(250);
            }
            catch (InterruptedException exception) {
                exception.printStackTrace();
            }
        } while (!Thread.interrupted() && listener.printer.printing && !listener.printer.printFailed);
        if (listener.printer.printing || listener.printer.printFailed) {
            Log.wtf("printReport", "ERROR");
            try {
                Thread.sleep(250);
                listener.printer.resetState();
            } catch (InterruptedException exception) {
                exception.printStackTrace();
            }
            // This check is read after resetState, so it sees whatever state that call leaves.
            if (!listener.printer.printFailed) {
                listener.printer.printFailed = true;
                listener.printer.errorMessage = listener.context.getString(R.string.print_timeout);
            }
        }
        try {
            Thread.sleep(250);
        }
        catch (InterruptedException exception) {
            exception.printStackTrace();
        }
        ((Activity)listener.context).runOnUiThread(new PrintErrorShower(this));
    }
}
