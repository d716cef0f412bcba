/*
 * Runs on the UI thread once PrintWaitTask finishes waiting, taking every ticket value from that
 * task's fields. On an unignored print failure it shows the task's ticket details in a monospace
 * error dialog, posts FitTextRunnable to fit the font and plays an error tone. Otherwise it issues
 * the ticket against the selected payment, updates the ticket label, flags fare/payment mismatches
 * and may upload stats. Button state is restored at the end on both paths.
 */
package in.valrara.ticketprinter;

import android.app.AlertDialog;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Log;
import android.widget.TextView;

import app.database.BluetoothPrinter;
import app.database.ReportPrinter;
import app.database.RouteData;

import java.util.Locale;

class PrintResultTask implements Runnable {
    /**
     * Holds the ticket request, the shared dialog builder and the views this runnable updates.
     */
    final PrintWaitTask waitTask;

    PrintResultTask(PrintWaitTask waitTask) {
        this.waitTask = waitTask;
    }

    @Override
    public void run() {
        // With RouteData.printIgnoreError true, a failed or timed-out print still issues the
        // ticket through the else branch.
        if (MainActivity.getPrinter(waitTask.activity).printFailed && !RouteData.printIgnoreError) {
            waitTask.dialogBuilder.setMessage(
                    BluetoothPrinter.stripEscapes(
                    waitTask.activity.getString(R.string.main_error) + " " + MainActivity.getPrinter(waitTask.activity).errorMessage + BluetoothPrinter.newline + BluetoothPrinter.newline + BluetoothPrinter.padCenter("", RouteData.printWidth, '-') + BluetoothPrinter.newline
                            + waitTask.details + BluetoothPrinter.newline + BluetoothPrinter.padCenter("", RouteData.printWidth, '-')
                    )
            );
            // Showing first lets findViewById find the message view, which AlertDialog creates on
            // first show; when it is null, no font change is made.
            final AlertDialog dialog = waitTask.dialogBuilder.create();
            dialog.show();
            final TextView textView = dialog.findViewById(android.R.id.message);
            if (textView != null) {
                textView.setTypeface(Typeface.MONOSPACE);
                final Rect textBounds = new Rect();
                // The width of all 26 lowercase letters divided by 26 gives an average monospace
                // column width, e.g. 156 px gives 6.
                textView.getPaint().getTextBounds("abcdefghijklmnopqrstuvwxyz", 0, 26, textBounds);
                final float charWidth = textBounds.width() / 26.0f;
                final float charHeight = textBounds.height();
                // Posted rather than run directly, so the resize happens later on the view's
                // queue.
                textView.post(new FitTextRunnable(this, textView, charHeight, charWidth));
            }
            MainActivity.runPlayErrorTone(waitTask.activity);
        } else {

            // Used both as the ticket's time and, when the payment's timestamp is still unset, as
            // the payment's.
            long timestamp = waitTask.date.getTime();
            // A timestamp of 0 means unset, so only the first ticket on this payment sets it.
            if (MainActivity.getSelectedPayment(waitTask.activity).timestamp == 0) {
                MainActivity.getSelectedPayment(waitTask.activity).timestamp = timestamp;
            }
            // A false result means the ticket was not saved; the user is told, yet the label and
            // dialogs below are still updated.
            if (!MainActivity.getTicketSession(waitTask.activity).issueTicket(timestamp, waitTask.fromIndex, waitTask.toIndex, waitTask.adults, waitTask.children, waitTask.luggage, waitTask.passIndex, waitTask.fare, MainActivity.getSelectedPayment(waitTask.activity))) {
                Log.wtf("TICKET", "Failed to save");
                waitTask.activity.showMessage(waitTask.activity.getString(R.string.message_failed_save_ticket));
            }
            if (!MainActivity.isTicketInProgress(waitTask.activity)) {
                MainActivity.runResetToAdultFare(waitTask.activity);
            }

            // Displays the prefix and the session number plus one with six-digit zero padding,
            // e.g. prefix A and 999 give " A001000".
            waitTask.messageView.setText(waitTask.activity.getString(R.string.three_strings, waitTask.activity.getString(R.string.main_ticket), waitTask.activity.getString(R.string.main_colon),
                    String.format(Locale.getDefault(), " %s%06d", MainActivity.getTicketSession(waitTask.activity).getTicketPrefix(), MainActivity.getTicketSession(waitTask.activity).getTicketNumber() + 1)));

            // No mismatch check for payment index 0; for others, an exact inequality between
            // amount and fare triggers the tone and dialog.
            if (MainActivity.getSelectedPaymentIndex(waitTask.activity) > 0 && (MainActivity.getSelectedPayment(waitTask.activity).amount != waitTask.fare)) {
                MainActivity.runPlayErrorTone(waitTask.activity);
                waitTask.dialogBuilder.setIcon(R.drawable.ic_local_atm_white_24dp);
                // Fare 40 against amount 25 shows recovery of 15; amount 60 instead shows a refund
                // of 20.
                if (MainActivity.getSelectedPayment(waitTask.activity).amount < waitTask.fare) {
                    waitTask.dialogBuilder.setTitle(waitTask.activity.getString(R.string.main_cash_recovery) + " " + RouteData.formatCurrency(waitTask.fare - MainActivity.getSelectedPayment(waitTask.activity).amount));
                    waitTask.dialogBuilder.setMessage(MainActivity.getPayments(waitTask.activity).get(MainActivity.getSelectedPayment(waitTask.activity).paymentIndex).name + " " + waitTask.activity.getString(R.string.message_fare_mismatch) + "\n"
                            + waitTask.activity.getString(R.string.main_fare) + waitTask.activity.getString(R.string.main_equals) + RouteData.formatCurrency(waitTask.fare) + "\n"
                            + MainActivity.getPayments(waitTask.activity).get(MainActivity.getSelectedPayment(waitTask.activity).paymentIndex).name + waitTask.activity.getString(R.string.main_equals) + RouteData.formatCurrency(MainActivity.getSelectedPayment(waitTask.activity).amount) + "\n"
                            + waitTask.activity.getString(R.string.main_cash_recovery) + waitTask.activity.getString(R.string.main_equals) + RouteData.formatCurrency(waitTask.fare - MainActivity.getSelectedPayment(waitTask.activity).amount));

                } else {
                    waitTask.dialogBuilder.setTitle(waitTask.activity.getString(R.string.main_cash_refund) + " " + RouteData.formatCurrency(MainActivity.getSelectedPayment(waitTask.activity).amount - waitTask.fare));
                    waitTask.dialogBuilder.setMessage(MainActivity.getPayments(waitTask.activity).get(MainActivity.getSelectedPayment(waitTask.activity).paymentIndex).name + " " + waitTask.activity.getString(R.string.message_fare_mismatch) + "\n"
                            + waitTask.activity.getString(R.string.main_fare) + waitTask.activity.getString(R.string.main_equals) + RouteData.formatCurrency(waitTask.fare) + "\n"
                            + MainActivity.getPayments(waitTask.activity).get(MainActivity.getSelectedPayment(waitTask.activity).paymentIndex).name + waitTask.activity.getString(R.string.main_equals) + RouteData.formatCurrency(MainActivity.getSelectedPayment(waitTask.activity).amount) + "\n"
                            + waitTask.activity.getString(R.string.main_cash_refund) + waitTask.activity.getString(R.string.main_equals) + RouteData.formatCurrency(MainActivity.getSelectedPayment(waitTask.activity).amount - waitTask.fare));
                }
                // The shared builder keeps the icon, title and message set here.
                waitTask.dialogBuilder.create().show();
            }
            MainActivity.runUpdatePaymentButton(waitTask.activity);
            MainActivity.getOptionsMenu(waitTask.activity).findItem(R.id.action_trip).setTitle(App.getInstance().getApplicationContext().getString(R.string.action_trip));

            // Stats are sent when the remote client exists and is enabled, and either the ticket
            // number is a multiple of ticketStatsCount or this is the trip's first ticket.
            if (MainActivity.getRemoteClient(waitTask.activity) != null && MainActivity.getRemoteClient(waitTask.activity).mDeviceEnabled && (
                    (MainActivity.getTicketSession(waitTask.activity).getTicketNumber() % RouteData.ticketStatsCount == 0) ||
                            (MainActivity.getTicketSession(waitTask.activity).getTripTicketCount() == 1))) {
                // Builds the trip report, then the daily one passing 0 for the trip, then posts
                // stats; an exception stops the sequence and is only printed.
                try {
                    ReportPrinter.buildReport(App.getInstance().getApplicationContext(), waitTask.activity.getString(R.string.main_trip) + waitTask.activity.getString(R.string.main_space) + MainActivity.getTicketSession(waitTask.activity).getTripNumber() + waitTask.activity.getString(R.string.report_ticketing_open), MainActivity.getTicketSession(waitTask.activity).getTripNumber());
                    ReportPrinter.buildReport(App.getInstance().getApplicationContext(), waitTask.activity.getString(R.string.report_daily) + waitTask.activity.getString(R.string.report_ticketing_open), 0);
                    Log.d("MainActivity", "Uploading ticket stats to server. Ticket number = " + MainActivity.getTicketSession(waitTask.activity).getTicketPrefix() + MainActivity.getTicketSession(waitTask.activity).getTicketNumber());
                    MainActivity.getRemoteClient(waitTask.activity).postTicketStats();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Runs after either branch; the buttons are enabled only when their conditions hold.
        waitTask.printButton.setText(App.getInstance().getApplicationContext().getString(R.string.main_print));
        if (!MainActivity.isPrintDisabled(waitTask.activity)) {
            waitTask.printButton.setEnabled(true);
        }
        if (RouteData.cancelLastEnable) {
            waitTask.cancelButton.setEnabled(true);
        }
    }
}
