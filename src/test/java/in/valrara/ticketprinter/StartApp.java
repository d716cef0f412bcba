package in.valrara.ticketprinter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The app's start under its host, Robolectric: puts the route file given by -Droutes where the
 * route editor keeps it, starts MainActivity, picks the first route, prints the main screen's
 * visible texts and writes a picture of it to target/main-screen.png. It checks nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        String routes = new String(Files.readAllBytes(Paths.get(System.getProperty("routes", "samples/routes.csv"))), StandardCharsets.UTF_8);
        Bench.reset(routes);
        Bench.pairPrinter();
        MainActivity activity = Bench.startMain(0);
        View root = activity.getWindow().getDecorView();
        System.out.println("--- main screen ---");
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("--- picture: target/main-screen.png ---");
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof Spinner && ((Spinner) view).getSelectedItem() != null)
            System.out.println("[" + ((Spinner) view).getSelectedItem() + "]");
        else if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup && !(view instanceof Spinner))
            for (int n = 0; n < ((ViewGroup) view).getChildCount(); n++)
                print(((ViewGroup) view).getChildAt(n));
    }
}
