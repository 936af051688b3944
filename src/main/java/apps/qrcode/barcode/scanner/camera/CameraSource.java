package apps.qrcode.barcode.scanner.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Shows the camera preview on a surface and hands every preview frame to a detector on one
 * background thread. Only the newest waiting frame is kept, so frames that arrive while the
 * detector is busy are dropped and the UI thread never waits for detection.
 */
@SuppressWarnings("deprecation")
public class CameraSource {

    private final CameraSourceBuilder settings;
    private String focusMode;
    private Camera camera;
    private boolean previewing;

    private ExecutorService frameExecutor;
    // The newest frame not yet taken by the frame thread.
    private final AtomicReference<Frame> pendingFrame = new AtomicReference<>();

    private CameraSource(CameraSourceBuilder settings) {
        this.settings = settings;
        focusMode = settings.focusMode;
    }

    /** Opens the camera if needed and starts the preview on holder; does nothing if running. */
    public synchronized void start(SurfaceHolder holder) throws IOException {
        if (previewing) {
            return;
        }
        try {
            if (camera == null) {
                openCamera();
            }
            Camera.Size size = camera.getParameters().getPreviewSize();
            if (frameExecutor == null) {
                frameExecutor = Executors.newSingleThreadExecutor(runnable -> {
                    Thread thread = new Thread(runnable, "CameraSource-frames");
                    thread.setDaemon(true);
                    return thread;
                });
            }
            ExecutorService executor = frameExecutor;
            pendingFrame.set(null);
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback((data, unused) -> {
                // A buffer too short for the luminance plane is skipped.
                if (data == null || data.length < size.width * size.height) {
                    return;
                }
                Frame frame =
                        new Frame.Builder().setImageData(data, size.width, size.height).build();
                // A frame still waiting is replaced; the thread is only woken when none was.
                if (pendingFrame.getAndSet(frame) == null && !executor.isShutdown()) {
                    executor.execute(this::processPendingFrame);
                }
            });
            camera.startPreview();
            previewing = true;
        } catch (IOException | RuntimeException e) {
            release();
            throw e instanceof IOException ? (IOException) e : new IOException("Camera failed", e);
        }
    }

    /** Stops the preview and the frames; the camera stays open for the next start. */
    public synchronized void stop() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
        }
        previewing = false;
        pendingFrame.set(null);
    }

    /** Stops, frees the camera and ends the frame thread. */
    public synchronized void release() {
        stop();
        if (camera != null) {
            camera.release();
            camera = null;
        }
        if (frameExecutor != null) {
            // A detection already running finishes; queued wake-ups find no frame.
            frameExecutor.shutdown();
            frameExecutor = null;
        }
    }

    /** null turns autofocus off. Applied now if the camera is open, and on the next start. */
    public synchronized void setFocusMode(String mode) {
        focusMode = mode;
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            applyFocusMode(parameters);
            setParameters(parameters);
        }
    }

    /** "off" or "torch"; does nothing when the camera is not open or lacks the mode. */
    public synchronized void setFlashMode(String mode) {
        Camera.Parameters parameters = camera == null ? null : camera.getParameters();
        List<String> supported = parameters == null ? null : parameters.getSupportedFlashModes();
        if (supported != null && supported.contains(mode)) {
            parameters.setFlashMode(mode);
            setParameters(parameters);
        }
    }

    private void setParameters(Camera.Parameters parameters) {
        try {
            camera.setParameters(parameters);
        } catch (RuntimeException e) {
            // Some cameras refuse a combination they list as supported; the old settings stay.
            e.printStackTrace();
        }
    }

    private void openCamera() throws IOException {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras() && camera == null; id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == settings.facing) {
                camera = Camera.open(id);
            }
        }
        if (camera == null) {
            throw new IOException("No camera with facing " + settings.facing);
        }
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size bestSize = null;
        int bestDiff = Integer.MAX_VALUE;
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            int diff = Math.abs(size.width - settings.width)
                    + Math.abs(size.height - settings.height);
            if (diff < bestDiff) {
                bestSize = size;
                bestDiff = diff;
            }
        }
        parameters.setPreviewSize(bestSize.width, bestSize.height);
        int fps = (int) (settings.fps * 1000.0f); // ranges are in frames per 1000 seconds
        int[] bestRange = null;
        bestDiff = Integer.MAX_VALUE;
        for (int[] range : parameters.getSupportedPreviewFpsRange()) {
            int diff = Math.abs(range[0] - fps) + Math.abs(range[1] - fps);
            if (diff < bestDiff) {
                bestRange = range;
                bestDiff = diff;
            }
        }
        parameters.setPreviewFpsRange(bestRange[0], bestRange[1]);
        applyFocusMode(parameters);
        parameters.setPreviewFormat(ImageFormat.NV21);
        camera.setParameters(parameters);
    }

    private void applyFocusMode(Camera.Parameters parameters) {
        List<String> supported = parameters.getSupportedFocusModes();
        String mode = focusMode;
        if (mode == null) {
            // Autofocus off: "auto" moves the lens only on autoFocus(), which is never called, so
            // the lens stays where it last focused; that suits a barcode in front of the camera
            // better than "infinity". "fixed" is the fallback for lenses that cannot move.
            mode = supported != null && supported.contains(Camera.Parameters.FOCUS_MODE_AUTO)
                    ? Camera.Parameters.FOCUS_MODE_AUTO : Camera.Parameters.FOCUS_MODE_FIXED;
        }
        if (supported != null && supported.contains(mode)) {
            parameters.setFocusMode(mode);
        }
    }

    private void processPendingFrame() {
        Frame frame = pendingFrame.getAndSet(null);
        if (frame != null) {
            try {
                settings.detector.receiveFrame(frame);
            } catch (RuntimeException e) {
                // Keeps the app alive; the next frame is tried as usual.
                e.printStackTrace();
            }
        }
    }

    public static class CameraSourceBuilder {
        private final Detector<?> detector;
        private int facing;
        private int width = 1024;
        private int height = 768;
        private float fps = 30.0f;
        private String focusMode;

        public CameraSourceBuilder(Context context, Detector<?> detector) {
            this.detector = detector;
        }

        public CameraSourceBuilder setRequestedPreviewSize(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public CameraSourceBuilder setFocusMode(String mode) {
            focusMode = mode;
            return this;
        }

        public CameraSourceBuilder setRequestedFps(float fps) {
            this.fps = fps;
            return this;
        }

        /** 0 for the back camera, 1 for the front one (CameraInfo.CAMERA_FACING_BACK/FRONT). */
        public CameraSourceBuilder setFacing(int facing) {
            this.facing = facing;
            return this;
        }

        public CameraSource build() {
            return new CameraSource(this);
        }
    }
}
