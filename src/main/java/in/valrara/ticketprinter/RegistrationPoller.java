/*
 * Background poll that follows a device registration started by DeviceKeyChangeListener. Every 500
 * ms it checks remoteClient.isRegistered. The first time that is true, it may reset the trip,
 * starts a route fetch and posts RegistrationProgressUpdater. It stops once remoteClient.isBusy is
 * false or the thread is interrupted, then posts RegistrationResultUpdater to show the outcome.
 */
package in.valrara.ticketprinter;

import android.app.ProgressDialog;

import app.database.RouteData;
import app.database.TicketSession;

class RegistrationPoller implements Runnable {

	final DeviceKeyChangeListener listener;
	final ProgressDialog          progressDialog;

	RegistrationPoller ( DeviceKeyChangeListener listener, ProgressDialog progressDialog ) {
		this.listener = listener;
		this.progressDialog = progressDialog;
	}

	@Override
	public void run ( ) {
		// Local latch, so the reset, fetch and progress post happen at most once per run.
		boolean deviceRegistered = false;
		do {
			try {
				Thread.sleep(500);
				if ( App.getInstance().remoteClient.isRegistered && !deviceRegistered ) {
					deviceRegistered = true;
					// The trip is reset only when a route is selected and no tickets have been
					// issued in the session yet.
					if ( RouteData.getInstance().getSelectedRoute() >= 0
							&& TicketSession.getInstance().getTicketCount() == 0 )
						TicketSession.getInstance().resetTrip();
					// Passes the session's route-modified value to fetchRoutes.
					App.getInstance().remoteClient.fetchRoutes(TicketSession.getInstance().getRouteModified());
					SettingsActivity.postToMainThread(new RegistrationProgressUpdater(this));
					Thread.sleep(500);
				}
			} catch ( InterruptedException e ) {
				// Set again, so that the loop's check sees it
				Thread.currentThread().interrupt();
			} catch ( Exception e ) {
				e.printStackTrace();
			}
		} while ( !Thread.interrupted() && App.getInstance().remoteClient.isBusy );
		try {
			Thread.sleep(100);
		} catch ( Exception e ) {
			e.printStackTrace();
		}
		SettingsActivity.postToMainThread(new RegistrationResultUpdater(this));
	}
}
