package app.database;

import android.annotation.SuppressLint;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import in.valrara.ticketprinter.App;

public class DeviceId {
    private static String deviceId = "";
    /**
     * Get unique Id associated to this app at first run.
     * @return a String representing unique Id
     */
    @SuppressLint("HardwareIds")
    public static String getDeviceId (){
        // The id is cached after the first non-empty lookup. An empty result is looked up again on
        // the next call.
        if (deviceId.isEmpty()) {
            deviceId = Settings.Secure.getString(App.getInstance().getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            if (deviceId == null)
                deviceId = "";
            Log.d("DeviceID", deviceId);
        }
        return deviceId;
    }

    /**
     * Get a device identification string
     * @return manufacturer and model of the device
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER.toUpperCase();
        String model = Build.MODEL.toUpperCase();
        // This avoids repeating the maker: manufacturer "ABC" with model "ABC 10" gives "ABC 10",
        // not "ABC ABC 10".
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }
}
