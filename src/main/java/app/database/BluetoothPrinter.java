/*
 * Drives a single Bluetooth receipt printer: it keeps the chosen paired device's address in shared
 * preferences, switches Bluetooth off and on when asked, shows a device-selection dialog with a
 * test print, and hands text and bytes to a PrinterService. sendToPrinter either starts a
 * connection, after which PrinterHandler sends the pending data once the connected state message
 * arrives, or sends at once when already connected. The text is stored in static fields and the
 * bytes come from setPrintBytes, so setPrintBytes must run before sendToPrinter for those bytes to
 * go out with that text. Callers poll the volatile printing, printFailed and errorMessage fields,
 * which the handler and every error path update. Static helpers turn backslash escapes into
 * printer bytes, strip escapes to measure visible width, and center lines for printing.
 */
package app.database;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import text.TextFormatter;
import in.valrara.ticketprinter.App;
import in.valrara.ticketprinter.MainActivity;
import in.valrara.ticketprinter.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.Set;

public class BluetoothPrinter {

    /**
     * Records that the instance was asked to cycle Bluetooth; set by the constructor and set to
     * true again by getOrCreate when a later call passes bluetoothOn.
     */
    private boolean connectOnStart = false;

    /**
     * Set only by getOrCreate; PrinterHandler and the static accessors all reach the printer
     * through it, so getOrCreate must have run before any of them is used.
     */
    private static BluetoothPrinter instance = null;

    /**
     * Line ending used when building printed text such as the test page; setCrlfNewline switches
     * it between CRLF and a bare LF.
     */
    public static volatile String newline = "\r\n";

    /**
     * Raw bytes prepared by setPrintBytes; they are static so PrinterHandler can pass them to
     * sendPrint after a connection completes, together with printData.
     */
    private static byte[] printBytes = null;
    /**
     * Formatted text from the latest sendToPrinter call, kept here until the connection is up and
     * the handler sends it.
     */
    private static String printData = "";
    /**
     * Name of the device the last connection attempt was made to; it is put into disconnect and
     * connect error messages.
     */
    private static String deviceName = "";
    /**
     * Paired devices in the order shown in the selection dialog, so the clicked list index maps
     * straight to a device.
     */
    private ArrayList<BluetoothDevice> bondedDevices = new ArrayList<>();
    /**
     * Saved address of the chosen printer; an empty value means none was chosen, and
     * findPrinterDevice then falls back to the first paired device.
     */
    private String bluetoothAddress = "";
    private SharedPreferences prefs;

    private PrinterService service = new PrinterService();
    /**
     * Written by PrinterHandler on connect, disconnect and connect failure; sendToPrinter reads it
     * to choose between connecting and sending directly.
     */
    private volatile boolean connected = false;
    /**
     * Status flags that callers and the test dialog's watcher thread poll; they are volatile
     * because the handler and other threads write them while the UI reads them.
     */
    public volatile boolean printFailed = false;
    public volatile String errorMessage = "";
    public volatile boolean printing = false;

    private BluetoothAdapter adapter;
    private ProgressDialog progressDialog;
    /**
     * Built with the no-argument Handler constructor, so it binds to the looper of the thread that
     * first initializes this class; messages and playBeep's delayed release run on that thread.
     */
    static final Handler handler = new PrinterHandler();

    /**
     * Reads the saved address, then fetches the adapter only when BLUETOOTH_SCAN is granted;
     * without that permission adapter stays null, so sendToPrinter reports Bluetooth as disabled
     * and findPrinterDevice returns null.
     */
    private BluetoothPrinter(Context context, boolean connectOnStart) {
        prefs = context.getSharedPreferences(context.getString(R.string.filename_app_state), Context.MODE_PRIVATE);
        bluetoothAddress = prefs.getString(context.getString(R.string.app_state_bluetooth_address), "");
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {
            adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null) {
                // Device does not support Bluetooth
                Log.wtf("BluetoothPrinter", "Bluetooth not available.");
                // showSnackbar casts the context to MainActivity, so the first getOrCreate call
                // has to pass that activity.
                showSnackbar(context, context.getString(R.string.message_no_bluetooth));
                return;
            }
            // Stops any running discovery scan so it does not compete with a later connection
            // attempt.
            adapter.cancelDiscovery();
            this.connectOnStart = connectOnStart;
            if (connectOnStart)
                setupAdapter(context, true);
        } else {
            Log.wtf("BluetoothPrinter", "App needs bluetooth permission.");
        }
    }

    /**
     * Turns PrinterService messages into the printer's state: what selects the message kind and,
     * for state changes, arg1 selects the new connection state.
     */
    private static class PrinterHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: // state change
                    switch (msg.arg1) {
                        case 3: // connected
                            Log.d("BLUETOOTH", "State Connected Begin...");
                            BluetoothPrinter.getInstance().connected = true;
                            try {
                                // Once connected, sends whatever bytes and text sendToPrinter left
                                // in the static fields; printing is cleared only if sendPrint
                                // returns, while an exception sets printFailed and leaves printing
                                // true.
                                BluetoothPrinter.getInstance().service.sendPrint(BluetoothPrinter.printBytes, BluetoothPrinter.printData);
                                BluetoothPrinter.getInstance().printing = false;
                            } catch (Exception e) {
                                BluetoothPrinter.getInstance().errorMessage = App.getInstance().getApplicationContext().getString(R.string.message_while_printing) + " ";
                                BluetoothPrinter.getInstance().printFailed = true;
                                e.printStackTrace();
                            }
                            Log.d("BLUETOOTH", "State Connected End...");
                            break;
                        case 2: // connecting
                            Log.d("BLUETOOTH", "State Connecting...");
                            break;
                        case 1:
                        case 0: // idle
                            Log.d("BLUETOOTH", "State Idle...");
                            break;
                    }
                    break;
                // A disconnect counts as a failure only while a print is pending; a disconnect
                // after a successful send, when printing is already false, leaves printFailed
                // untouched.
                case 5: // disconnected
                    Log.d("BLUETOOTH", "State disconnected...");
                    BluetoothPrinter.getInstance().connected = false;
                    if (BluetoothPrinter.getInstance().printing) {
                        BluetoothPrinter.getInstance().errorMessage = App.getInstance().getApplicationContext().getString(R.string.main_printer) +
                                " " + BluetoothPrinter.getDeviceName() + " " + App.getInstance().getApplicationContext().getString(R.string.main_disconnected) + " ";
                        BluetoothPrinter.getInstance().printFailed = true;
                    }
                    break;
                case 6: // unable to connect
                    Log.d("BLUETOOTH", "State unable to connect...");
                    BluetoothPrinter.getInstance().connected = false;
                    // Connect failures always fail the print, and the message ends with the device
                    // name, for example "<connecting message> <device name>".
                    BluetoothPrinter.getInstance().errorMessage = App.getInstance().getApplicationContext().getString(R.string.message_connecting_to_bt_printer) + " " + BluetoothPrinter.getDeviceName();
                    BluetoothPrinter.getInstance().printFailed = true;
                    break;
            }
        }
    }

    /**
     * true gives "\r\n" and false gives "\n" for all text built afterwards.
     */
    static void setCrlfNewline(boolean crlf) {
        BluetoothPrinter.newline = (crlf) ? "\r\n" : "\n";
    }

    /**
     * Locked on the class; stores the converted bytes for the next send, and null text leaves
     * printBytes null.
     */
    public static synchronized void setPrintBytes(String text) {
        BluetoothPrinter.printBytes = toPrintBytes(text);
    }

    /**
     * Shows a long snackbar on the activity's content view with the teal action color; the context
     * must be a MainActivity.
     */
    private void showSnackbar(Context context, String message) {
        Snackbar snackbar = Snackbar.make(((MainActivity)context).findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG);
        snackbar.setActionTextColor(context.getResources().getColor(R.color.teal)).show();
    }

    // Converts a string with unicode characters and common backslash escape sequences
    // to a byte array for the printer
    private static byte[] toPrintBytes(String text) {
        // escapeSequence is true right after a backslash, and the next character then decides
        // which single byte is written.
        boolean escapeSequence = false;
        if (text == null) return null;
        // At most one byte is written per input char (escapes consume two or more chars for one
        // byte), so twice the length always fits; the result is trimmed at the end.
        byte[] result = new byte[text.length()*2];
        int resultOffset = 0;
        for (int offset = 0; offset < text.length(); offset++) {
            // At a high surrogate codePointAt returns the whole supplementary code point, which is
            // how surrogate pairs are detected below.
            int codePoint = text.codePointAt(offset);
            try {
                // Code points above 255 skip escape handling. Each UTF-16 char is written as its
                // low byte: one byte per char, or two for a surrogate pair, whose second char is
                // then skipped.
                if (codePoint > 255) {
                    char[] chars = Character.toChars(codePoint);
                    result[resultOffset++] = (byte)chars[0];
                    if (chars.length == 2) {
                        result[resultOffset++] = (byte)chars[1];
                        offset++;
                    }
                    continue;
                }
            } catch (Exception ignored) { }
            if (escapeSequence) {
                switch(codePoint) {
                    case 'u':
                    case 'U':
                        if (offset+4 >= text.length()) return Arrays.copyOfRange(result, 0, resultOffset);
                        offset++;
                        for (int i = 0; i < 4; i++) {
                            codePoint = text.codePointAt(offset+i);
                            if ((codePoint < '0' || codePoint > '9') &&
                                (codePoint < 'a' || codePoint > 'f') &&
                                (codePoint < 'A' || codePoint > 'F'))
                                return Arrays.copyOfRange(result, 0, resultOffset);
                        }
                        try { codePoint = Integer.parseInt(text.substring(offset,offset+4), 16);
                        } catch (NumberFormatException e) { return Arrays.copyOfRange(result, 0, resultOffset); }
                        result[resultOffset] = (byte)codePoint;
                        // Together with the loop's own increment this moves past the fourth hex
                        // digit, ready for the next character.
                        offset += 3;
                        // retain the new value
                        break;
                    case 'x':
                    case 'X':
                        // Two hex digits must follow the 'x'; "\x1B" yields the byte 0x1B, and the
                        // offset++ below plus the loop increment skip both digits.
                        if (offset + 2 >= text.length()) return Arrays.copyOfRange(result, 0, resultOffset);
                        offset++;
                        for (int i = 0; i < 2; i++) {
                            codePoint = text.codePointAt(offset+i);
                            if ((codePoint < '0' || codePoint > '9') &&
                                (codePoint < 'a' || codePoint > 'f') &&
                                (codePoint < 'A' || codePoint > 'F'))
                                return Arrays.copyOfRange(result, 0, resultOffset);
                        }
                        try { codePoint = Integer.parseInt(text.substring(offset,offset+2), 16);
                        } catch (NumberFormatException e) { return result; }
                        result[resultOffset] = (byte)codePoint;
                        offset++;
                        // retain the new value
                        break;
                    case 'n':
                        // newline
                        codePoint = '\n';
                        result[resultOffset] = (byte)codePoint;
                        break;
                    case 'r':
                        // carriage return
                        codePoint = '\r';
                        result[resultOffset] = (byte)codePoint;
                        break;
                    case 't':
                        // tab
                        codePoint = '\t';
                        result[resultOffset] = (byte)codePoint;
                        break;
                    case 'f':
                        // formfeed
                        codePoint = '\f';
                        result[resultOffset] = (byte)codePoint;
                        break;
                    case '\\':
                        // insert '\'
                        result[resultOffset] = (byte)codePoint;
                        break;
                    default:
                        // any other escaped character is written as itself
                        result[resultOffset] = (byte)codePoint;
                        break;
                }
                // Every escape writes exactly one byte, so the state is cleared and the output
                // position advances once here for all cases.
                escapeSequence = false;
                resultOffset++;
            } else {
                // The backslash itself is never written; a backslash at the very end of the text
                // produces no byte.
                if (codePoint == '\\') escapeSequence = true;
                else result[resultOffset++] = (byte)codePoint;
            }
        }
        // returns result actually used
        return Arrays.copyOfRange(result, 0, resultOffset);
    }

    /**
     * Returns null until getOrCreate has run.
     */
    static BluetoothPrinter getInstance() {
        return instance;
    }

    /**
     * The adapter may be null when the permission was missing or the device has no Bluetooth.
     */
    static BluetoothAdapter getAdapter(BluetoothPrinter bluetoothPrinter) { return bluetoothPrinter.adapter; }

    /**
     * Empty until sendToPrinter has started its first connection.
     */
    static String getDeviceName() {
        return deviceName;
    }

    public static void beepOnError(BluetoothPrinter bluetoothPrinter) { bluetoothPrinter.playBeep(); }

    private void playBeep() {
        // The beep plays only when beeping is enabled in RouteData and lasts 200 ms on the
        // alarm stream. The generator is released once the tone is over.
        if (RouteData.beepEnable) {
            final ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
            toneGenerator.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 200);
            // The generator is released 300 ms later, 100 ms after the 200 ms tone ends, on the
            // static handler's thread.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    toneGenerator.release();
                }
            }, 300);
        }
    }

    /**
     * Each line is centered on its own through recursion. For "AB" with size 6 and '-', the left
     * pad is (6-2)/2 = 2, giving "--AB", then the right side is filled up to length 6, giving
     * "--AB--". The right fill counts raw characters, so escape text inside data counts toward
     * size there.
     */
    public static String padCenter(String data, int size, char padChar) {
        // centers each line, measuring it without embedded escape sequences
        StringBuilder result = new StringBuilder();
        if (data.contains("\n")) {
            // String.split drops trailing empty strings, so "A\n" comes back as a single padded
            // "A" without the final newline.
            String[] lines = data.split("\n");
            for (int i = 0; i < lines.length; i++) {
                result.append(padCenter(lines[i], size, padChar));
                if (i < lines.length - 1) result.append('\n');
            }
            return result.toString();
        }
        // Lines whose visible width already reaches size are returned as they are and never
        // truncated.
        if (size <= stripEscapes(data).length()) return data;
        for (int i = 0; i < (size - stripEscapes(data).length()) / 2; i++) {
            result.append(padChar);
        }
        result.append(data);
        while (result.length() < size) result.append(padChar);
        return result.toString();
    }

    public static String stripEscapes(String data) {
        return data.replaceAll("(?i)\u001b@","")                       //   initialize printer
                .replaceAll("(?i)\u001b.[^ 0-9a-z-]","")               //   single character escape
                .replaceAll("(?i)\u001d.[^ 0-9a-z-]","")               //   group separator escape
                .replaceAll("(?i)\\\\[u]001B@","")                     //   initialize printer
                .replaceAll("(?i)\\\\[u]001B.\\\\[u][0-9a-f][0-9a-f][0-9a-f][0-9a-f]","")                //   single character escape
                .replaceAll("(?i)\\\\[u]001D.\\\\[u][0-9a-f][0-9a-f][0-9a-f][0-9a-f]","")                //   group separator escape
                .replaceAll("(?i)\\\\[u]001B\\\\[u][0-9a-f][0-9a-f][0-9a-f][0-9a-f]\\\\[u][0-9a-f][0-9a-f][0-9a-f][0-9a-f]","")    //   single character escape
                .replaceAll("(?i)\\\\[u]001D\\\\[u][0-9a-f][0-9a-f][0-9a-f][0-9a-f]\\\\[u][0-9a-f][0-9a-f][0-9a-f][0-9a-f]","")    //   group separator escape
                .replaceAll("(?i)\\\\[u][0-9a-f][0-9a-f][0-9a-f][0-9a-f]","") // single unicode escape
                .replaceAll("(?i)\\\\[x][0-9a-f][0-9a-f]","")          // single byte escape
                .replaceAll("(?i)\\\\[n]","\n")                        // newline replacement \n
                .replaceAll("(?i)\\\\[r]","\r")                        // carriage return replacement \r
                .replaceAll("(?i)\\\\[t]","\t")                        // tab replacement
                .replaceAll("(?i)\\\\[f]","\f");                       // form feed replacement
    }

    /**
     * With a saved address and, say, three paired devices, the saved address is used; with exactly
     * one paired device that device wins even if another address is saved; with no saved address,
     * whichever device the bonded set iterates first is returned.
     */
    private BluetoothDevice findPrinterDevice() {
        if (adapter == null) return null;
        Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();

        if (pairedDevices.size() == 0) {
            return null;
        }
        // If device is not already selected from settings, auto-select the first device
        if (!bluetoothAddress.isEmpty() && pairedDevices.size() != 1) {
            return adapter.getRemoteDevice(bluetoothAddress);
        }
        return pairedDevices.iterator().next();
    }

    /**
     * Completes an off-then-on cycle: when the adapter reports it is off the receiver turns it
     * back on, and when it reports on it opens the selection dialog through setupAdapter(context,
     * false).
     */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d("BluetoothPrinter", "BroadcastReceiver action = " + action);

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (state == BluetoothAdapter.STATE_ON) {
                    setupAdapter(context, false);
                } else if (state == BluetoothAdapter.STATE_OFF) {
                    adapter.enable();
                }
            }
        }
    };

    /**
     * The first call builds the instance and cycles Bluetooth if bluetoothOn is true; later calls
     * only cycle Bluetooth when bluetoothOn is true and otherwise return the existing instance as
     * it is.
     */
    public static BluetoothPrinter getOrCreate(Context context, boolean bluetoothOn) {
        if (instance == null) {
            instance = new BluetoothPrinter(context, bluetoothOn);
        } else if (bluetoothOn) {
            instance.connectOnStart = true;
            instance.setupAdapter(context, true);
        }
        return instance;
    }

    /**
     * With enableDisable true this only switches the adapter and returns, leaving the receiver to
     * finish the cycle; with false it shows the device-selection dialog.
     */
    private void setupAdapter(Context context, boolean enableDisable) {
        try {
            adapter = BluetoothAdapter.getDefaultAdapter();
            // Unregistering first keeps repeated calls from registering the receiver twice; when
            // it was not registered, unregisterReceiver throws and the catch absorbs it.
            context.unregisterReceiver(stateReceiver);
        } catch (Exception ignored) {
        }
        if (adapter == null) {
            // Device does not support Bluetooth
            showSnackbar(context, context.getString(R.string.message_no_bluetooth));
            return;
        }
        // Disconnects and clears printing so a new cycle or dialog starts from a known state.
        resetState();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        context.registerReceiver(stateReceiver, filter);
        if (enableDisable) {
            if (adapter.isEnabled()) {
                showSnackbar(context, context.getString(R.string.message_reset_bluetooth));
                // Turning off an enabled adapter makes the receiver turn it back on, and the
                // following on-state then opens the dialog.
                adapter.disable();
            } else {
                showSnackbar(context, context.getString(R.string.message_enable_bluetooth));
                adapter.enable();
            }
            return;
        }
        try {
            // Get paired devices
            //noinspection MissingPermission
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(context.getString(R.string.action_bluetooth_printer));
            builder.setIcon(R.drawable.ic_bluetooth_white_24dp);
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    try {
                        context.unregisterReceiver(stateReceiver);
                    } catch (Exception ignored) { }
                }
            });
            // Buttons get null listeners here and real ones in onShow, so a click runs only the
            // onShow handler, which decides for itself whether to dismiss.
            builder.setPositiveButton(context.getString(R.string.main_scan), null);
            builder.setNegativeButton(context.getString(R.string.main_cancel), null);
            final Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
            if (pairedDevices.size() > 0) {
                // With paired devices the negative button is labeled select instead of cancel, and
                // a test button is added; both negative labels share the handler set in onShow.
                builder.setNegativeButton(context.getString(R.string.main_select), null);
                builder.setNeutralButton(context.getString(R.string.main_test), null);
                bondedDevices = new ArrayList<>();
                bondedDevices.addAll(pairedDevices);
                // Stays 0, preselecting the first device, when the saved address is not among the
                // paired devices.
                int selected = 0;
                String[] devices = new String[bondedDevices.size()];
                for (int i = 0; i < bondedDevices.size(); i++) {
                    // "%2d" right-aligns the number in two columns, so the first entry begins " 1.
                    // " and the tenth "10. ".
                    devices[i] = String.format(Locale.getDefault(), "%2d", i + 1) + ". " +
                            bondedDevices.get(i).getName() + " (" + bondedDevices.get(i).getAddress() + ")";
                    if (bondedDevices.get(i).getAddress().equals(bluetoothAddress)) {
                        selected = i;
                    }
                }
                // A tap saves the address at once and disconnects, so the next send connects to
                // the newly chosen device.
                builder.setSingleChoiceItems(devices, selected, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        // save selected as default
                        bluetoothAddress = bondedDevices.get(item).getAddress();
                        SharedPreferences.Editor ed = prefs.edit();
                        ed.putString(context.getString(R.string.app_state_bluetooth_address), bluetoothAddress);
                        ed.apply();
                        service.disconnect();
                    }
                });
            } else {
                builder.setMessage(context.getString(R.string.message_bluetooth_scan));
            }
            final AlertDialog dialog = builder.create();
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    positiveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                            Intent settingsIntent = new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
                            ((Activity)context).startActivityForResult(settingsIntent, 159);
                        }
                    });
                    Button testButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                    testButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Ignored while a print is still pending, so two tests never overlap.
                            if (printing) return;
                            dialog.dismiss();
                            final BluetoothDevice printerDevice = findPrinterDevice();
                            // The last ticket line joins the prefix with the number padded to six
                            // digits, so prefix "A" and number 42 print "A000042"; the device name
                            // line appears only when a name is set.
                            final String testData = RouteData.printHeader +
                                    BluetoothPrinter.padCenter(" START OF TEST ", RouteData.printWidth, '-') + BluetoothPrinter.newline +
                                    Calendar.getInstance().getTime() + BluetoothPrinter.newline +
                                    "Printer: " + printerDevice.getName() + BluetoothPrinter.newline +
                                    "Address: " + printerDevice.getAddress() + BluetoothPrinter.newline +
                                    "Last Ticket: " + String.format(Locale.getDefault(), "%s%06d", TicketSession.getInstance().getTicketPrefix(), TicketSession.getInstance().getTicketNumber()) + BluetoothPrinter.newline +
                                    "Device ID: " + DeviceId.getDeviceId() + (TicketSession.getInstance().getDeviceName().isEmpty() ? "" : BluetoothPrinter.newline + "Device Name: " + TicketSession.getInstance().getDeviceName()) + BluetoothPrinter.newline +
                                    "123456789012345678901234567890123456789012345678901234567890" + BluetoothPrinter.newline +
                                    "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ" + BluetoothPrinter.newline +
                                    "`~!@#$%^&*()-_=+[]{}|;:,./<>?\\\"'" + BluetoothPrinter.newline +
                                    BluetoothPrinter.padCenter(" END OF TEST ", RouteData.printWidth, '-') +
                                    RouteData.printFooter;
                            sendToPrinter(testData);
                            progressDialog = new ProgressDialog(context);
                            progressDialog.setTitle(context.getString(R.string.action_print_to) + context.getString(R.string.main_space) + printerDevice.getName());
                            progressDialog.setMessage(context.getString(R.string.main_printing));
                            progressDialog.setIcon(R.drawable.ic_print_white_24dp);
                            progressDialog.setCancelable(false);
                            // Cancelling disconnects, then sets printFailed with an empty message;
                            // that ends the watcher loop and, through the check below, suppresses
                            // the result popup.
                            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.main_cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    resetState();
                                    printFailed = true;
                                    errorMessage = "";
                                }
                            });
                            progressDialog.show();
                            // spawn result popup after printing test or error
                            Thread th = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    do {
                                        try {
                                            Thread.sleep(250);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    } while (!Thread.interrupted() && printing && !printFailed);
                                    // reset the printer state and show the result popup
                                    try {
                                        Thread.sleep(250);
                                        resetState();
                                        Thread.sleep(250);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    ((Activity) context).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressDialog.dismiss();
                                            // Reopens the selection dialog after every test so
                                            // another test or choice can follow.
                                            setupAdapter(context, false);
                                            // A popup appears on success or on a failure that
                                            // carries a message; a user cancel, a failure with an
                                            // empty message, shows nothing.
                                            if (!printFailed || (printFailed && !errorMessage.isEmpty())) {
                                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                                builder.setIcon(R.drawable.ic_print_white_24dp);
                                                builder.setNeutralButton(context.getString(R.string.main_ok), null);
                                                if (printFailed) {
                                                    builder.setTitle(context.getString(R.string.action_print_error));
                                                    builder.setMessage(context.getString(R.string.main_error) + context.getString(R.string.main_space) + BluetoothPrinter.getInstance().errorMessage +
                                                            context.getString(R.string.main_newline) + context.getString(R.string.main_newline) + testData);
                                                    AlertDialog errorDialog = builder.show();
                                                    TextView errorText = errorDialog.findViewById(android.R.id.message);
                                                    if (errorText != null) {
                                                        errorText.setTypeface(Typeface.MONOSPACE);
                                                        final Rect bounds = new Rect();
                                                        Paint textPaint = errorText.getPaint();
                                                        textPaint.getTextBounds("abcdefghijklmnopqrstuvwxyz", 0, 26, bounds);
                                                        // The average lowercase letter width comes from the
                                                        // bounds of all 26 letters and is used with their
                                                        // height to scale the font.
                                                        final float characterWidth = bounds.width() / 26.0f;
                                                        final float characterHeight = bounds.height();
                                                        errorText.post(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                final float availableWidth = errorText.getWidth()-errorText.getTotalPaddingLeft()-errorText.getTotalPaddingRight();
                                                                // Runs after layout because the width is zero
                                                                // before. The size gives printWidth+2 columns across
                                                                // the view: for 600 px available and printWidth 32,
                                                                // 600/34 ≈ 17.6 px per column; with a measured width
                                                                // of 10 and height of 14, the size becomes
                                                                // floor(17.6 × 14 / 10) = 24 px.
                                                                errorText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)Math.floor((availableWidth / ((float)RouteData.printWidth+2.0f)) * characterHeight / characterWidth));
                                                            }
                                                        });
                                                    }
                                                    playBeep();
                                                } else {
                                                    builder.setTitle(context.getString(R.string.action_printed_to) + context.getString(R.string.main_space) + printerDevice.getName());
                                                    // The stripped text is shown so escape codes do not
                                                    // appear as literal characters in the dialog.
                                                    builder.setMessage(context.getString(R.string.message_printed_test) + stripEscapes(testData));
                                                    AlertDialog testDialog = builder.show();
                                                    TextView testText = testDialog.findViewById(android.R.id.message);
                                                    if (testText != null) {
                                                        testText.setTypeface(Typeface.MONOSPACE);
                                                        final Rect bounds = new Rect();
                                                        Paint textPaint = testText.getPaint();
                                                        textPaint.getTextBounds("abcdefghijklmnopqrstuvwxyz", 0, 26, bounds);
                                                        final float characterWidth = bounds.width() / 26.0f;
                                                        final float characterHeight = bounds.height();
                                                        testText.post(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                final float availableWidth = testText.getWidth()-testText.getTotalPaddingLeft()-testText.getTotalPaddingRight();
                                                                testText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)Math.floor((availableWidth / ((float)RouteData.printWidth+2.0f)) * characterHeight / characterWidth));
                                                            }
                                                        });
                                                    }
                                                }
                                            }
                                        }
                                    });
                                }
                            });
                            th.start();
                        }
                    });
                    Button cancelButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Serves both the cancel and the select label: stops discovery,
                            // unregisters the receiver and closes the dialog, since a selection is
                            // already saved when the list item is tapped.
                            adapter.cancelDiscovery();
                            try {
                                context.unregisterReceiver(stateReceiver);
                            } catch (Exception ignored) { }
                            dialog.dismiss();
                        }
                    });
                }
            });
            dialog.show();
            // The layout is set after show so the dialog spans the screen width and the device
            // list is not cramped.
            dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static bridge for code in the package that holds an instance but cannot call the private
     * setupAdapter.
     */
    static void setupAdapterFor(BluetoothPrinter bluetoothPrinter, Context context, boolean enableDisable) {
        bluetoothPrinter.setupAdapter(context, enableDisable);
    }

    @Override
    protected void finalize() throws Throwable {
        // When the instance is collected this stops discovery, tries to unregister the receiver
        // from the application context, and disconnects the service.
        adapter.cancelDiscovery();
        try {
            App.getInstance().getApplicationContext().unregisterReceiver(stateReceiver);
        } catch (Exception ignored) { }
        service.disconnect();
        super.finalize();
    }

    /**
     * Applies the same choice rules as findPrinterDevice, so it can return null when nothing is
     * paired or there is no adapter.
     */
    static BluetoothDevice getSelectedDevice(BluetoothPrinter bluetoothPrinter) {
        return bluetoothPrinter.findPrinterDevice();
    }

    /**
     * printFailed and errorMessage are left unchanged, so a result set by the handler survives the
     * reset that follows a test.
     */
    public void resetState() {
        service.disconnect();
        printing = false;
    }

    public void requestEnableBluetooth(Context context) {
        // request bluetooth enable
        if (adapter != null && !adapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // Without BLUETOOTH_CONNECT the system enable prompt is shown with request code 178;
            // with it the adapter is switched on directly and a snackbar says so.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                // let the system ask the user to enable bluetooth
                ((Activity)context).startActivityForResult(enableBtIntent, 178);
            } else {
                // Directly turn on bluetooth, since we already have permission
                adapter.enable();
                showSnackbar(context, context.getString(R.string.message_enable_bluetooth));
            }
        }
    }

    // Send print using bluetooth printer
    public synchronized void sendToPrinter(String printData) {
        // Flags are reset first so a poller sees a fresh attempt; every failure path below sets
        // printFailed together with a message.
        printing = true;
        printFailed = false;
        errorMessage = "";
        try {
            if (adapter == null || !adapter.isEnabled()) {
                Log.wtf("BluetoothPrinter", "Bluetooth Disabled or NO BLUETOOTH ADAPTER!");
                errorMessage = App.getInstance().getApplicationContext().getString(R.string.message_bluetooth_disabled) + " ";
                printFailed = true;
                return;
            }
            // Find the printer device
            BluetoothDevice device = findPrinterDevice();
            if (device != null) {
                // The formatted text goes into the static field so PrinterHandler can send it once
                // a connection completes.
                BluetoothPrinter.printData = TextFormatter.format(printData);
                Log.d("BTSERVICE", "state = " + service.getState());
                // When not connected, only a connection is started and the send happens later in
                // the handler, which clears printing; when connected, the send happens here and
                // printing is cleared on this thread.
                if (!connected) {
                    deviceName = device.getName();
                    service.connect(device);
                } else {
                    service.sendPrint(BluetoothPrinter.printBytes, BluetoothPrinter.printData);
                    BluetoothPrinter.getInstance().printing = false;
                }
            } else {
                errorMessage = App.getInstance().getApplicationContext().getString(R.string.message_no_printer) + " ";
                printFailed = true;
            }
        } catch (Exception e) {
            // Any exception while finding, connecting or sending is reported as a connect error
            // naming the last device a connection was started to.
            errorMessage = App.getInstance().getApplicationContext().getString(R.string.message_connecting_to_bt_printer) + " " + BluetoothPrinter.getDeviceName();
            printFailed = true;
            e.printStackTrace();
        }
    }
}
