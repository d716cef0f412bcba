/*
 * Handles the report dialog's print button. It starts a print over USB or Bluetooth, closes the
 * report dialog and starts a background PrintWaiter that later shows any error. Both paths keep
 * their print status on the BluetoothPrinter object (printing, printFailed, errorMessage), so
 * PrintWaiter and PrintErrorShower read one place whichever printer was used. The error dialog
 * builder is set up here on the UI thread but is only shown later, by PrintErrorShower.
 */
package app.database;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

import in.valrara.ticketprinter.MainActivity;
import in.valrara.ticketprinter.R;

class PrintClickListener implements View.OnClickListener {
    final BluetoothPrinter printer;
    final Context context;
    final UsbPrinter usbPrinter;
    final String reportText;
    final AlertDialog dialog;

    PrintClickListener(BluetoothPrinter printer, Context context, UsbPrinter usbPrinter, String reportText, AlertDialog dialog) {
        this.printer = printer;
        this.context = context;
        this.usbPrinter = usbPrinter;
        this.reportText = reportText;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        // A Bluetooth print still in progress blocks any new print, USB included. This branch
        // needs the context to be a MainActivity.
        if (printer.printing) {
            ((MainActivity)context).showMessageResource(R.string.message_bluetooth_busy);
        }
        else {
            if (RouteData.usbPrinter) {
                // The USB print runs synchronously, and its result is copied into the Bluetooth
                // printer's status fields. Those fields are cleared first so that an earlier
                // failure is not reported again.
                printer.printFailed = false;
                printer.errorMessage = "";
                if (!usbPrinter.print(reportText)) {
                    printer.printFailed = true;
                    printer.errorMessage = usbPrinter.getErrorMessage();
                }
            }
            else {
                printer.sendToPrinter(reportText);
            }
            dialog.dismiss();
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setIcon(R.drawable.ic_print_white_24dp);
            builder.setTitle(context.getString(R.string.action_print_error));
            builder.setNeutralButton(context.getString(R.string.main_ok), null);
            builder.setCancelable(false);
            Thread printWaiter = new Thread(new PrintWaiter(this, builder));
            printWaiter.start();
        }
    }
}
