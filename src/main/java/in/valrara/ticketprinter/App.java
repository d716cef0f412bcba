/*
 * Keeps a process-wide handle to the running Application, plus shared remote-client and printer
 * fields that start null.
 */
package in.valrara.ticketprinter;

import android.app.Application;

import app.database.BluetoothPrinter;
import app.database.RemoteClient;
import app.database.UsbPrinter;

public class App extends Application{

    public static App getInstance() {
        return instance;
    }

    private static App instance;
    public RemoteClient remoteClient = null;
    public BluetoothPrinter bluetoothPrinter = null;
    public UsbPrinter usbPrinter = null;



    @Override
    public void onCreate() {
        super.onCreate();
        // Until this runs, getInstance returns null.
        instance = this;
    }
}
