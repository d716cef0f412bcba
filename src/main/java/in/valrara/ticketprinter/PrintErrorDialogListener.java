/*
 * Prints a ticket again and then watches the outcome in the background. Each click clears the
 * printer's failure state and then takes one of three paths. It shows a message instead of
 * printing when the selected pass has empty text, prints directly over USB when
 * RouteData.usbPrinter is set, and otherwise goes through sendToPrinter. It then prepares a
 * non-cancelable error dialog and hands it, with this listener, to a PrintWaitJob thread.
 */
package in.valrara.ticketprinter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;

import app.database.RouteData;
import app.database.TicketSession;

import java.util.Date;
import java.util.Locale;

class PrintErrorDialogListener implements DialogInterface.OnClickListener {

	/**
	 * The ticket inputs and the views below are held for PrintWaitJob, which receives this
	 * listener as a whole.
	 */
	final MainActivity       activity;
	/**
	 * Already formatted ticket text sent unchanged to the USB or regular printer.
	 */
	final String             ticket;
	final Context            context;
	final Date               date;
	final int                fromIndex;
	final int                toIndex;
	final int                adults;
	final int                children;
	final boolean            luggage;
	final int                passIndex;
	final double             fare;
	final TextView           messageView;
	final Button             printButton;
	final Button             cancelButton;

	PrintErrorDialogListener ( MainActivity activity, String ticket, Context context, Date date
	                         , int fromIndex, int toIndex, int adults, int children, boolean luggage, int passIndex, double fare
	                         , TextView messageView, Button printButton, Button cancelButton ) {
		this.activity = activity;
		this.ticket = ticket;
		this.context = context;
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
	public void onClick ( DialogInterface dialog, int which ) {
		// The logged number is the next one, current plus 1, zero-padded to six digits: prefix "A"
		// with number 41 logs "A000042".
		Log.d("onPrintClick", " Ticket no. "
				+ String.format("%s%06d", MainActivity.getTicketSession(activity).
				getTicketPrefix(), (MainActivity.getTicketSession(activity).
				getTicketNumber() + 1)));
		// Reset first, so a failure left over from an earlier attempt is not reported for this
		// one.
		MainActivity.getPrinter(activity).printFailed = false;
		MainActivity.getPrinter(activity).errorMessage = "";

		// A selected pass (index 0 or more) whose text is empty skips printing and only shows a
		// message with the next ticket number.
		if ( MainActivity.getSelectedPassIndex(activity) >= 0 && MainActivity.getRoute(activity).
				getPasses()[MainActivity.getSelectedPassIndex(activity)].text.isEmpty() )
			activity.showMessage(String.format(Locale.getDefault(),activity.getString(R.string.main_ticket) + " "
					+ "%s%06d " + activity.getString(R.string.main_pass) + "."
					, TicketSession.getInstance().getTicketPrefix(), MainActivity.getTicketSession(activity).getTicketNumber() + 1)
			);
		else if ( RouteData.usbPrinter ) {
			// USB printing reports failure through its return value, so the flag and message are
			// copied onto the shared printer object here.
			if ( !MainActivity.getUsbPrinter(activity).print(ticket) ) {
				MainActivity.getPrinter(activity).printFailed = true;
				MainActivity.getPrinter(activity).errorMessage = MainActivity.getUsbPrinter(activity).getErrorMessage();
			}
		} else MainActivity.getPrinter(activity).sendToPrinter(ticket);
		// The dialog is only built here; PrintWaitJob, on its own thread, gets the builder and
		// this listener.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(R.drawable.ic_print_white_24dp);
		builder.setTitle(activity.getString(R.string.action_print_error));
		builder.setNeutralButton(activity.getString(R.string.main_ok), null);
		builder.setCancelable(false);
		Thread builderThread = new Thread(new PrintWaitJob(this, builder));
		builderThread.start();
	}
}
