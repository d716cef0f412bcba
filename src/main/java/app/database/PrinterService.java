package app.database;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.UUID;

/**
 * The Bluetooth link to the printer over the serial-port profile. State changes go to
 * BluetoothPrinter.handler: what 1 with the state in arg1 (0 idle, 2 connecting, 3 connected),
 * what 5 when a connection is lost and what 6 when connecting fails.
 */
class PrinterService {
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private BluetoothSocket socket;
    private OutputStream out;
    private volatile int state = 0;

    int getState() {
        return state;
    }

    private void setState(int newState) {
        state = newState;
        BluetoothPrinter.handler.obtainMessage(1, newState, -1).sendToTarget();
    }

    /**
     * Connects on a thread of its own, since connecting blocks until the printer answers.
     */
    synchronized void connect(final BluetoothDevice device) {
        disconnect();
        setState(2);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    BluetoothSocket newSocket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
                    newSocket.connect();
                    synchronized (PrinterService.this) {
                        socket = newSocket;
                        out = newSocket.getOutputStream();
                    }
                    setState(3);
                } catch (IOException e) {
                    Log.d("PrinterService", "connect failed: " + e.getMessage());
                    state = 0;
                    BluetoothPrinter.handler.obtainMessage(6).sendToTarget();
                }
            }
        }).start();
    }

    /**
     * Writes the logo bytes, then the text in RouteData.printCharset (CP437 when that charset is
     * unknown).
     */
    synchronized void sendPrint(byte[] logo, String text) throws IOException {
        if (out == null)
            throw new IOException("Printer not connected");
        if (logo != null)
            out.write(logo);
        byte[] data;
        try {
            data = text.getBytes(RouteData.printCharset);
        } catch (UnsupportedEncodingException e) {
            data = text.getBytes("CP437");
        }
        out.write(data);
        out.flush();
    }

    synchronized void disconnect() {
        if (socket == null)
            return;
        try {
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        socket = null;
        out = null;
        state = 0;
        BluetoothPrinter.handler.obtainMessage(5).sendToTarget();
    }
}
