/*
 * Runs live barcode scanning from the camera preview and records each result. onCreateView finds
 * the views, builds the preference and permission helpers and wires the focus, flash and
 * camera-facing buttons. onResume calls startDetection, which builds a new detector and camera
 * source, registers a surface callback that starts the camera once the preview surface exists, and
 * installs a detection processor. The first frame that yields a barcode is turned into a JSON
 * record and appended to the array stored under "scanJsonArray". A beep is then played if enabled,
 * the JSON string goes to MainActivity, and the detector is released. onPause releases the camera
 * source; the flags autoFocusOn, backCamera and torchOn track the button icons across these calls.
 */
package apps.qrcode.barcode.scanner.fragments;

import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import apps.qrcode.barcode.scanner.MainActivity;
import apps.qrcode.barcode.scanner.R;
import apps.qrcode.barcode.scanner.camera.CameraSource;
import apps.qrcode.barcode.scanner.util2.PermissionHelper;
import apps.qrcode.barcode.scanner.util.AppHelper;
import apps.qrcode.barcode.scanner.util.Constants;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.gson.Gson;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScanFragment extends Fragment {


    private static final String TAG = "h";
    private SurfaceView surfaceView;
    private ImageView autoFocusButton, flashButton, cameraFacingButton;
    private TextView barcodeValueView;
    private BarcodeDetector barcodeDetector;
    private CameraSource cameraSource;
    /**
     * Cleared once surfaceCreated runs or permission is missing; onResume only starts the camera
     * itself while this is false.
     */
    private boolean startPending = true;
    /**
     * Each toggle updates its icon first and then flips the flag, so the flag always names the
     * current state shown.
     */
    private boolean autoFocusOn = true, backCamera = true, torchOn = false;
    private View rootView;
    private AppHelper preferences;
    private FragmentActivity activity;
    private PermissionHelper permissionHelper;
    private SurfaceHolder.Callback surfaceCallback;

    // formats treated as product barcodes
    private ArrayList<Integer> barcodeFormats = new ArrayList<Integer>() {{
        add(Barcode.EAN_8);
        add(Barcode.EAN_13);
        add(Barcode.UPC_A);
        add(Barcode.UPC_E);
        add(Barcode.CODE_39);
        add(Barcode.CODE_93);
        add(Barcode.CODE_128);
        add(Barcode.ITF);
        add(Barcode.CODABAR);
    }};

    /**
     * KEY_BARCODE_TYPE is fixed to TYPE_NONE here, which tells HistoryAdapter that KEY_VALUE holds
     * a Gson-serialized Barcode to parse for displayValue. The timestamp is formatted in the
     * device's default locale.
     */
    private JSONObject buildResultJson(Barcode barcode) {
        JSONObject json = new JSONObject();
        String currentDateTimeString = DateFormat.getDateTimeInstance().format(new Date());
        try {
            json.put(Constants.KEY_TIME_STAMP, currentDateTimeString);
            int barcodeType = getBarcodeType(barcode);
            json.put(Constants.KEY_VAL_TYPE, barcodeType);
            json.put(Constants.KEY_BARCODE_TYPE, Constants.TYPE_NONE);
            Gson gson = new Gson();
            json.put(Constants.KEY_VALUE, gson.toJson(barcode));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Needs rootView already inflated, because PermissionHelper is built with it.
     */
    private void initState() {
        this.preferences = new AppHelper();
        this.activity = getActivity();
        this.permissionHelper = new PermissionHelper(activity, rootView);
        this.activity.setTitle(R.string.scanTitle);

    }

    private void bindClickListeners() {
        // Turning focus off passes a null mode, and turning it on passes "continuous-picture".
        autoFocusButton.setOnClickListener(view -> {
            if (cameraSource != null) {
                String focusMode = null;
                if (autoFocusOn) {
                    autoFocusButton.setImageResource(R.drawable.ic_focus_off);

                } else {
                    autoFocusButton.setImageResource(R.drawable.ic_focus_on);
                    focusMode = "continuous-picture";
                }
                autoFocusOn = !autoFocusOn;
                cameraSource.setFocusMode(focusMode);
            }
        });
        // "torch" keeps the flash lit for the whole preview, while "off" turns it off.
        flashButton.setOnClickListener(view -> {
            if (cameraSource != null) {
                String flashMode = null;
                if (torchOn) {
                    flashButton.setImageResource(R.drawable.ic_flash_off);
                    flashMode = "off";
                } else {
                    flashButton.setImageResource(R.drawable.ic_flash_on);
                    flashMode = "torch";
                }
                torchOn = !torchOn;
                cameraSource.setFlashMode(flashMode);
            }
        });

        // Releases the current source, flips the facing, and rebuilds the detector and source
        // through startDetection. It then starts the new source on the existing surface right away
        // instead of waiting for a surface callback.
        cameraFacingButton.setOnClickListener(view -> {
            if (cameraSource != null) {
                cameraSource.release();
                if (backCamera) {
                    // The flash button is hidden while the front camera is in use.
                    flashButton.setVisibility(View.GONE);
                    backCamera = false;
                } else {
                    flashButton.setVisibility(View.VISIBLE);
                    // The call goes to the released source before startDetection replaces it;
                    // setupDetector turns the torch state and icon off for the new source.
                    cameraSource.setFlashMode("off");
                    backCamera = true;
                }
                startDetection();
                if (permissionHelper.hasCameraPermission()) {
                    try {
                        cameraSource.start(surfaceView.getHolder());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Called on every resume and every facing switch, each time replacing the detector, camera
     * source, surface callback and processor.
     */
    private void startDetection() {
        setupDetector();
        // The previous call's callback is removed, so only one starts and stops the camera.
        surfaceView.getHolder().removeCallback(surfaceCallback);
        surfaceView.getHolder().addCallback(surfaceCallback = new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                try {
                    if (permissionHelper.hasCameraPermission()) {
                        startPending = false;
                        cameraSource.start(surfaceView.getHolder());
                    } else {
                        permissionHelper.requestCameraPermission();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                // Only stops the preview; releasing the source is left to onPause and the facing
                // switch.
                cameraSource.stop();
            }
        });
        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {

            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                SparseArray<Barcode> barcodes = detections.getDetectedItems();
                if (barcodes.size() != 0) {
                    Barcode barcode = barcodes.valueAt(0);
                    JSONObject json = buildResultJson(barcode);
                    saveResult(json);
                    preferences.playBeepIfEnabled(activity);
                    ((MainActivity) activity).showScanResult(json.toString());
                    barcodeDetector.release();
                }
            }
        });
    }

    private void setupDetector() {
        // No format restriction is set on the builder.
        barcodeDetector = new BarcodeDetector.Builder(activity).build();
        if (!barcodeDetector.isOperational()) {
            Log.w(TAG, "Detector dependencies are not yet available.");
            IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // Registering a null receiver returns the sticky storage-low broadcast if one is
            // current, so a non-null result means storage is low, which can keep the detector from
            // becoming operational.
            boolean hasLowStorage = activity.registerReceiver(null, lowstorageFilter) != null;
            if (hasLowStorage) {
                Toast.makeText(activity, R.string.low_storage_error, Toast.LENGTH_LONG).show();
                Log.w(TAG, getString(R.string.low_storage_error));
            }
        }
        // Requests a 1600x1024 preview at 15 frames per second with continuous autofocus, whatever
        // autoFocusOn currently says.
        CameraSource.CameraSourceBuilder csb = new CameraSource.CameraSourceBuilder(activity, barcodeDetector)
                .setRequestedPreviewSize(1600, 1024)
                .setFocusMode("continuous-picture")
                .setRequestedFps(15.0f);
        if (backCamera) {
            csb.setFacing(Camera.CameraInfo.CAMERA_FACING_BACK);

        } else {
            csb.setFacing(Camera.CameraInfo.CAMERA_FACING_FRONT);
        }

        cameraSource = csb.build();
        // Each new source starts with the flash off, so the torch state and icon follow it.
        torchOn = false;
        flashButton.setImageResource(R.drawable.ic_flash_off);
    }

    /**
     * Checks the parsed fields in a fixed order and returns the first non-null match, falling back
     * to PRODUCT for listed linear formats and otherwise TEXT. For example, a QR code carrying a
     * link gives URL, an EAN_13 with no structured field gives PRODUCT, and a QR code with plain
     * text gives TEXT.
     */
    private int getBarcodeType(Barcode barcode) {
        int barcodeType = Barcode.TEXT;
        if (barcode.email != null) {
            barcodeType = Barcode.EMAIL;
        } else if (barcode.contactInfo != null) {
            barcodeType = Barcode.CONTACT_INFO;
        } else if (barcode.wifi != null) {
            barcodeType = Barcode.WIFI;
        } else if (barcode.phone != null) {
            barcodeType = Barcode.PHONE;
        } else if (barcode.sms != null) {
            barcodeType = Barcode.SMS;
        } else if (barcode.url != null) {
            barcodeType = Barcode.URL;
        } else if (barcode.phone != null) {
            barcodeType = Barcode.PHONE;
        } else if (barcode.geoPoint != null) {
            barcodeType = Barcode.GEO;
        } else if (barcodeFormats.contains(barcode.format)) {
            barcodeType = Barcode.PRODUCT;
        }
        return barcodeType;
    }

    private void findViews() {
        surfaceView = rootView.findViewById(R.id.surfaceView);
        autoFocusButton = rootView.findViewById(R.id.ivAutoFocus);
        flashButton = rootView.findViewById(R.id.ivFlash);
        cameraFacingButton = rootView.findViewById(R.id.ivCameraFacing);
        barcodeValueView = rootView.findViewById(R.id.txtBarcodeValue);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_scan, container, false);
        // Views must be found before initState and bindClickListeners, which use rootView and the
        // buttons.
        findViews();
        initState();
        bindClickListeners();
        return rootView;
    }

    /**
     * Reads the stored JSON array string, using "[]" when none exists, appends the record, and
     * writes the whole array back. For example, stored "[]" becomes a one-element array. If the
     * stored string fails to parse, nothing is saved.
     */
    void saveResult(JSONObject json) {
        String info = "[]";
        if (this.preferences.getPreference(activity, "scanJsonArray") != null) {
            info = (String) this.preferences.getPreference(activity, "scanJsonArray");
        }

        try {
            JSONArray arr = new JSONArray(info);
            arr.put(json);
            preferences.savePreference(activity, "scanJsonArray", arr.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // On the first resume startPending is still true, so starting is left to surfaceCreated.
        // After a surface has been created the flag is false, and later resumes start the new
        // source here directly.
        if (permissionHelper.hasCameraPermission()) {
            startDetection();
            try {
                if (!startPending) {
                    cameraSource.start(surfaceView.getHolder());
                    startPending = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Clearing the flag here lets a later resume, once permission is granted, start the
            // camera directly.
            startPending = false;
            permissionHelper.requestCameraPermission();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The source may not exist yet if no resume has built one; it is rebuilt by the next
        // onResume.
        if (cameraSource != null) {
            cameraSource.release();
        }
    }
}
