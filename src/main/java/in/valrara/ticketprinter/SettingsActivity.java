/*
 * Hosts the settings screen: a PIN gate in the activity and a preference fragment that wires up
 * each editable setting. onResume shows a PIN dialog when a PIN is stored and pinLockState reports
 * expiry. onPause resets or marks that throttle depending on whether the last entered PIN hash
 * matched. The fragment hides registration-only preferences from unregistered devices and hands
 * the remote-management key to DeviceKeyChangeListener, whose poller thread reaches the UI through
 * postToMainThread. On back, a pending reloadRequired flag is reported to the caller as result
 * code 1 and then cleared.
 */
package in.valrara.ticketprinter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;

import app.database.ActionThrottle;
import app.database.Md5Hasher;
import app.database.RouteData;

public class SettingsActivity extends AppCompatActivity {
	/**
	 * Shared throttle behind the PIN prompt: onResume asks for the PIN only while isExpired is
	 * true, and onPause and the dialog buttons call reset or markAction on it.
	 */
	private static final ActionThrottle pinLockState = ActionThrottle.getInstance();
	/**
	 * Set by registration progress and by opening the route editor while unregistered; read and
	 * cleared in onBackPressed.
	 */
	private static boolean reloadRequired = false;
	private static SharedPreferences prefs;
	/**
	 * Hash of the PIN last typed in the dialog. It is static, so it outlives a single activity
	 * instance and onPause can compare it with storedPin.
	 */
	private static String enteredPin = "";
	/**
	 * Hashed PIN from "pref_pin"; empty means no PIN is set. Reread in onResume because the
	 * fragment may have changed it.
	 */
	private static String storedPin = "";
	/**
	 * Bound to the main looper, so Runnables posted from the registration poller thread run on the
	 * UI thread.
	 */
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Held in fields so onPause can dismiss whichever dialog is open.
	 */
	private       AlertDialog      wrongPinDialog = null;
	private       AlertDialog      pinDialog = null;

	static void setReloadRequired(final boolean value) {
		reloadRequired = value;
	}

	static void postToMainThread(Runnable action) {
		mainHandler.post(action);
	}

	/**
	 * Shows a long snackbar on the activity's content view with the given string resource.
	 */
	public static void showSnackbar(Activity activity, int messageID) {
		Snackbar.make(
				activity.findViewById(android.R.id.content), activity.getString(messageID),
				Snackbar.LENGTH_LONG
		).setActionTextColor(activity.getResources().getColor(R.color.teal)).show();
	}

	@Override
	public Intent getSupportParentActivityIntent() {
		onBackPressed();
		finish();
		return null;
	}

	@Override
	public void onBackPressed() {
		// Reloads the stored preferences into RouteData before returning to the caller.
		RouteData.loadPreferences();
		final Intent intent = new Intent(this, getIntent().getClass());
		// Result code 1 is set only when a reload is pending; the flag is cleared either way so
		// the next visit starts false.
		if ( reloadRequired )
			setResult(1, intent);
		reloadRequired = false;
		super.onBackPressed();
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Display the fragment as the main content.
		getFragmentManager().beginTransaction()
		                    .replace(android.R.id.content, new SettingsFragment()).commit();
		final ActionBar actionBar = getSupportActionBar();
		if ( actionBar != null )
			actionBar.setDisplayHomeAsUpEnabled(true);
		// prefs is assigned here and read again in onResume.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		storedPin = prefs.getString("pref_pin", "");
		/*legacy settings code*/
		if ( prefs.contains("pref_pin_enable") ) {
			if ( !prefs.getBoolean("pref_pin_enable", true)
					|| storedPin.equals(Md5Hasher.hashWithDeviceId("12345")) ) {
				prefs.edit().putString("pref_pin", "").apply();
				storedPin = "";
			}
			prefs.edit().remove("pref_pin_enable").apply();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// A matching PIN hash marks an action on the throttle, and anything else resets it.
		if ( !enteredPin.equals(storedPin) ) pinLockState.reset();
		else pinLockState.markAction();
		// Open dialogs are dismissed when pausing and the throttle is reset; the next onResume
		// builds fresh ones.
		if ( wrongPinDialog != null && wrongPinDialog.isShowing() ) {
			wrongPinDialog.dismiss();
			pinLockState.reset();
		}
		if ( pinDialog != null && pinDialog.isShowing() ) {
			pinDialog.dismiss();
			pinLockState.reset();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		storedPin = prefs.getString("pref_pin", "");
		final boolean pinEnabled = !storedPin.isEmpty();
		// With no stored PIN (empty string), the prompt is never shown, whatever the throttle
		// state.
		if ( pinLockState.isExpired() && pinEnabled ) {
			wrongPinDialog = new AlertDialog.Builder(this)
					.setMessage(getString(R.string.message_wrong_pin))
					.setNeutralButton(getString(R.string.main_ok), null).create();
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.action_settings_locked));
			builder.setIcon(R.drawable.ic_settings_white_24dp);
			final EditText pinInput = new EditText(this);
			// Numeric keyboard with masked digits.
			pinInput.setInputType(InputType.TYPE_NUMBER_VARIATION_PASSWORD | InputType.TYPE_CLASS_NUMBER);
			pinInput.setOnEditorActionListener(new OnEditorActionListener() {
				@Override
				public boolean onEditorAction (
						TextView v, int actionId, KeyEvent event) {
					// The keyboard's Done triggers the positive button, so its PIN check below
					// runs; false keeps the default IME handling.
					if ( actionId == EditorInfo.IME_ACTION_DONE )
						pinDialog
								.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
					return false;
				}
			});
			builder.setMessage(getString(R.string.message_enter_pin));
			builder.setCancelable(false);
			builder.setView(pinInput);
			// Cancel resets the throttle, forgets the entered PIN and closes settings, so the
			// screen can't be used without the PIN.
			builder.setNegativeButton(
					getString(R.string.main_cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							pinLockState.reset();
							enteredPin = "";
							finish();
						}
					}
			);
			// An empty listener here makes the dialog create the button; the real check is
			// attached after show().
			builder.setPositiveButton(getString(R.string.main_ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
						}
					}
			);
			pinDialog = builder.create();
			Window window = pinDialog.getWindow();
			// The soft keyboard opens with the dialog, so the PIN can be typed at once.
			if ( window != null )
				window.setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
				);
			pinDialog.show();
			pinInput.requestFocus();
			// The listener is set on the button view after show() so AlertDialog's auto-dismiss is
			// bypassed. A wrong PIN then leaves the dialog open with the field cleared.
			pinDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener
					(new View.OnClickListener() {
						@Override
						public void onClick(final View view) {
							// The typed PIN is hashed with the device id and compared with the
							// stored hash; a match closes the dialog.
							enteredPin = Md5Hasher.hashWithDeviceId(pinInput.getText().toString());
							if ( enteredPin.equals(storedPin) ) {
								pinDialog.dismiss();
							} else {
								pinInput.setText("");
								pinLockState.reset();
								wrongPinDialog.show();
							}
						}
					});
		}
	}

	/**
	 * Preference screen loaded from R.xml.settings; each handler below is attached once in
	 * onCreate.
	 */
	@SuppressWarnings("deprecation")
	public static class SettingsFragment
			extends PreferenceFragment {
		@Override
		public void onCreate(final Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.settings);
			final PreferenceCategory ticketCategory =
					(PreferenceCategory) findPreference("Ticket");
			final PreferenceCategory printCategory = (PreferenceCategory) findPreference("Print");
			final CheckBoxPreference geofenceStrictPreference =
					(CheckBoxPreference) findPreference("pref_geofence_strict");
			final CheckBoxPreference printDeviceNamePreference =
					(CheckBoxPreference) findPreference("pref_print_device_name");
			// For unregistered devices, geofence strict is unchecked and both registration-only
			// preferences are removed; RegistrationProgressUpdater adds them back after
			// registration.
			if ( !App.getInstance().remoteClient.isRegistered ) {
				geofenceStrictPreference.setChecked(false);
				ticketCategory.removePreference(geofenceStrictPreference);
				printCategory.removePreference(printDeviceNamePreference);
			}
			/*PIN***********************************************/
			final EditTextPreference pinPreference =
					(EditTextPreference) findPreference("pref_pin");
			// On each open, Done is mapped to the OK button and the field is cleared, so entry
			// starts empty.
			pinPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(final Preference preference) {
					final EditText editText = pinPreference.getEditText();
					editText.setOnEditorActionListener(new OnEditorActionListener() {
						@Override
						public boolean onEditorAction (
								final TextView v, final int actionId, final KeyEvent event) {
							if ( actionId == EditorInfo.IME_ACTION_DONE ) {
								final AlertDialog pinAlertDialog =
										(AlertDialog) pinPreference.getDialog();
								// performClick runs inside try so a failure to click is ignored.
								try {pinAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
								                   .performClick();} catch ( Exception ignored ) {}
							}
							return false;
						}
					});
					editText.setText("");
					editText.requestFocus();
					return true;
				}
			});
			// A non-empty PIN such as "4321" is saved as Md5Hasher.hashWithDeviceId("4321"). An
			// empty one is saved as empty, which turns the PIN off, and shows a snackbar.
			pinPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				@SuppressWarnings("all")
				public boolean onPreferenceChange(
						final Preference preference, final Object newValue) {
					Object value = newValue;
					if ( !value.toString().isEmpty() )
						value = Md5Hasher.hashWithDeviceId(value.toString());
					else showSnackbar(getActivity(),
							R.string.message_pin_disabled
					);
					pinPreference.getEditor().putString(
							"pref_pin", value.toString()
					).apply();
					// false stops the framework from also persisting the raw text, so only the
					// value written above is kept.
					return false;
				}
			});
			/*REMOTE MANAGEMENT********************************************/
			final EditTextPreference remoteManagementPreference =
					(EditTextPreference) findPreference("pref_remote_management");
			// setup remote management dialog message to display clickable link.
			final SpannableString remoteManagementDialogMessage =
					new SpannableString(remoteManagementPreference.getDialogMessage());
			// Makes addresses in the dialog message clickable.
			Linkify.addLinks(remoteManagementDialogMessage, Linkify.ALL);
			remoteManagementPreference.setDialogMessage(remoteManagementDialogMessage);
			// The dialog's OK is relabeled so confirming the key reads as registering.
			remoteManagementPreference.setPositiveButtonText(getString(R.string.action_register));
			remoteManagementPreference.setOnPreferenceClickListener(new Preference
					.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(
						final Preference preference) {
					final EditText editText = remoteManagementPreference.getEditText();
					editText.setOnEditorActionListener(new OnEditorActionListener() {
						@Override
						public boolean onEditorAction (
								TextView v, int actionId, KeyEvent event) {
							if ( actionId == EditorInfo.IME_ACTION_DONE ) {
								final AlertDialog remoteManagementAlertDialog =
										(AlertDialog) remoteManagementPreference.getDialog();
								remoteManagementAlertDialog
										.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
							}
							return false;
						}
					});
					// Selecting the current key lets typing replace it.
					editText.selectAll();
					editText.requestFocus();
					return true;
				}
			});
			// Key changes go to DeviceKeyChangeListener along with the preferences it re-enables
			// or hides.
			remoteManagementPreference.setOnPreferenceChangeListener(new DeviceKeyChangeListener(
					this, geofenceStrictPreference,
					ticketCategory, printCategory, printDeviceNamePreference
			));
			/*ROUTE EDITOR*************************************************/
			final Preference routeEditPreference = findPreference("pref_route_edit");
			routeEditPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(final Preference preference) {
					// Opening the route editor while unregistered marks settings for a reload on
					// back.
					if ( !App.getInstance().remoteClient.isRegistered )
						setReloadRequired(true);
					try {
						// The editor is started only while the fragment is attached, since
						// getActivity is needed for the intent.
						if ( isAdded() ) {
							final Intent intent = new Intent(
									getActivity(), EditRoutesActivity.class
							);
							startActivity(intent);
						}
					} catch ( Exception e ) {
						e.printStackTrace();
					}
					return true;
				}
			});
			/*TICKET BATCH SIZE********************************************/
			final EditTextPreference ticketBatchSizePreference =
					(EditTextPreference) findPreference("pref_ticket_batch_size");
			// Same pattern as the fields below: Done submits through OK, and the existing value is
			// selected so typing replaces it.
			ticketBatchSizePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(
						final Preference preference) {
					final EditText editText = ticketBatchSizePreference.getEditText();
					editText.setOnEditorActionListener(new OnEditorActionListener() {
						@Override
						public boolean onEditorAction (
								TextView v, int actionId, KeyEvent event) {
							if ( actionId == EditorInfo.IME_ACTION_DONE ) {
								final AlertDialog ticketBatchSizeAlertDialog =
										(AlertDialog) ticketBatchSizePreference.getDialog();
								ticketBatchSizeAlertDialog
										.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
							}
							return false;
						}
					});
					editText.selectAll();
					editText.requestFocus();
					return true;
				}
			});
			// The batch-size preference gets its listener but is then removed from the ticket
			// category, so it isn't shown there.
			ticketCategory.removePreference(ticketBatchSizePreference);
			/*CHILD RATE***************************************************/
			final EditTextPreference childRatePreference =
					(EditTextPreference) findPreference("pref_child_rate");
			// Done submits the child rate through the dialog's OK button.
			childRatePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(
						final Preference preference) {
					final EditText editText = childRatePreference.getEditText();
					editText.setOnEditorActionListener(new OnEditorActionListener() {
						@Override
						public boolean onEditorAction (
								TextView v, int actionId, KeyEvent event) {
							if ( actionId == EditorInfo.IME_ACTION_DONE ) {
								final AlertDialog childRateAlertDialog =
										(AlertDialog) childRatePreference.getDialog();
								childRateAlertDialog
										.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
							}
							return false;
						}
					});
					editText.selectAll();
					editText.requestFocus();
					return true;
				}
			});
			/*PRINT WIDTH********************************************/
			final EditTextPreference printWidthPreference =
					(EditTextPreference) findPreference("pref_print_width");
			// Done submits the print width through the dialog's OK button.
			printWidthPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(
						final Preference preference) {
					final EditText editText = printWidthPreference.getEditText();
					editText.setOnEditorActionListener(new OnEditorActionListener() {
						@Override
						public boolean onEditorAction (
								final TextView v, final int actionId, final KeyEvent event) {
							if ( actionId == EditorInfo.IME_ACTION_DONE ) {
								final AlertDialog printWidthAlertDialog =
										(AlertDialog) printWidthPreference.getDialog();
								printWidthAlertDialog
										.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
							}
							return false;
						}
					});
					editText.selectAll();
					editText.requestFocus();
					return true;
				}
			});
			/*CURRENCY DECIMAL PLACES**********/
			final EditTextPreference currencyDecimalPlacesPreference =
					(EditTextPreference) findPreference("pref_currency_decimal_places");
			// Done submits the decimal-places value through the dialog's OK button.
			currencyDecimalPlacesPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(
						final Preference preference) {
					final EditText editText = currencyDecimalPlacesPreference.getEditText();
					editText.setOnEditorActionListener(new OnEditorActionListener() {
						@Override
						public boolean onEditorAction (
								final TextView v, final int actionId, final KeyEvent event) {
							if ( actionId == EditorInfo.IME_ACTION_DONE ) {
								final AlertDialog currencyPrecisionAlertDialog =
										(AlertDialog) currencyDecimalPlacesPreference.getDialog();
								currencyPrecisionAlertDialog
										.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
							}
							return false;
						}
					});
					editText.selectAll();
					editText.requestFocus();
					return true;
				}
			});
			/*CURRENCY ROUNDING**********/
			final EditTextPreference currencyRoundingPreference =
					(EditTextPreference) findPreference("pref_currency_rounding");
			// Done submits the rounding value through the dialog's OK button.
			currencyRoundingPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(final Preference preference) {
					final EditText editText = currencyRoundingPreference.getEditText();
					editText.setOnEditorActionListener(new OnEditorActionListener() {
						@Override
						public boolean onEditorAction (
								final TextView v, final int actionId, final KeyEvent event) {
							if ( actionId == EditorInfo.IME_ACTION_DONE ) {
								final AlertDialog currencyRoundingAlertDialog =
										(AlertDialog) currencyRoundingPreference.getDialog();
								currencyRoundingAlertDialog
										.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
							}
							return false;
						}
					});
					editText.selectAll();
					editText.requestFocus();
					return true;
				}
			});
		}
	}
}
