/*
 * The screen is configured first, the activity is driven through setup, and the view tree is
 * walked before the window is drawn into an ARGB bitmap.
 */
package apps.qrcode.barcode.scanner;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app the way Android launches it (mvn -q test -Dtest=RunApp): prints the title and
 * the texts on screen and writes a picture of the window to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {
    @Test
    public void start() throws Exception {
        // Set before the activity is built, so its layout uses a 360x640 dp screen at xhdpi, which
        // is 720x1280 pixels.
        RuntimeEnvironment.setQualifiers("w360dp-h640dp-xhdpi");
        // setup runs create, start and resume and makes the window visible, so the views are laid
        // out and have sizes.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("Title: " + activity.getTitle());
        View window = activity.getWindow().getDecorView();
        printTexts(window);
        // The bitmap takes the decor view's laid-out size; createBitmap throws if either side is
        // zero.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality value 100 is ignored.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/screen.png");
    }

    private void printTexts(View view) {
        // isShown also checks ancestors, so texts inside hidden containers are skipped, as are
        // empty ones.
        if (view instanceof TextView && view.isShown() && ((TextView) view).length() > 0) {
            System.out.println("Text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
