/*
 * Each permission the screens use has a check that reads the current grant and a request that asks
 * the system under its own request code. The screen that asked gets the answer later through its
 * onRequestPermissionsResult, passed on by the activity, and compares the code with these
 * constants. The view only anchors the rationale Snackbar.
 */
package apps.qrcode.barcode.scanner.util2;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.View;

import apps.qrcode.barcode.scanner.R;

/**
 * Checks and asks for the runtime permissions the screens need. Requests go through the
 * activity, which hands each result on to its fragments by request code.
 */
public class PermissionHelper {
    /**
     * Each code must differ from the others, since every fragment sees every result and tells the
     * requests apart by this number alone.
     */
    public static final int REQUEST_WRITE_STORAGE = 0;
    public static final int REQUEST_CAMERA = 1;
    public static final int REQUEST_CALL_PHONE = 2;
    public static final int REQUEST_READ_STORAGE = 3;
    public static final int REQUEST_READ_CONTACTS = 4;

    private final FragmentActivity activity;
    /**
     * Snackbar.make searches this view's parents for a place to show itself, so the view must be
     * in the shown layout.
     */
    private final View view;

    public PermissionHelper(FragmentActivity activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    public boolean hasCameraPermission() {
        return hasPermission(Manifest.permission.CAMERA);
    }

    public void requestCameraPermission() {
        requestPermission(Manifest.permission.CAMERA, REQUEST_CAMERA, R.string.permission_camera_rationale);
    }

    public boolean hasReadContactsPermission() {
        return hasPermission(Manifest.permission.READ_CONTACTS);
    }

    public void requestReadContactsPermission() {
        requestPermission(Manifest.permission.READ_CONTACTS, REQUEST_READ_CONTACTS,
            R.string.permission_contacts_rationale);
    }

    public boolean hasWriteStoragePermission() {
        return hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public void requestWriteStoragePermission() {
        requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_WRITE_STORAGE,
            R.string.permission_write_sd_rationale);
    }

    public boolean hasCallPhonePermission() {
        return hasPermission(Manifest.permission.CALL_PHONE);
    }

    public void requestCallPermission() {
        requestPermission(Manifest.permission.CALL_PHONE, REQUEST_CALL_PHONE, R.string.permission_call_rationale);
    }

    public boolean hasReadStoragePermission() {
        return hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    public void requestReadStoragePermission() {
        requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, REQUEST_READ_STORAGE,
            R.string.permission_read_sd_rationale);
    }

    private boolean hasPermission(String permission) {
        // The grant is read fresh on each call, so a permission revoked in system settings shows
        // up at once.
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Where Android says a rationale should be shown, a Snackbar explains first and its OK asks.
     */
    private void requestPermission(String permission, final int requestCode, int rationale) {
        final String[] permissions = {permission};
        // Android returns true here only after the user denied the permission earlier without
        // choosing not to be asked again; on a first request it is false and the system dialog
        // opens directly.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            // The Snackbar stays until its OK is tapped or it is dismissed; dismissing it without
            // OK sends no request, so no result arrives.
            Snackbar.make(view, rationale, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.ok, v -> ActivityCompat.requestPermissions(activity, permissions, requestCode))
                .show();
        } else {
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }
    }
}
