/*
 * Tests start the activity with chosen permissions granted and drive it with menu and idle, since
 * fragment changes run only when the paused main looper is idled. Results are read back through
 * shown, view, find and stored. frame, decode and scanRecord build camera frames, read codes from
 * bitmaps and make history records with ZXing and the Vision detector.
 */
package apps.qrcode.barcode.scanner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import apps.qrcode.barcode.scanner.util.AppHelper;

/** What the app's tests share: starting the app, moving through it and reading what it stored. */
public final class TestSupport {
    private TestSupport() {
    }

    /**
     * Permissions are granted before the activity is built, so checks made during startup see
     * them; with no arguments none are granted.
     */
    public static MainActivity start(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    public static void menu(MainActivity activity, int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
        idle();
    }

    public static void idle() {
        // Runs every task queued on the main looper up to now, including fragment commits and
        // posted runnables.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for work done on other threads. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 200 times at 25 ms, about 5 seconds, and returns quietly if the condition
        // never holds, so the caller's assertion reports the failure.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(25);
        }
        // A last pass runs what the background work posted just before the condition turned true.
        idle();
    }

    public static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    public static <T extends View> T view(Activity activity, int id) {
        return activity.findViewById(id);
    }

    public static JSONArray stored(String key) throws Exception {
        Object value = new AppHelper().getPreference(RuntimeEnvironment.getApplication(), key);
        // A key never stored reads as an empty array; a stored value must be a JSON array string.
        return new JSONArray(value == null ? "[]" : (String) value);
    }

    public static String decode(Bitmap bitmap) throws Exception {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        // decode throws NotFoundException when no code is found in the picture.
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    /** A 640x480 NV21 camera frame showing the code, or nothing when text is null. */
    public static byte[] frame(String text, BarcodeFormat format) throws Exception {
        // NV21 holds 640*480 luminance bytes followed by half as many interleaved chroma bytes:
        // 307200 + 153600 = 460800.
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        Arrays.fill(nv21, (byte) 255);
        // Chroma 128 means no colour, so the frame is grey-scale on a white background.
        Arrays.fill(nv21, 640 * 480, nv21.length, (byte) 128);
        if (text != null) {
            BitMatrix code = new MultiFormatWriter().encode(text, format, 400, format == BarcodeFormat.QR_CODE ? 400 : 200);
            // For a 400x400 QR matrix this gives left 120 and top 40; a 400x200 barcode lands at
            // left 120, top 140.
            int left = (640 - code.getWidth()) / 2, top = (480 - code.getHeight()) / 2;
            for (int y = 0; y < code.getHeight(); y++) {
                for (int x = 0; x < code.getWidth(); x++) {
                    // Only the luminance plane is written: set modules become 0, black, and the
                    // rest stay 255.
                    nv21[(top + y) * 640 + left + x] = code.get(x, y) ? 0 : (byte) 255;
                }
            }
        }
        return nv21;
    }

    /** A scan history record of a QR code holding text, stored the way ScanFragment stores it. */
    public static String scanRecord(String text, int valueType) throws Exception {
        Frame frame = new Frame.Builder().setImageData(frame(text, BarcodeFormat.QR_CODE), 640, 480).build();
        // Runs the real detector on the made-up frame; valueAt(0) takes the first code found.
        Barcode barcode = new BarcodeDetector.Builder(RuntimeEnvironment.getApplication()).build().detect(frame).valueAt(0);
        return new JSONObject().put("timeStamp", "Dec 18, 2026 10:00:00 AM").put("valType", valueType)
            .put("barcodeType", 0).put("value", new Gson().toJson(barcode)).toString();
    }

    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
