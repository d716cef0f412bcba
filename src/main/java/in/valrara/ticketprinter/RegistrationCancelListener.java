/*
 * Cancel button for the registration progress dialog: closes the dialog and clears
 * remoteClient.isBusy, which ends the RegistrationPoller loop.
 */
package in.valrara.ticketprinter;

import android.content.DialogInterface;

class RegistrationCancelListener implements DialogInterface.OnClickListener {

	final DeviceKeyChangeListener listener;

	RegistrationCancelListener(DeviceKeyChangeListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick ( DialogInterface dialog, int which ) {
		dialog.dismiss();
		// RegistrationPoller keeps polling while isBusy is true, so clearing it stops the poll.
		App.getInstance().remoteClient.isBusy = false;
	}
}
