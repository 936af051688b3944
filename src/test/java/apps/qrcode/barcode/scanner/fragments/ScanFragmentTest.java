/*
 * Robolectric tests of the camera scanning screen. setUp registers two cameras and hooks
 * ShadowMediaPlayer so each media lookup counts as a beep and the last created player's shadow is
 * kept. startScanning launches the activity, fires the surface callbacks, and pulls the Camera out
 * of the fragment's private fields by reflection. Tests then push preview frames built by
 * TestSupport.frame through that camera. Results arrive asynchronously, so the tests wait by
 * sleeping and polling storage or the shown fragment.
 */
package apps.qrcode.barcode.scanner.fragments;

import static apps.qrcode.barcode.scanner.TestSupport.frame;
import static apps.qrcode.barcode.scanner.TestSupport.stored;
import static apps.qrcode.barcode.scanner.TestSupport.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import apps.qrcode.barcode.scanner.MainActivity;
import apps.qrcode.barcode.scanner.R;
import apps.qrcode.barcode.scanner.TestSupport;
import apps.qrcode.barcode.scanner.camera.CameraSource;

import com.google.zxing.BarcodeFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ScanFragmentTest {
    /**
     * Counts lookups made through the media info provider, one for each data source a player is
     * given.
     */
    private int beeps;
    private ShadowMediaPlayer beepPlayer;
    private MainActivity activity;

    @Before
    public void setUp() {
        // Facing 0 and 1 are the back and front constants of Camera.CameraInfo, registered under
        // camera ids 0 and 1. The facing test reads these ids back through getLastOpenedCameraId.
        for (int facing = 0; facing < 2; facing++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
        }
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            beeps++;
            // A 150 ms duration with no preparation delay, so a started beep completes within the
            // 200 ms the first test idles for.
            return new ShadowMediaPlayer.MediaInfo(150, 0);
        });
        ShadowMediaPlayer.setCreateListener((player, shadow) -> beepPlayer = shadow);
    }

    /** Starts the app with the camera granted and creates the preview surface, as Android does. */
    private Camera startScanning() throws Exception {
        activity = TestSupport.start(Manifest.permission.CAMERA);
        SurfaceView surface = view(activity, R.id.surfaceView);
        SurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // The callbacks run before the fields below are read, so whatever the fragment does on
        // surface creation has already happened by then.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // Depends on the private field names cameraSource and camera. Renaming either one makes
        // getDeclaredField throw NoSuchFieldException.
        Object source = field(ScanFragment.class, "cameraSource").get(TestSupport.shown(activity));
        return (Camera) field(CameraSource.class, "camera").get(source);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private String shownText(int id) {
        return ((TextView) view(activity, id)).getText().toString();
    }

    @Test
    public void aScannedLinkIsStoredBeepsAndShown() throws Exception {
        Camera camera = startScanning();
        // A frame with no barcode must store nothing. The 500 ms sleep gives any asynchronous
        // handling time to act first.
        shadowOf(camera).invokePreviewCallback(frame(null, null));
        Thread.sleep(500);
        assertEquals(0, stored("scanJsonArray").length());

        shadowOf(camera).invokePreviewCallback(frame("https://example.org/x", BarcodeFormat.QR_CODE));
        // Polls at most 200 times 25 ms, about 5 seconds, and stops as soon as one record is
        // stored.
        for (int i = 0; i < 200 && stored("scanJsonArray").length() == 0; i++) {
            Thread.sleep(25);
        }
        // The detector is released after the first barcode, so a later frame adds nothing.
        shadowOf(camera).invokePreviewCallback(frame("second", BarcodeFormat.QR_CODE));
        Thread.sleep(500);
        TestSupport.waitFor(() -> TestSupport.shown(activity) instanceof ResultFragment2);

        assertEquals(1, stored("scanJsonArray").length());
        assertEquals(8, stored("scanJsonArray").getJSONObject(0).getInt("valType"));
        // Exactly one beep shows the later frame produced no second result.
        assertEquals(1, beeps);
        // The beep's player is released once it has played.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(ShadowMediaPlayer.State.END, beepPlayer.getState());
        assertTrue(TestSupport.shown(activity) instanceof ResultFragment2);
        assertEquals("Web Link", shownText(R.id.tv_type));
        assertEquals("https://example.org/x", shownText(R.id.tv_scan_result_value));
    }

    /**
     * Each call starts a new activity, but stored preferences carry over within the test, so two
     * scans leave two records.
     */
    private void scan(String text, BarcodeFormat format) throws Exception {
        shadowOf(startScanning()).invokePreviewCallback(frame(text, format));
        TestSupport.waitFor(() -> TestSupport.shown(activity) instanceof ResultFragment2);
    }

    @Test
    public void productAndWifiCodesAreStoredWithTheirTypes() throws Exception {
        scan("4006381333931", BarcodeFormat.EAN_13);
        assertEquals("Product", shownText(R.id.tv_type));
        scan("WIFI:S:home;T:WPA;P:secret;;", BarcodeFormat.QR_CODE);
        assertEquals("Wifi", shownText(R.id.tv_type));
        // Index 0 is the first scan and index 1 the second, so new records are added at the end of
        // the list.
        assertEquals(5, stored("scanJsonArray").getJSONObject(0).getInt("valType"));
        assertEquals(9, stored("scanJsonArray").getJSONObject(1).getInt("valType"));
    }

    private int icon(int id) {
        return shadowOf(((ImageView) view(activity, id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void controlsChangeTheirIconAndTheCamera() throws Exception {
        Camera camera = startScanning();
        Camera.Parameters parameters = camera.getParameters();
        // The supported modes are set on the shadow and written back before any click, so the
        // toggles have these modes to choose from.
        shadowOf(parameters).setSupportedFocusModes("auto", "continuous-picture");
        shadowOf(parameters).setSupportedFlashModes("off", "torch");
        camera.setParameters(parameters);

        // The focus toggle alternates: the first click sets "auto" with the focus-off icon, and
        // the second restores "continuous-picture".
        view(activity, R.id.ivAutoFocus).performClick();
        assertEquals(R.drawable.ic_focus_off, icon(R.id.ivAutoFocus));
        assertEquals("auto", camera.getParameters().getFocusMode());
        view(activity, R.id.ivAutoFocus).performClick();
        assertEquals(R.drawable.ic_focus_on, icon(R.id.ivAutoFocus));
        assertEquals("continuous-picture", camera.getParameters().getFocusMode());

        view(activity, R.id.ivFlash).performClick();
        assertEquals(R.drawable.ic_flash_on, icon(R.id.ivFlash));
        assertEquals("torch", camera.getParameters().getFlashMode());
        view(activity, R.id.ivFlash).performClick();
        assertEquals(R.drawable.ic_flash_off, icon(R.id.ivFlash));
        assertEquals("off", camera.getParameters().getFlashMode());

        // Switching to camera id 1 hides the flash control, and switching back to id 0 shows it
        // again.
        view(activity, R.id.ivCameraFacing).performClick();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(View.GONE, view(activity, R.id.ivFlash).getVisibility());
        view(activity, R.id.ivCameraFacing).performClick();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(View.VISIBLE, view(activity, R.id.ivFlash).getVisibility());
    }
}
