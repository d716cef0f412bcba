/*
 * Main-thread step 1 of registration: advances the dialog to "fetching routes", marks settings for
 * a reload, and adds back the preferences that SettingsFragment hides from unregistered devices.
 */
package in.valrara.ticketprinter;

class RegistrationProgressUpdater implements Runnable {

	final RegistrationPoller poller;

	RegistrationProgressUpdater ( RegistrationPoller poller ) {
		this.poller = poller;
	}

	@Override
	public void run ( ) {
		poller.progressDialog.setProgress(1);
		poller.progressDialog.setMessage(poller.listener.fragment.getString(
				R.string.main_newline) +
				poller.listener.fragment.getString(R.string.message_fetching_routes)
		);
		// The caller of SettingsActivity gets result code 1 on back.
		SettingsActivity.setReloadRequired(true);
		poller.listener.geofenceStrictPreference.setEnabled(true);
		poller.listener.ticketCategory.addPreference(poller.listener.geofenceStrictPreference);
		poller.listener.printCategory.addPreference(poller.listener.printDeviceNamePreference);
	}
}
