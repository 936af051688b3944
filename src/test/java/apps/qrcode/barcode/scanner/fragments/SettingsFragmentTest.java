/*
 * Robolectric tests of the settings screen, opened through the activity menu. They check the
 * default store path and that each switch flips its stored boolean. They also check that the
 * folder chooser dialog picks a folder under external storage and stores its path ending in "/".
 * Without read-storage permission, tapping the path requests READ_EXTERNAL_STORAGE with code 3 and
 * shows no dialog until the grant result arrives.
 */
package apps.qrcode.barcode.scanner.fragments;

import static apps.qrcode.barcode.scanner.TestSupport.idle;
import static apps.qrcode.barcode.scanner.TestSupport.view;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import apps.qrcode.barcode.scanner.MainActivity;
import apps.qrcode.barcode.scanner.R;
import apps.qrcode.barcode.scanner.TestSupport;
import apps.qrcode.barcode.scanner.util.AppHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    private static final String READ = Manifest.permission.READ_EXTERNAL_STORAGE;

    /**
     * Asserting the fragment type first ensures the view lookups in each test hit the settings
     * layout.
     */
    private static MainActivity settings(String... permissions) {
        MainActivity activity = TestSupport.start(permissions);
        TestSupport.menu(activity, R.id.action_settings);
        assertTrue(TestSupport.shown(activity) instanceof SettingsFragment);
        return activity;
    }

    private static Object stored(String key) {
        return new AppHelper().getPreference(RuntimeEnvironment.getApplication(), key);
    }

    /**
     * assertEquals compares objects here, so the stored value must be a Boolean opposite to the
     * starting state, not a string.
     */
    private static void flip(MainActivity activity, int id, boolean was, String key) {
        Switch s = view(activity, id);
        assertEquals(was, s.isChecked());
        s.performClick();
        assertEquals(!was, stored(key));
    }

    @Test
    public void settingsShowDefaultsStoreSwitchesAndAPickedFolder() {
        MainActivity activity = settings(READ);
        assertEquals("Settings", activity.getTitle().toString());
        TextView path = view(activity, R.id.store_path);
        assertEquals(SettingsFragment.defaultStorePath(), path.getText().toString());
        flip(activity, R.id.auto_save_switch, false, "autoSavePrefKey");
        flip(activity, R.id.auto_open_web_link, false, "autoOpenWebLinkPrefKey");
        // Beep starts on, while auto-save and auto-open start off.
        flip(activity, R.id.on_result_beep_switch, true, "onResultBeepPrefKey");

        File pick = new File(Environment.getExternalStorageDirectory(), "pick");
        // mkdirs returns false when the folder already exists, so this assertion needs it absent
        // beforehand.
        assertTrue(pick.mkdirs());
        view(activity, R.id.store_path_container).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = TestSupport.find(dialog.findViewById(android.R.id.content), ListView.class);
        int row = ((ArrayAdapter<String>) list.getAdapter()).getPosition("pick");
        // The chooser's row 0 is "..", which goes up a level, so a real sub-folder must sit at a
        // later row. Clicking that row enters the folder before Choose is pressed.
        assertTrue(row > 0);
        list.performItemClick(null, row, row);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The stored path is the picked folder's absolute path plus "/", and the path label shows
        // the same text.
        assertEquals(pick.getAbsolutePath() + "/", stored("storePathPrefKey"));
        assertEquals(stored("storePathPrefKey"), path.getText().toString());
    }

    @Test
    public void withoutReadPermissionTheChooserOpensAfterTheGrant() {
        MainActivity activity = settings();
        view(activity, R.id.store_path_container).performClick();
        idle();
        assertArrayEquals(new String[] {READ}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        // No chooser appears while the permission is still pending.
        assertNull(ShadowDialog.getLatestDialog());

        // Reporting the grant with request code 3 is what opens the chooser.
        activity.onRequestPermissionsResult(3, new String[] {READ}, new int[] {PackageManager.PERMISSION_GRANTED});
        idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
