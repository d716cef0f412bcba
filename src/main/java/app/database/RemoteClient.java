/*
 * Talks to a remote server by HTTP POST on background threads. registerDevice trades a
 * six-character key for a device UID. fetchRoutes downloads the route file and applies settings
 * sent by the server. postTicketStats and postLocation upload pending sales records and the GPS
 * fix. Each request body comes from buildParams, which packs the session summary, the latest
 * stored daily and trip records and the current location. After a successful send those records
 * are deleted by their timestamps, and while more remain the worker chains into postTicketStats.
 * All requests share the isBusy flag, so only one runs at a time.
 */
package app.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;
import android.util.Log;

import in.valrara.ticketprinter.App;
import in.valrara.ticketprinter.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.HashMap;

import app.alarm.UpdateAlarmReceiver;

/**
 * Helper class to communicate with remote server.
 */
public class RemoteClient {

	// The server address; the system property "ticketprinter.server" points it elsewhere
	static final String SERVER_URL = System.getProperty("ticketprinter.server", "https://remote.example/server");

	/**
	 * Empty means unregistered: read from TicketSession at construction, replaced by a successful
	 * registerDevice and emptied by clearRegistration. Every request except registration returns
	 * early while it is null or empty.
	 */
	private String mDeviceUid;

	/**
	 * Sent as "ver" with every request, registration included.
	 */
	private String mVersion;

	/**
	 * Route file in the app's private directory. The fetchRoutes worker overwrites it with the
	 * non-setting lines of a 200 response.
	 */
	private File mFile;

	/**
	 * Default shared preferences: they receive the settings the server sends and the device enable
	 * state.
	 */
	private SharedPreferences prefs;

	private Context context;

	/**
	 * Null unless the constructor was given getGps or startLocation has run. While null,
	 * buildParams adds no location keys and postLocation returns without sending.
	 */
	private GpsTracker mLocation;

	/**
	 * Single guard shared by all request methods. Volatile because worker threads clear it while
	 * the synchronized entry methods read it.
	 */
	public volatile boolean isBusy = false;

	/**
	 * True when a UID existed at construction or a registration returned 200. registerDevice and
	 * clearRegistration reset it to false.
	 */
	public volatile boolean isRegistered = false;

	/**
	 * Becomes true only after fetchRoutes has written the route file. It is reset when a fetch
	 * worker starts, by registerDevice and by clearRegistration.
	 */
	public volatile boolean isFileSaved = false;

	/**
	 * Status text for the user, set by the outcomes of registration and route fetches;
	 * registerDevice empties it before each attempt.
	 */
	public volatile String message = "";

	public volatile boolean mDeviceEnabled = true;

	/**
	 * Only resolves the route file path, reads the stored UID and prepares preferences; no network
	 * call is made here. The tracker gets this client, so it is built after the other fields it
	 * may need are set.
	 */
	public RemoteClient(Context context, boolean getGps) {

		this.context = context;
		String routesFile = context.getDir(App.getInstance().getApplicationContext().getString(R.string.route_directoryname),
				Context.MODE_PRIVATE).getPath()
				+ "/" + App.getInstance().getApplicationContext().getString(R.string.route_filename);
		mFile = new File(routesFile);

		mDeviceUid = TicketSession.getInstance().getDeviceUid();
		// Version code sent to the server
		mVersion = Integer.toString(47);

		Log.d("RemoteClient", "Constructor: mDeviceUid = " + mDeviceUid);

		if (!mDeviceUid.isEmpty())
			isRegistered = true;

		if (getGps)
			mLocation = new GpsTracker(context, this);

		prefs = PreferenceManager.getDefaultSharedPreferences(context);

	}

	/**
	 * Builds the request body shared by every request except registration. The "sal" summary holds
	 * six lines: route name or "(Day Closed)", last trip number, stage or "-", last ticket count,
	 * last passenger count and total sales, followed by the report text. The other keys come from
	 * the route session, the latest daily and trip records and the GPS fix. Callers then add
	 * "fun", "uid" and "ver", and fetchRoutes also adds "mod".
	 */
	private HashMap<String, String> buildParams() {

		HashMap<String, String> params = new HashMap<String, String>();
		RouteData routeData = RouteData.getInstance();
		TicketSession ticketSession = TicketSession.getInstance();
		String report = "\n";

		// The printed report, with printer escape codes stripped, is included only while a route
		// is open and tickets have been sold; otherwise the summary ends with a bare newline.
		if (routeData.getSelectedRoute() >= 0 && ticketSession.getTicketCount() > 0)
			report = BluetoothPrinter.stripEscapes(ReportPrinter.buildReport(context,
					context.getString(R.string.report_check),
					-RouteData.ticketBatchSize));

		StringBuilder sb = new StringBuilder()
				.append(routeData.getSelectedRoute() < 0 ? "(Day Closed)" : routeData
						.getRouteName(ticketSession
								.getRouteNumber())).append("\n")
				.append(ticketSession.getLastTripNumber()).append("\n")
				.append((routeData.getSelectedRoute() >= 0) ? routeData
						.getStage(ticketSession.getStageNumber()) + "\n" : "-\n")
				.append(ticketSession.getLastTicketCount()).append("\n")
				.append(ticketSession.getLastPassengerCount()).append("\n")
				.append(ticketSession.getTotalSales()).append("\n");
		String summary = sb.toString() + report;
		// Key "sal" is always present, even when no records or location exist.
		params.put("sal", summary);
		params.put("rid", ticketSession.getRouteId());
		params.put("dir", Integer.toString(ticketSession.getRouteDirection()));

		// Fetch the latest sales summary and send to the server
		TicketSession.SalesSummary latestSummary = TicketDatabase.getInstance()
				.getLatestSale();
		// Included only when a daily record is pending. Its "dat" timestamp is the key the workers
		// later use to delete that record once the server has accepted it.
		if (latestSummary != null) {
			params.put("dat", Long.toString(latestSummary.dateTime));
			params.put("rou", routeData.getRouteName(latestSummary.routeIndex));
			params.put("tri", Integer.toString(latestSummary.trips));
			params.put("tot", Double.toString(latestSummary.sales));
			params.put("tic", Integer.toString(latestSummary.tickets));
			params.put("can", Integer.toString(latestSummary.cancelled));
			params.put("adu", Integer.toString(latestSummary.adults));
			params.put("chi", Integer.toString(latestSummary.children));
			params.put("lug", Integer.toString(latestSummary.luggage));
			params.put("pas", Integer.toString(latestSummary.passes));
			params.put("exp", Double.toString(latestSummary.totalExpenses));
			params.put("nol", latestSummary.notes);
			params.put("exl", latestSummary.expenses);
			params.put("rep", latestSummary.dailyReport);
			params.put("sps", latestSummary.passStats);
			params.put("sys", latestSummary.paymentStats);
		}

		// Fetch the latest trip summary and send to the server
		TicketSession.TripSummary latestTripSummary = TicketDatabase
				.getInstance()
				.getLatestTripSale();
		// Same for the pending trip record, keyed by "tdt". "tro" and "tdi" are looked up in
		// RouteData by the trip number.
		if (latestTripSummary != null) {
			params.put("tdt", Long.toString(latestTripSummary.dateTime));
			params.put("trn", Integer.toString(latestTripSummary.tripNumber));
			params.put("tto", Double.toString(latestTripSummary.sales));
			params.put("tti", Integer.toString(latestTripSummary.tickets));
			params.put("tca", Integer.toString(latestTripSummary.cancelled));
			params.put("tad", Integer.toString(latestTripSummary.adults));
			params.put("tch", Integer.toString(latestTripSummary.children));
			params.put("tlu", Integer.toString(latestTripSummary.luggage));
			params.put("tpa", Integer.toString(latestTripSummary.passes));
			params.put("tre", latestTripSummary.tripReport);
			params.put("tps", latestTripSummary.passStats);
			params.put("tys", latestTripSummary.paymentStats);
			params.put("tro", routeData.getRouteDescription(latestTripSummary.tripNumber));
			params.put("tdi", routeData.getRouteFlag(latestTripSummary.tripNumber).toString());
		}

		// Attach location parameters to the request
		if (mLocation != null) {
			// Location keys are added only for a fix under 1000 m accuracy: a 1200 m fix is left
			// out. The bearing is rounded, so 359.6 becomes 360. Any exception is only printed, so
			// the body is still returned without location keys.
			try {
				Location myLocation = mLocation.getLocation();
				if (myLocation != null && myLocation.getAccuracy() < 1000) {
					params.put("tim", Long.toString(myLocation.getTime()));
					params.put("lat", Double.toString(myLocation.getLatitude()));
					params.put("lon", Double.toString(myLocation.getLongitude()));
					params.put("spe", Double.toString(myLocation.getSpeed()));
					params.put("bea", Integer.toString(Math.round(myLocation.getBearing())));
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		return params;

	}

	/**
	 * Creates the tracker at most once; synchronized so two callers cannot both see null and build
	 * two trackers.
	 */
	synchronized public void startLocation() {

		if (mLocation == null)
			mLocation = new GpsTracker(context, this);

	}

	/**
	 * routesModified goes to the server as "mod". The StringBuilder passed to postWithHeader
	 * starts as the header name "Route-Modified", and whatever it holds afterwards is stored as
	 * the new route-modified value once the file is written.
	 */
	synchronized public void fetchRoutes(String routesModified) {

		// Fetch the list of routes from the server
		try {
			// Without a UID, or while another request runs, nothing is sent and the message is
			// left unchanged.
			if (mDeviceUid == null || mDeviceUid.isEmpty() || isBusy) {
				Log.d("RemoteClient", "getRouteFile: UID = " + mDeviceUid
						+ ", isBusy = " + isBusy);
				return;
			}
			else if (RouteData.getInstance().getSelectedRoute() >= 0) {
				Log.d("RemoteClient", "getRouteFile: Day still open. " +
						"Calling postTicketStats() ...");
				postTicketStats();
				message = App.getInstance().getApplicationContext().getString(R.string.message_registration_ticketing_open);
				return;
			}

			final HashMap<String, String> params = buildParams();

			// Keys added after buildParams; they overwrite any same-named keys.
			params.put("fun", "get-routes");
			params.put("uid", mDeviceUid);
			params.put("ver", mVersion);
			params.put("mod", routesModified);

			// Set before the worker starts, so a call in the meantime finds the client busy
			isBusy = true;
			new Thread(new Runnable() {
				public void run() {
					isFileSaved = false;
					StringBuilder sb = new StringBuilder();
					StringBuilder updateString = new StringBuilder(
							"Route-Modified");

					try {

						int responseCode;
						StringBuffer response = new StringBuffer();
						responseCode = HttpPost.postWithHeader(
								SERVER_URL, params,
								response,
								updateString);
						// A 401 drops the registration, so later requests stop until the device
						// registers again.
						if (responseCode == 401) {
							clearRegistration();
						}
						else if (responseCode == 200) {
							// Parse settings and routes from the response
							String[] lines = new String(response).split("\n");
							SharedPreferences.Editor editor = prefs.edit();
							boolean changed = false;
							for (String line : lines) {
								// The appended space keeps a trailing empty value.
								// "pref_print_header," splits into two parts, the second a single
								// space, so the setting is applied. Without the space, split drops
								// the trailing empty string, and the line would fall to the route
								// file. Only settings[1] is used, so "pref_print_header,A,B"
								// stores "A ".
								String[] settings = (line + " ").split(",");
								// Lines without a comma, such as plain route lines, go straight to
								// the route file.
								if (settings.length < 2) {
									sb.append(line).append('\n');
									continue;
								}
								switch (settings[0].trim()) {
									// Only a value of exactly "true" enables the device; any other
									// value disables it.
									case "app_state_device_enable":
										if (settings[1].trim().equals("true"))
											enableDevice();
										else disableDevice();
										break;
									case "app_state_device_name":
										TicketSession.getInstance()
												.setDeviceName(settings[1].trim());
										break;
									case "app_state_ticket_prefix":
										TicketSession.getInstance()
												.setTicketPrefix(settings[1].trim());
										break;
									case "pref_print_ignore_error":
										// Boolean settings are true only for the exact text "true"
										// after trimming; "True" or "1" store false.
										editor.putBoolean(
												"pref_print_ignore_error",
												settings[1].trim().equals("true"));
										changed = true;
										break;
									case "pref_pin":
										// The PIN is stored in its Md5Hasher-hashed form, not as
										// received.
										editor.putString("pref_pin",
												Md5Hasher.hashWithDeviceId(settings[1].trim()));
										changed = true;
										break;
									case "pref_beep_enable":
										editor.putBoolean(
												"pref_beep_enable",
												settings[1].trim().equals("true"));
										changed = true;
										break;
									case "pref_proximity_off":
										editor.putBoolean(
												"pref_proximity_off",
												settings[1].trim().equals("true"));
										changed = true;
										break;
									case "pref_stage_lock_enable":
										editor.putBoolean(
												"pref_stage_lock_enable",
												settings[1].trim().equals("true"));
										changed = true;
										break;
									case "pref_group_tickets_enable":
										editor.putBoolean(
												"pref_group_tickets_enable",
												settings[1].trim().equals("true"));
										changed = true;
										break;
									case "pref_child_tickets_enable":
										editor.putBoolean(
												"pref_child_tickets_enable",
												settings[1].trim().equals("true"));
										changed = true;
										break;
									case "pref_child_rate":
										// Numeric settings are parsed and stored back as text, so
										// " 08 " becomes "8". A value that does not parse is
										// printed and skipped, and changed keeps its previous
										// value.
										try {
											editor.putString("pref_child_rate", Integer
													.valueOf(settings[1].trim())
													.toString());
											changed = true;
										}
										catch (Exception e) {
											e.printStackTrace();
										}
										break;
									case "pref_pass_enable":
										editor.putBoolean(
												"pref_pass_enable",
												settings[1].trim().equals("true"));
										changed = true;
										break;
									case "pref_luggage_enable":
										editor.putBoolean(
												"pref_luggage_enable",
												settings[1].trim().equals("true"));
										changed = true;
										break;
									case "pref_cancel_last_enable":
										editor.putBoolean(
												"pref_cancel_last_enable",
												settings[1].trim().equals("true"));
										changed = true;
										break;
									case "pref_print_confirmation":
										editor.putBoolean(
												"pref_print_confirmation",
												settings[1].trim().equals("true"));
										changed = true;
										break;
									case "pref_print_pass_origin_destination":
										editor.putBoolean(
												"pref_print_pass_origin_destination",
												settings[1].trim().equals("true"));
										changed = true;
										break;
									case "pref_print_cancel":
										editor.putBoolean("pref_print_cancel",
												settings[1].trim()
														.equals("true"));
										changed = true;
										break;
									case "pref_print_id":
										editor.putBoolean("pref_print_id",
												settings[1].trim().equals("true"));
										changed = true;
										break;
									case "pref_print_device_name":
										editor.putBoolean(
												"pref_print_device_name",
												settings[1].trim().equals("true"));
										changed = true;
										break;
									case "pref_print_width":
										try {
											editor.putString("pref_print_width", Integer
													.valueOf(settings[1].trim())
													.toString());
											changed = true;
										}
										catch (Exception e) {
											e.printStackTrace();
										}
										break;
									case "pref_print_header":
										// Header and footer are stored untrimmed, including the
										// space appended before splitting: "pref_print_header, Hi"
										// stores " Hi ".
										editor.putString("pref_print_header",
												settings[1]);
										changed = true;
										break;
									case "pref_print_footer":
										editor.putString("pref_print_footer",
												settings[1]);
										changed = true;
										break;

									case "pref_ticket_batch_size":
										try {
											editor.putString("pref_ticket_batch_size", Integer
													.valueOf(settings[1].trim())
													.toString());
											changed = true;
										}
										catch (Exception e) {
											e.printStackTrace();
										}
										break;
									case "pref_ticket_stats_count":
										try {
											editor.putString("pref_ticket_stats_count", Integer
													.valueOf(settings[1].trim())
													.toString());
											changed = true;
										}
										catch (Exception e) {
											e.printStackTrace();
										}
										break;
									case "pref_currency_decimal_places":
										try {
											editor.putString("pref_currency_decimal_places", Integer
													.valueOf(settings[1].trim())
													.toString());
											changed = true;
										}
										catch (Exception e) {
											e.printStackTrace();
										}
										break;
									case "pref_currency_rounding":
										try {
											// Parsed as a double, so "1" is stored as "1.0" and
											// "0.5" stays "0.5".
											editor.putString("pref_currency_rounding", Double
													.valueOf(settings[1].trim())
													.toString());
											changed = true;
										}
										catch (Exception e) {
											e.printStackTrace();
										}
										break;

									case "pref_geofence_strict":
										editor.putBoolean(
												"pref_geofence_strict",
												settings[1].trim().equals("true"));
										changed = true;
										break;

									case "pref_usb_printer":
										editor.putBoolean(
												"pref_usb_printer",
												settings[1].trim().equals("true"));
										changed = true;
										break;
									case "pref_notes_on_open":
										editor.putBoolean(
												"pref_notes_on_open",
												settings[1].trim().equals("true"));
										changed = true;
										break;

									case "pref_print_charset":
										editor.putString("pref_print_charset", settings[1].trim());
										changed = true;
										break;

									case "pref_ticketheading_start":
										editor.putString("pref_ticketheading_start", settings[1].trim());
										changed = true;
										break;
									case "pref_ticketheading_end":
										editor.putString("pref_ticketheading_end", settings[1].trim());
										changed = true;
										break;
									case "pref_busname_start":
										editor.putString("pref_busname_start", settings[1].trim());
										changed = true;
										break;
									case "pref_busname_end":
										editor.putString("pref_busname_end", settings[1].trim());
										changed = true;
										break;
									case "pref_ticketnumber_start":
										editor.putString("pref_ticketnumber_start", settings[1].trim());
										changed = true;
										break;
									case "pref_ticketnumber_end":
										editor.putString("pref_ticketnumber_end", settings[1].trim());
										changed = true;
										break;
									case "pref_routeinfo_start":
										editor.putString("pref_routeinfo_start", settings[1].trim());
										changed = true;
										break;
									case "pref_routeinfo_end":
										editor.putString("pref_routeinfo_end", settings[1].trim());
										changed = true;
										break;
									case "pref_faretotal_start":
										editor.putString("pref_faretotal_start", settings[1].trim());
										changed = true;
										break;
									case "pref_faretotal_end":
										editor.putString("pref_faretotal_end", settings[1].trim());
										changed = true;
										break;
									case "pref_pass_start":
										editor.putString("pref_pass_start", settings[1].trim());
										changed = true;
										break;
									case "pref_pass_end":
										editor.putString("pref_pass_end", settings[1].trim());
										changed = true;
										break;

									case "pref_logo":
										editor.putString("pref_logo", settings[1].trim());
										changed = true;
										// Besides being saved, the logo is handed at once to both
										// printer classes, so it applies without reading the
										// preference again.
										BluetoothPrinter.setPrintBytes(settings[1].trim());
										UsbPrinter.setHeader(settings[1].trim());
										break;

									case "pref_payment_sms_timeout_seconds":
										try {
											editor.putString("pref_payment_sms_timeout_seconds",
													Integer
															.valueOf(settings[1].trim())
															.toString());
											changed = true;
										}
										catch (Exception e) {
											e.printStackTrace();
										}
										break;

									default:
										// Unknown "pref_" keys, and keys commented out with a
										// leading apostrophe such as "' pref_x", are dropped. Any
										// other line, including route data containing commas, goes
										// to the route file.
										if (settings[0].trim().startsWith("pref_") ||
												settings[0].trim().matches("^' *pref_.*$"))
											Log.d("RemoteClient", "Unknown/commented preference ignored: " +
													settings[0].trim());
										else {
											sb.append(line).append('\n');
										}
										break;
								}
							}
							// All settings from one response are applied in a single write, and
							// only if at least one changed.
							if (changed)
								editor.apply();

							// If writing fails, the route-modified value is not updated and
							// isFileSaved stays false, so the next fetch sends the old "mod"
							// again.
							try (FileOutputStream out = new FileOutputStream(mFile)) {
								out.write(sb.toString().trim().getBytes());
								out.close();
								TicketSession.getInstance().setRouteModified(updateString.toString());
								isFileSaved = true;
							}
							catch (Exception e) {
								Log.wtf("getRoutesFile", e.getMessage());
								e.printStackTrace();
							}
						}
						else {
							Log.d("RemoteClient",
									"HTTP CODE: " + responseCode + "\n" + response);
							// A 410 reports that the route file is unmodified; the file is left
							// untouched.
							if (responseCode == 410)
								message = App.getInstance().getApplicationContext().getString(R.string.message_registration_routefile_unmodified);
						}

						// On 200 or 410 the pending records in this request count as delivered.
						// Each is deleted by the timestamp it was sent with. sent becomes true
						// only when a delete succeeds and rows of that table remain; for example,
						// three trip records leave two after the delete, so the next is sent at
						// once.
						if (responseCode == 200 || responseCode == 410) {
							UpdateAlarmReceiver.lastUpdate = new Date();
							boolean sent = false;
							if (params.get("tdt") != null) {
								long tripStamp = Long.parseLong(params.get("tdt"));
								if (!TicketDatabase.getInstance().deleteTripSale(tripStamp))
									Log.d("RemoteClient", "getRouteFile() failed to delete trip sales stats for date = " + tripStamp);
								else if (TicketDatabase.getInstance().getTripSalesCount() > 0)
									sent = true;
							}
							if (params.get("dat") != null) {
								long salesStamp = Long.parseLong(params.get("dat"));
								if (!TicketDatabase.getInstance().deleteSale(salesStamp))
									Log.d("RemoteClient", "getRouteFile() failed to delete daily sales stats for date = " + salesStamp);
								else if (TicketDatabase.getInstance().getSalesCount() > 0)
									sent = true;
							}
							// If records remain, the next one is sent at once. isBusy must be
							// cleared first, because postTicketStats returns early while it is
							// set. The new request then holds isBusy, so it is left to clear it.
							if (sent) {
								isBusy = false; // Prevent skipping re-send
								postTicketStats();
								return;
							}
						}
					}
					catch (Exception e) {
						Log.wtf("getRoutesFile", e.getMessage());
					}

					// Reached on every path except the chained send, which leaves isBusy to the
					// new request.
					isBusy = false;
				}

			}).start();
		}
		catch (Exception e) {
			e.printStackTrace();
		}

	}

	// Sends the current location to the server asynchronously
	synchronized void postLocation() {

		try {
			if (mDeviceUid == null || mDeviceUid.isEmpty() || mLocation == null || mLocation.getLocation() == null ||
					isBusy || !RouteData.deviceEnable) {
				Log.d("RemoteClient", "postLocation: mDeviceEnabled = " + RouteData.deviceEnable +
						", DeviceID = " + mDeviceUid +
						(mLocation != null ? ", Location = " + mLocation.getLocation() :
								", GPS not available/disabled") +
						", isBusy = " + isBusy);
				return;
			}

			final HashMap<String, String> params = buildParams();

			params.put("fun", "location");
			params.put("uid", mDeviceUid);
			params.put("ver", mVersion);

			// Set before the worker starts, so a call in the meantime finds the client busy
			isBusy = true;
			new Thread(new Runnable() {
				public void run() {
					int responseCode;
					StringBuffer response = new StringBuffer();
					try {
						responseCode = HttpPost.post(
								SERVER_URL,
								params, response);

						// On failure nothing is deleted; the records stay for the next request.
						if (responseCode != 200)
							response = new StringBuffer("Error: " + responseCode +
									"\n" + response);
						else {
							UpdateAlarmReceiver.lastUpdate = new Date();
							boolean sent = false;
							if (params.get("tdt") != null) {
								long tripStamp = Long.parseLong(params.get("tdt"));
								if (!TicketDatabase.getInstance().deleteTripSale(tripStamp))
									Log.d("RemoteClient", "postLocation() failed to delete trip sales stats for date = " + tripStamp);
								else if (TicketDatabase.getInstance().getTripSalesCount() > 0)
									sent = true;
							}
							if (params.get("dat") != null) {
								long salesStamp = Long.parseLong(params.get("dat"));
								if (!TicketDatabase.getInstance().deleteSale(salesStamp))
									Log.d("RemoteClient", "postLocation() failed to delete daily sales stats for date = " + salesStamp);
								else if (TicketDatabase.getInstance().getSalesCount() > 0)
									sent = true;
							}
							// The new request holds isBusy, so it is left to clear it
							if (sent) {
								isBusy = false; // Prevent skipping re-send
								postTicketStats();
								return;
							}
						}

						Log.d("RemoteClient", response.toString());
					}
					catch (Exception e) {
						e.printStackTrace();
					}

					isBusy = false;
				}

			}).start();
		}
		catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Uploads the pending daily and trip records. It checks the same UID and busy guard as
	 * fetchRoutes, but is also skipped while the device is disabled.
	 */
	synchronized public void postTicketStats() {

		try {
			if (mDeviceUid == null || mDeviceUid.isEmpty() || isBusy || !RouteData.deviceEnable) {
				Log.d("RemoteClient", "postTicketStats: mDeviceEnabled = " + RouteData.deviceEnable + ", UID = " + mDeviceUid + ", isBusy = " + isBusy);
				return;
			}

			final HashMap<String, String> params = buildParams();

			params.put("fun", "ticket-stats");
			params.put("uid", mDeviceUid);
			params.put("ver", mVersion);

			// Set before the worker starts, so a call in the meantime finds the client busy
			isBusy = true;
			new Thread(new Runnable() {
				public void run() {

					int responseCode;
					StringBuffer response = new StringBuffer();
					try {
						responseCode = HttpPost.post(
								SERVER_URL,
								params, response);

						// Non-200 responses are only logged; the records are kept and sent again
						// by a later request.
						if (responseCode != 200)
							response = new StringBuffer("Error: " + responseCode +
									"\n" + response);
						else {
							UpdateAlarmReceiver.lastUpdate = new Date();
							boolean updated = false;
							if (params.get("tdt") != null) {
								long tripStamp = Long.parseLong(params.get("tdt"));
								if (!TicketDatabase.getInstance().deleteTripSale(tripStamp))
									Log.d("RemoteClient", "postTicketStats() failed to delete trip sales stats for date = " + tripStamp);
								else if (TicketDatabase.getInstance().getTripSalesCount() > 0)
									updated = true;
							}
							if (params.get("dat") != null) {
								long salesStamp = Long.parseLong(params.get("dat"));
								if (!TicketDatabase.getInstance().deleteSale(salesStamp))
									Log.d("RemoteClient", "postTicketStats() failed to delete daily sales stats for date = " + salesStamp);
								else if (TicketDatabase.getInstance().getSalesCount() > 0)
									updated = true;
							}
							// Each call sends and deletes one trip record and one daily record. It
							// then calls itself until both tables are empty or a delete fails. The
							// new request holds isBusy, so it is left to clear it.
							if (updated) {
								isBusy = false; // Prevent skipping re-send
								// The call runs on this worker thread and starts a new worker,
								// then this one returns. For example, two daily records and no
								// trip record: the first pass deletes one and finds one left; the
								// second deletes the last, finds none and clears isBusy.
								postTicketStats(); // Send the next sales record (if any)
								return;
							}
						}

						Log.d("RemoteClient", response.toString());

					}
					catch (Exception e) {
						e.printStackTrace();
					}

					isBusy = false;
				}

			}).start();
		}
		catch (Exception e) {
			e.printStackTrace();
		}

	}

	// Send a one-time registration request
	synchronized public void registerDevice(final String deviceKey) {

		message = "";

		if (isBusy) {
			Log.d("RemoteClient", "isBusy = " + isBusy);
			return;
		}

		final HashMap<String, String> params = new HashMap<String, String>();
		params.put("fun", "register-device");
		params.put("uid", "");
		params.put("ver", mVersion);
		params.put("key", deviceKey);
		params.put("dev", DeviceId.getDeviceName());
		params.put("not", DeviceId.getDeviceId());

		new Thread(new Runnable() {
			public void run() {
				isBusy = true;
				isRegistered = false;
				isFileSaved = false;
				try {
					// The key length is checked on the worker. A five-character key such as
					// "12345" sets the invalid-length message and sends nothing.
					if (deviceKey.length() != 6) {
						Log.d("RemoteClient", "Invalid DeviceKey in Shared Preferences.");
						message = App.getInstance().getApplicationContext().getString(R.string.message_registration_invalid_key_length);
					}
					else {
						Log.d("RemoteClient", "Registering with device key");

						int responseCode;
						StringBuffer response = new StringBuffer();
						responseCode = HttpPost.post(
								SERVER_URL,
								params, response);
						// Each non-200 code picks a message: 400 invalid key, 201 not authorised,
						// 402 limit exceeded, and anything else server unreachable. isRegistered
						// stays false.
						if (responseCode != 200) {
							response = new StringBuffer(responseCode + "\n" + response);
							switch (responseCode) {
								case 400:
									message = App.getInstance().getApplicationContext().getString(R.string.message_registration_invalid_key);
									break;
								case 201:
									message = App.getInstance().getApplicationContext().getString(R.string.message_registration_not_authorised);
									break;
								case 402:
									message = App.getInstance().getApplicationContext().getString(R.string.message_registration_limit_exceeded);
									break;
								default:
									message = App.getInstance().getApplicationContext().getString(R.string.message_registration_server_unreachable);
							}
						}
						else {
							// The response body is the device UID
							if (mDeviceUid.equals(response.toString().trim()))
								Log.d("RemoteClient", "No change in UID: " + response.toString());
							else {
								// The trimmed body becomes the UID in memory and in TicketSession,
								// so later requests, and later clients built from the session, use
								// it.
								mDeviceUid = response.toString().trim();
								TicketSession.getInstance().setDeviceUid(mDeviceUid);
							}
							isRegistered = true;
						}

						Log.d("RemoteClient", response.toString());
					}

				}
				catch (Exception e) {
					Log.d("RemoteClient", e.getMessage());
				}
				isBusy = false;
			}

		}).start();

	}

	/**
	 * Forwards a new update rate to the tracker; it has no effect when GPS is not in use.
	 */
	public void onLocationUpdate(long time, float speed) {
		if (mLocation != null)
			mLocation.setUpdateFrequency(time, speed);
	}

	/**
	 * Holds isBusy while the device identity is wiped, so no new request starts partway through.
	 * It empties the UID, device name and ticket prefix, turns strict geofencing off in memory and
	 * in preferences, and sets the last update time to 0 ms.
	 */
	public synchronized void clearRegistration() {

		isBusy = true;
		isRegistered = false;
		isFileSaved = false;

		try {
			mDeviceUid = "";
			TicketSession.getInstance().setDeviceUid("");
			RouteData.geofenceStrict = false;
			// Reset the last update time
			UpdateAlarmReceiver.lastUpdate.setTime(0);
			prefs.edit()
					.putBoolean("pref_geofence_strict", false)
					.apply();
			TicketSession.getInstance()
					.setDeviceName("");
			TicketSession.getInstance()
					.setTicketPrefix("");
		}
		catch (Exception e) {
			Log.d("RemoteClient", e.getMessage());
		}

		isBusy = false;

	}

	/**
	 * Clears the in-memory flag checked by postTicketStats and postLocation and saves it.
	 * fetchRoutes does not check the flag, so a later fetch can turn the device back on.
	 */
	private synchronized void disableDevice() {

		RouteData.deviceEnable = false;
		prefs.edit()
				.putBoolean("app_state_device_enable", false)
				.apply();

	}

	/**
	 * Counterpart of disableDevice: sets the flag read by the request guards and saves it under
	 * the same preference key.
	 */
	private synchronized void enableDevice() {

		RouteData.deviceEnable = true;
		prefs.edit()
				.putBoolean("app_state_device_enable", true)
				.apply();

	}

}
