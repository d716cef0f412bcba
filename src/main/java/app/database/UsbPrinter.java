/*
 * Sends receipt text to a USB printer through Android's USB host API. Each print call first calls
 * requestPermissions, which re-registers the permission receiver and then either reopens the known
 * device or asks permission for every attached device. A granted permission reaches the receiver,
 * which connects by picking a printer-class interface with a bulk OUT endpoint. print then joins
 * the shared header (turned into bytes by setHeader) with the formatted text in the print charset,
 * and writes everything in one bulk transfer. A non-null connection is the connected state:
 * closeConnection clears it and connectToPrinter replaces it.
 */
package app.database;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import text.TextFormatter;
import in.valrara.ticketprinter.App;
import in.valrara.ticketprinter.R;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

public class UsbPrinter {
    /**
     * Static, so all instances share it and each constructor call replaces it; its action is the
     * same one the receiver filters on.
     */
    private static PendingIntent permissionIntent;
    /**
     * Bytes from unescape of the text given to setHeader; when it is null or empty, print sends no
     * header. All instances share it.
     */
    private static byte[] header;
    private Context context;

    /**
     * Last device handed to connectToPrinter. It stays set even when no usable interface is found
     * or opening fails, so requestPermissions retries it first.
     */
    private UsbDevice device;
    private UsbEndpoint endpoint;
    /**
     * Non-null only after the device was opened and its interface claimed; isConnected and
     * getErrorMessage test it.
     */
    private UsbDeviceConnection connection;
    private UsbManager usbManager;
    /**
     * Handles the reply to UsbManager.requestPermission. A grant that names a device connects to
     * it. A grant without a device closes the connection and sets device to null. A denial is only
     * logged.
     */
    private final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.android.example.USB_PERMISSION".equals(action)) {
                synchronized (this) {
                    UsbDevice dev = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (dev != null) {
                            connectToPrinter(dev);
                        } else {
                            closeConnection();
                            device = dev;
                        }
                    } else {
                        Log.d("UsbPrinter", "Permission denied for device " + dev);
                    }
                }
            }
        }
    };

    public UsbPrinter(Context context) {
        this.context = context;
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(
                "com.android.example.USB_PERMISSION"), 0);
    }

    /**
     * Scans interfaces in order and takes the first printer-class interface that has a bulk OUT
     * endpoint. It then opens the device and claims that interface with force set to true.
     */
    private void connectToPrinter(UsbDevice device) {
        int intf, endp;
        UsbInterface usbInterface = null;
        UsbEndpoint usbEndpoint = null;
        int interfaceCount = device.getInterfaceCount();

        // Stored before the search, so the device is remembered even if it turns out unusable.
        this.device = device;

        for (intf = 0; intf < interfaceCount; intf++) {
            usbInterface = device.getInterface(intf);
            Log.i("UsbPrinter",
                    "Interface:" + intf
                            + " Class:" + usbInterface.getInterfaceClass());
            if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                for (endp = 0; endp < usbInterface
                        .getEndpointCount(); endp++) {
                    usbEndpoint = usbInterface.getEndpoint(endp);
                    Log.i("UsbPrinter",
                            "Endpoint:" + endp
                                    + " Direction:"
                                    + usbEndpoint.getDirection()
                                    + " Type:" + usbEndpoint.getType());
                    if (usbEndpoint.getDirection() == UsbConstants.USB_DIR_OUT
                            && usbEndpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        Log.i("UsbPrinter", "Interface:" + intf + " Endpoint:" + endp);
                        break;
                    }
                }
                // The inner break leaves endp below the endpoint count, which tells the outer loop
                // a match was found. Example: a printer interface with 2 endpoints that matches at
                // endpoint 1 gives endp 1, which is not 2, so the search stops; with no match endp
                // is 2 and the next interface is tried.
                if (endp != usbInterface.getEndpointCount()) {
                    break;
                }
            }
        }

        // Only a search with no match runs intf up to the count; the earlier endpoint and
        // connection are then left as they were.
        if (intf == interfaceCount) {
            Log.i("UsbPrinter", "No usable USB interface");
            return;
        }

        this.endpoint = usbEndpoint;
        // A connection left from the previous print is closed before the device is opened again.
        closeConnection();
        UsbDeviceConnection usbConnection = this.usbManager.openDevice(device);

        // If opening works but claiming fails, the opened connection is closed here so it is not
        // left open.
        if ((usbConnection == null)
                || !usbConnection.claimInterface(usbInterface, true)) {
            Log.i("UsbPrinter", "Connection failed");
            if (usbConnection != null) {
                usbConnection.close();
            }
            connection = null;
        } else {
            Log.i("UsbPrinter", "Connected");
            this.connection = usbConnection;
        }

        // Unregistering a receiver that is not registered throws, and that is ignored here.
        try {
            this.context.unregisterReceiver(this.permissionReceiver);
        } catch (Exception e) { }
    }

    public synchronized static void setHeader(String header) {
        UsbPrinter.header = unescape(header);
    }

    private static byte[] unescape(String s) {
        if (s == null) {
            return null;
        }
        byte[] ret = new byte[s.length() * 2];
        int retlen = 0;
        boolean backslash = false;
        for (int index = 0; index < s.length(); ) {
            char c;
            int codepoint = s.codePointAt(index);
            // Code points above 255 bypass escape handling and write the low byte of each UTF-16
            // unit, for example U+20AC becomes 0xAC.
            if (codepoint <= 255) {
                c = (char) codepoint;
            } else {
                try {
                    char[] chars = Character.toChars(codepoint);
                    ret[retlen++] = (byte) chars[0];
                    if (chars.length == 2) {
                        ret[retlen++] = (byte) chars[1];
                    }
                    // Advances by the number of chars used (2 for a surrogate pair); continue
                    // skips the index++ at the loop end.
                    index += chars.length;
                    continue;
                } catch (Exception ex) {
                    c = (char) codepoint;
                }
            }
            if (backslash) {
                switch (c) {
                    case '0': //NUL
                        ret[retlen++] = 0x00;
                        break;
                    case 't': //HT
                        ret[retlen++] = 0x09;
                        break;
                    case 'n': //LF
                        ret[retlen++] = 0x0a;
                        break;
                    case 'f': //FF
                        ret[retlen++] = 0x0c;
                        break;
                    case 'r': //CR
                        ret[retlen++] = 0x0d;
                        break;
                    case 'x':
                    case 'X':
                        // Two chars must follow the x; "A\x4" has x at index 2, and 2 + 2 >= 4, so
                        // only 0x41 comes back.
                        if (index + 2 >= s.length()) {
                            return Arrays.copyOfRange(ret, 0, retlen);
                        }
                        for (int i=0; i<2; i++) {
                            codepoint = s.codePointAt(index + i + 1);
                            if ((codepoint < 0x30 || codepoint > 0x39)
                                    && (codepoint < 0x61 || codepoint > 0x66)
                                    && (codepoint < 0x41 || codepoint > 0x46)
                            ) {
                                return Arrays.copyOfRange(ret, 0, retlen);
                            }
                        }
                        int val;
                        try {
                            val = Integer.parseInt(s.substring(index + 1, index + 1 + 2), 16);
                        } catch (NumberFormatException nfe) {
                            return ret;
                        }
                        ret[retlen++] = (byte)val;
                        // Skips the two digits; the index++ at the loop end then steps past the
                        // second one, so "\x1B" gives the single byte 0x1B.
                        index += 2;
                        break;
                    case 'u':
                    case 'U':
                        if (index + 4 >= s.length()) {
                            return Arrays.copyOfRange(ret, 0, retlen);
                        }
                        for (int i=0; i<4; i++) {
                            codepoint = s.codePointAt(index + i + 1);
                            if ((codepoint < 0x30 || codepoint > 0x39)
                                    && (codepoint < 0x61 || codepoint > 0x66)
                                    && (codepoint < 0x41 || codepoint > 0x46)
                            ) {
                                return Arrays.copyOfRange(ret, 0, retlen);
                            }
                        }
                        try {
                            val = Integer.parseInt(s.substring(index + 1, index + 1 + 4), 16);
                        } catch (NumberFormatException nfe) {
                            return Arrays.copyOfRange(ret, 0, retlen);
                        }
                        ret[retlen++] = (byte)val;
                        index += 4;
                        break;
                    case '\\':
                        ret[retlen++] = (byte)'\\';
                        break;
                    default: // any other escaped character yields a NUL byte
                        ret[retlen++] = 0x00;
                        break;
                }
                // Cleared after every escape so the next backslash starts a new one.
                backslash = false;
            } else if (c == '\\') {
                backslash = true;
            } else {
                ret[retlen++] = (byte)c;
            }
            index++;
        }
        // A lone trailing backslash adds nothing, because the loop ends while backslash is still
        // true.
        ret = Arrays.copyOfRange(ret, 0, retlen);
        return ret;
    }

    /**
     * Does nothing when there is no open connection.
     */
    public void closeConnection() {
        if (this.connection != null) {
            this.connection.close();
            this.connection = null;
        }
    }

    public boolean isConnected() {
        return this.connection != null;
    }

    public String getErrorMessage() {
        int id = R.string.message_usb_print_error;
        // Shows "no printer" when no device is known or no connection is open; otherwise shows the
        // general print error.
        if (this.device == null || this.connection == null) {
            id = R.string.message_usb_no_printer;
        }
        return App.getInstance().getApplicationContext().getString(id);
    }

    /**
     * Registers the receiver on every call, dropping the earlier registration first. A known device
     * is reopened directly. If that fails, or no device is known yet, permission is asked for every
     * attached USB device. The replies arrive later, so the current print still fails.
     */
    public void requestPermissions() {
        try {
            this.context.unregisterReceiver(this.permissionReceiver);
        } catch (Exception e) { }
        this.context.registerReceiver(this.permissionReceiver, new IntentFilter("com.android.example.USB_PERMISSION"));
        if (this.device != null) {
            // Reopening closes and replaces the old connection, so every print reconnects.
            connectToPrinter(this.device);
            if (this.connection == null) {
                HashMap<String, UsbDevice> deviceList = this.usbManager.getDeviceList();
                Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
                while (deviceIterator.hasNext()) {
                    // Permission is requested for each attached device, not only for printers;
                    // every reply goes to permissionReceiver.
                    this.usbManager.requestPermission(deviceIterator.next(), permissionIntent);
                }
            }
        } else {
            HashMap<String, UsbDevice> deviceList = this.usbManager.getDeviceList();
            Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
            while (deviceIterator.hasNext()) {
                this.usbManager.requestPermission(deviceIterator.next(), permissionIntent);
            }
        }
    }

    /**
     * Returns true only when a connection exists after requestPermissions and the bulk transfer
     * reports no error. Any exception is printed and gives false.
     */
    public boolean print(String receiptData) {
        try {
            requestPermissions();
            if (!isConnected()) {
                return false;
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            if (header != null && header.length > 0) {
                bos.write(header);
                // Ends both the header and the body with line feed then carriage return.
                bos.write("\n\r".getBytes());
            }
            String printedData = TextFormatter.format(receiptData);
            // These default-charset bytes are kept only if neither the print charset nor CP437 is
            // supported.
            byte[] data = printedData.getBytes();
            try {
                Log.d("USB-PRINTING", printedData);
                data = printedData.getBytes(RouteData.printCharset);
            } catch (UnsupportedEncodingException e) {
                try {
                    data = printedData.getBytes("CP437");
                } catch (UnsupportedEncodingException ignored) { }
            }
            bos.write(data);
            bos.write("\n\r".getBytes());
            return sendBytes(bos.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean sendBytes(byte[] data) {
        synchronized (this) {
            int result = -1;
            // The field is read once, so the null test and the transfer use the same connection.
            UsbDeviceConnection usbDeviceConnection = this.connection;
            if (usbDeviceConnection != null) {
                // Waits up to 10000 ms. A negative count, or the starting -1 when there is no
                // connection, means failure. Any non-negative count counts as sent, even if it is
                // shorter than data.
                result = usbDeviceConnection.bulkTransfer(this.endpoint, data, data.length, 10000);
            }
            if (result < 0) {
                Log.i("UsbPrinter", "send() error: " + result);
                return false;
            }
            Log.i("UsbPrinter", "send() length: " + result + " bytes");
            return true;
        }
    }
}
