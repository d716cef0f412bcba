/*
 * Runs on the UI thread after PrintWaitJob to act on the outcome of a ticket print, reading the
 * request through the wait job's listener. A failure that is not ignored by route settings shows
 * an error dialog echoing the ticket text in a monospace font, posts FitTextJob to size it and
 * plays an error tone. Otherwise the ticket is issued against the selected payment, the ticket
 * label and trip menu are refreshed, a fare/payment mismatch is flagged, and stats may be
 * uploaded. The print and cancel buttons are handled last on both paths.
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

class PrintResultJob implements Runnable {
    /**
     * Gives access to the print request (the listener) and to the dialog builder that both the
     * error and fare-mismatch dialogs are built from.
     */
    final PrintWaitJob waitJob;

    PrintResultJob(PrintWaitJob waitJob) {
        this.waitJob = waitJob;
    }

    @Override
    public void run() {
        // A failure, whether reported by the printer or set as a timeout by PrintWaitJob, takes
        // this branch only when RouteData.printIgnoreError is false; with it true the ticket is
        // issued as if printing had succeeded.
        if (MainActivity.getPrinter(waitJob.listener.activity).printFailed && !RouteData.printIgnoreError) {
            waitJob.dialogBuilder.setMessage(
                    BluetoothPrinter.stripEscapes(
                    waitJob.listener.activity.getString(R.string.main_error) + " " + MainActivity.getPrinter(waitJob.listener.activity).errorMessage + BluetoothPrinter.newline + BluetoothPrinter.newline + BluetoothPrinter.padCenter("", RouteData.printWidth, '-') + BluetoothPrinter.newline
                            + waitJob.listener.ticket + BluetoothPrinter.newline + BluetoothPrinter.padCenter("", RouteData.printWidth, '-')
                    )
            );
            // The dialog is shown before its message view is looked up, since AlertDialog builds
            // its content views when first shown; the null check covers a layout without that id.
            final AlertDialog dialog = waitJob.dialogBuilder.create();
            dialog.show();
            final TextView textView = dialog.findViewById(android.R.id.message);
            if (textView != null) {
                textView.setTypeface(Typeface.MONOSPACE);
                final Rect textBounds = new Rect();
                // Averaging over the whole lowercase alphabet gives a per-character width for the
                // monospace font, e.g. bounds 182 px wide give charWidth 7; the height spans
                // ascenders and descenders.
                textView.getPaint().getTextBounds("abcdefghijklmnopqrstuvwxyz", 0, 26, textBounds);
                final float charWidth = textBounds.width() / 26.0f;
                final float charHeight = textBounds.height();
                // Posting defers the resize to the view's message queue instead of doing it inside
                // this call.
                textView.post(new FitTextJob(this, textView, charHeight, charWidth));
            }
            MainActivity.runPlayErrorTone(waitJob.listener.activity);
        } else {

            // The same timestamp goes to the payment, if it has none yet, and to the issued
            // ticket.
            long timestamp = waitJob.listener.date.getTime();
            // A timestamp of 0 means unset; only the first ticket on this payment fills it.
            if (MainActivity.getSelectedPayment(waitJob.listener.activity).timestamp == 0) {
                MainActivity.getSelectedPayment(waitJob.listener.activity).timestamp = timestamp;
            }
            // A failed save is logged and shown to the user, but the rest of this branch still
            // runs.
            if (!MainActivity.getTicketSession(waitJob.listener.activity).issueTicket(timestamp, waitJob.listener.fromIndex, waitJob.listener.toIndex, waitJob.listener.adults, waitJob.listener.children, waitJob.listener.luggage, waitJob.listener.passIndex, waitJob.listener.fare, MainActivity.getSelectedPayment(waitJob.listener.activity))) {
                Log.wtf("TICKET", "Failed to save");
                waitJob.listener.activity.showMessage(waitJob.listener.activity.getString(R.string.message_failed_save_ticket));
            }
            if (!MainActivity.isTicketInProgress(waitJob.listener.activity)) {
                MainActivity.runResetToAdultFare(waitJob.listener.activity);
            }

            // Shows the session ticket number plus one after the prefix, zero-padded to six
            // digits: prefix K and number 41 give " K000042".
            waitJob.listener.messageView.setText(waitJob.listener.activity.getString(R.string.three_strings, waitJob.listener.activity.getString(R.string.main_ticket), waitJob.listener.activity.getString(R.string.main_colon),
                    String.format(Locale.getDefault(), " %s%06d", MainActivity.getTicketSession(waitJob.listener.activity).getTicketPrefix(), MainActivity.getTicketSession(waitJob.listener.activity).getTicketNumber() + 1)));

            // Payment index 0 skips the check; otherwise any difference between the payment amount
            // and the fare, compared exactly as doubles, plays the error tone and raises a dialog.
            if (MainActivity.getSelectedPaymentIndex(waitJob.listener.activity) > 0 && (MainActivity.getSelectedPayment(waitJob.listener.activity).amount != waitJob.listener.fare)) {
                MainActivity.runPlayErrorTone(waitJob.listener.activity);
                waitJob.dialogBuilder.setIcon(R.drawable.ic_local_atm_white_24dp);
                // A payment short of the fare asks for the gap in cash (fare 50, amount 30:
                // recovery 20); a larger payment shows a refund (amount 80: refund 30).
                if (MainActivity.getSelectedPayment(waitJob.listener.activity).amount < waitJob.listener.fare) {
                    waitJob.dialogBuilder.setTitle(waitJob.listener.activity.getString(R.string.main_cash_recovery) + " " + RouteData.formatCurrency(waitJob.listener.fare - MainActivity.getSelectedPayment(waitJob.listener.activity).amount));
                    waitJob.dialogBuilder.setMessage(MainActivity.getPayments(waitJob.listener.activity).get(MainActivity.getSelectedPayment(waitJob.listener.activity).paymentIndex).name + " " + waitJob.listener.activity.getString(R.string.message_fare_mismatch) + "\n"
                            + waitJob.listener.activity.getString(R.string.main_fare) + waitJob.listener.activity.getString(R.string.main_equals) + RouteData.formatCurrency(waitJob.listener.fare) + "\n"
                            + MainActivity.getPayments(waitJob.listener.activity).get(MainActivity.getSelectedPayment(waitJob.listener.activity).paymentIndex).name + waitJob.listener.activity.getString(R.string.main_equals) + RouteData.formatCurrency(MainActivity.getSelectedPayment(waitJob.listener.activity).amount) + "\n"
                            + waitJob.listener.activity.getString(R.string.main_cash_recovery) + waitJob.listener.activity.getString(R.string.main_equals) + RouteData.formatCurrency(waitJob.listener.fare - MainActivity.getSelectedPayment(waitJob.listener.activity).amount));

                } else {
                    waitJob.dialogBuilder.setTitle(waitJob.listener.activity.getString(R.string.main_cash_refund) + " " + RouteData.formatCurrency(MainActivity.getSelectedPayment(waitJob.listener.activity).amount - waitJob.listener.fare));
                    waitJob.dialogBuilder.setMessage(MainActivity.getPayments(waitJob.listener.activity).get(MainActivity.getSelectedPayment(waitJob.listener.activity).paymentIndex).name + " " + waitJob.listener.activity.getString(R.string.message_fare_mismatch) + "\n"
                            + waitJob.listener.activity.getString(R.string.main_fare) + waitJob.listener.activity.getString(R.string.main_equals) + RouteData.formatCurrency(waitJob.listener.fare) + "\n"
                            + MainActivity.getPayments(waitJob.listener.activity).get(MainActivity.getSelectedPayment(waitJob.listener.activity).paymentIndex).name + waitJob.listener.activity.getString(R.string.main_equals) + RouteData.formatCurrency(MainActivity.getSelectedPayment(waitJob.listener.activity).amount) + "\n"
                            + waitJob.listener.activity.getString(R.string.main_cash_refund) + waitJob.listener.activity.getString(R.string.main_equals) + RouteData.formatCurrency(MainActivity.getSelectedPayment(waitJob.listener.activity).amount - waitJob.listener.fare));
                }
                // This reuses the wait job's builder, so the icon, title and message set here stay
                // on it.
                waitJob.dialogBuilder.create().show();
            }
            MainActivity.runUpdatePaymentButton(waitJob.listener.activity);
            MainActivity.getOptionsMenu(waitJob.listener.activity).findItem(R.id.action_trip).setTitle(App.getInstance().getApplicationContext().getString(R.string.action_trip));

            // The null check short-circuits before mDeviceEnabled is read; stats go out on every
            // ticketStatsCount-th ticket number or on a trip's first ticket, so with a count of
            // 10, numbers 10, 20 and 30 qualify.
            if (MainActivity.getRemoteClient(waitJob.listener.activity) != null && MainActivity.getRemoteClient(waitJob.listener.activity).mDeviceEnabled && (
                    (MainActivity.getTicketSession(waitJob.listener.activity).getTicketNumber() % RouteData.ticketStatsCount == 0) ||
                            (MainActivity.getTicketSession(waitJob.listener.activity).getTripTicketCount() == 1))) {
                // The trip report is built before the daily one, which passes 0 in place of a trip
                // number, and then stats are posted; any exception skips the rest of this block
                // and is only printed, so the button handling below still runs.
                try {
                    ReportPrinter.buildReport(App.getInstance().getApplicationContext(), waitJob.listener.activity.getString(R.string.main_trip) + waitJob.listener.activity.getString(R.string.main_space) + MainActivity.getTicketSession(waitJob.listener.activity).getTripNumber() + waitJob.listener.activity.getString(R.string.report_ticketing_open), MainActivity.getTicketSession(waitJob.listener.activity).getTripNumber());
                    ReportPrinter.buildReport(App.getInstance().getApplicationContext(), waitJob.listener.activity.getString(R.string.report_daily) + waitJob.listener.activity.getString(R.string.report_ticketing_open), 0);
                    Log.d("MainActivity", "Uploading ticket stats to server. Ticket number = " + MainActivity.getTicketSession(waitJob.listener.activity).getTicketPrefix() + MainActivity.getTicketSession(waitJob.listener.activity).getTicketNumber());
                    MainActivity.getRemoteClient(waitJob.listener.activity).postTicketStats();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached on both branches; print is re-enabled only when printing is not disabled, cancel
        // only when cancelling the last ticket is allowed.
        waitJob.listener.printButton.setText(App.getInstance().getApplicationContext().getString(R.string.main_print));
        if (!MainActivity.isPrintDisabled(waitJob.listener.activity)) {
            waitJob.listener.printButton.setEnabled(true);
        }
        if (RouteData.cancelLastEnable) {
            waitJob.listener.cancelButton.setEnabled(true);
        }
    }
}
