/*
 * Validates the remote-management device key typed into settings and either unregisters the device
 * or starts registration. A 6-character key calls registerDevice, opens a progress dialog, and
 * starts a RegistrationPoller thread. The poller hands its progress and result steps to the main
 * thread through SettingsActivity.postToMainThread. The dialog's cancel button is handled by
 * RegistrationCancelListener, which ends the poll by clearing remoteClient.isBusy.
 */
package in.valrara.ticketprinter;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;

class DeviceKeyChangeListener implements Preference.OnPreferenceChangeListener {

	/**
	 * Fragment that owns the preferences; it supplies the activity for snackbars and dialogs, and
	 * the strings.
	 */
	final         SettingsActivity.SettingsFragment fragment;
	/**
	 * Unchecked and disabled on unregister; re-enabled and re-added to ticketCategory by
	 * RegistrationProgressUpdater.
	 */
	final         CheckBoxPreference                geofenceStrictPreference;
	final         PreferenceCategory                ticketCategory;
	final         PreferenceCategory                printCategory;
	final         CheckBoxPreference                printDeviceNamePreference;

	DeviceKeyChangeListener (SettingsActivity.SettingsFragment fragment, CheckBoxPreference geofenceStrictPreference
	                       , PreferenceCategory ticketCategory, PreferenceCategory printCategory, CheckBoxPreference printDeviceNamePreference ) {
		this.fragment = fragment;
		this.geofenceStrictPreference = geofenceStrictPreference;
		this.ticketCategory = ticketCategory;
		this.printCategory = printCategory;
		this.printDeviceNamePreference = printDeviceNamePreference;
	}

	/**
	 * Returning false keeps the old stored key; returning true lets the framework persist
	 * newValue.
	 */
	@Override
	public boolean onPreferenceChange(final Preference preference, final Object newValue) {
		String deviceRegistrationKey = (String) newValue;
		// Only a 6-character key or an empty one is accepted, so "ABC12" (5 characters) shows the
		// invalid-key snackbar and is rejected.
		if ( deviceRegistrationKey.length() != 6 && deviceRegistrationKey.length() != 0 ) {
			SettingsActivity.showSnackbar(fragment.getActivity(),
					R.string.message_device_key_invalid
			);
			return false;
		}
		// With no remote client, any accepted key is stored without registering or unregistering.
		if ( App.getInstance().remoteClient != null ) {
			// An empty key means unregister; geofence strict is forced off because it is only
			// offered to registered devices.
			if ( deviceRegistrationKey.length() == 0 ) {
				App.getInstance().remoteClient.clearRegistration();
				SettingsActivity.showSnackbar(
						fragment.getActivity(),
						R.string.message_device_unregistered
				);
				geofenceStrictPreference.setChecked(false);
				geofenceStrictPreference.setEnabled(false);
				return true;
			}
			App.getInstance().remoteClient.registerDevice(deviceRegistrationKey);
			final ProgressDialog progressDialog =
					new ProgressDialog(fragment.getActivity());
			progressDialog.setProgressStyle(
					ProgressDialog.STYLE_HORIZONTAL
			);
			progressDialog.setTitle(fragment.getString(
					R.string.action_connect_to_server
			));
			progressDialog.setMessage(
					fragment.getString(
							R.string.main_newline
					)
							+ fragment.getString(
							R.string.message_registering
					)
			);
			// The bar has two steps: 1 is set when registration succeeds and routes are being
			// fetched, and 2 when the route file is saved.
			progressDialog.setMax(2);
			progressDialog.setProgress(0);
			progressDialog.setIcon(R.drawable
					.ic_remote_management_white_24dp
			);
			// The dialog can't be dismissed by back or an outside touch; only the negative button
			// closes it.
			progressDialog.setCancelable(false);
			progressDialog.setButton(
					DialogInterface.BUTTON_NEGATIVE,
					fragment.getString(R.string.main_cancel),
					new RegistrationCancelListener(this)
			);
			progressDialog.show();
			// Polling runs off the UI thread because it sleeps in 500 ms steps until
			// remoteClient.isBusy turns false.
			new Thread(new RegistrationPoller(
					this, progressDialog
			)).start();
		}
		return true;
	}
}
