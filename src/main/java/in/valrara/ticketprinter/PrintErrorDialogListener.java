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

	final MainActivity       mainActivity;
	final String             destination;
	final Context            context;
	final Date               date;
	final int                fareStage;
	final int                tripStage;
	final int                passStage;
	final int                passengers;
	final boolean            isTicket;
	final int                level;
	final double             amount;
	final TextView           messageView;
	final Button             printButton;
	final Button             cancelButton;

	PrintErrorDialogListener ( MainActivity activity, String destination, Context context, Date date
	                         , int fareStage, int tripStage, int passStage, int passengers, boolean isTicket, int level, double amount
	                         , TextView messageView, Button printButton, Button cancelButton ) {
		mainActivity = activity;
		this.destination = destination;
		this.context = context;
		this.date = date;
		this.fareStage = fareStage;
		this.tripStage = tripStage;
		this.passStage = passStage;
		this.passengers = passengers;
		this.isTicket = isTicket;
		this.level = level;
		this.amount = amount;
		this.messageView = messageView;
		this.printButton = printButton;
		this.cancelButton = cancelButton;
	}

	@Override
	public void onClick ( DialogInterface dialog, int which ) {
		Log.d("onPrintClick", " Ticket no. "
				+ String.format(MainActivity.getTicketCounter(mainActivity).
				getTicketPrefix() + "%06d", (MainActivity.getTicketCounter(mainActivity).
				getTicketNumber() + 1)));
		MainActivity.getPrinter(mainActivity).hasError = false;
		MainActivity.getPrinter(mainActivity).errorMessage = "";

		if ( MainActivity.getSelectedPassIndex(mainActivity) >= 0 && MainActivity.getRoute(mainActivity).
				getPasses()[MainActivity.getSelectedPassIndex(mainActivity)].text.isEmpty() )
			mainActivity.showMessage(String.format(Locale.getDefault(),mainActivity.getString(R.string.main_ticket) + " "
					+ TicketSession.getInstance().getTicketPrefix() + "%06d " + mainActivity.getString(R.string.main_pass) + "."
					, MainActivity.getTicketCounter(mainActivity).getTicketNumber() + 1)
			);
		else if ( RouteData.usbPrinter ) {
			if ( !MainActivity.getSyncManager(mainActivity).send(destination) ) {
				MainActivity.getPrinter(mainActivity).hasError = true;
				MainActivity.getPrinter(mainActivity).errorMessage = MainActivity.getSyncManager(mainActivity).getLastError();
			}
		} else MainActivity.getPrinter(mainActivity).print(destination);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(R.drawable.ic_print_white_24dp);
		builder.setTitle(mainActivity.getString(R.string.action_print_error));
		builder.setNeutralButton(mainActivity.getString(R.string.main_ok), null);
		builder.setCancelable(false);
		Thread builderThread = new Thread(new PrintWaitJob(this, builder));
		builderThread.start();
	}
}
