package app.database;

import android.app.AlertDialog;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import in.valrara.ticketprinter.R;

/**
 * Runs on the UI thread and shows the failure dialog unless errors are set to be ignored.
 */
class PrintErrorShower implements Runnable {
    final PrintWaiter waiter;

    PrintErrorShower(PrintWaiter waiter) {
        this.waiter = waiter;
    }

    @Override
    public void run() {
        if (waiter.listener.printer.printFailed && !RouteData.printIgnoreError) {
            waiter.builder.setMessage(waiter.listener.context.getString(R.string.main_error) + waiter.listener.context.getString(R.string.main_space) +  waiter.listener.printer.errorMessage);
            AlertDialog dialog = waiter.builder.show();
            Window window = dialog.getWindow();
            // Widens the dialog to full width; this only takes effect after show().
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            if (RouteData.beepEnable) {
                final ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
                // Plays a tone on the alarm stream at volume 100 for 200 ms when beeping is
                // enabled, and releases the generator once the tone is over.
                toneGenerator.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 200);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        toneGenerator.release();
                    }
                }, 300);
            }
        }
    }
}
