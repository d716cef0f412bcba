/*
 * Main-thread final step of registration: changes the dialog's negative button from cancel to OK
 * and shows the outcome.
 */
package in.valrara.ticketprinter;

import android.content.DialogInterface;

class RegistrationResultUpdater implements Runnable {

	final RegistrationPoller poller;

	RegistrationResultUpdater(RegistrationPoller poller) {
		this.poller = poller;
	}

	@Override
	public void run ( ) {
		poller.progressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(
				poller.listener.fragment.getString(R.string.main_ok)
		);
		// isFileSaved is the only case that fills the bar to 2 of 2; otherwise the message tells
		// "registered but no routes" apart from "not registered".
		if ( App.getInstance().remoteClient.isFileSaved ) {
			poller.progressDialog.setProgress(2);
			poller.progressDialog.setMessage(poller.listener.fragment.getString(
					R.string.main_newline)
					+ poller.listener.fragment.getString(R.string.message_registered
					)
			);
		} else {
			// The client's own message is appended after the chosen text.
			poller.progressDialog.setMessage(
					poller.listener.fragment.getString(R.string.main_newline)
							+ (App.getInstance().remoteClient.isRegistered ? poller.listener.fragment.getString(
							R.string.message_did_not_fetch_routes)
							: poller.listener.fragment.getString(R.string.message_not_registered)
					) + App.getInstance().remoteClient.message
			);
		}
	}
}
