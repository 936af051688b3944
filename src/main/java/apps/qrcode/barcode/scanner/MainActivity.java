/*
 * Creation fills in any missing setting default and, on a fresh start only, shows the scan screen.
 * After that, menu picks, scan results and history picks all go through showFragment, which
 * replaces the fragment in the container and records the change on the back stack so Back returns
 * to the screen before. Scan results are moved from the detector's thread to the UI thread first,
 * and permission results are passed on to each attached fragment.
 */
package apps.qrcode.barcode.scanner;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import apps.qrcode.barcode.scanner.fragments.GenerateFragment;
import apps.qrcode.barcode.scanner.fragments.HistoryFragment;
import apps.qrcode.barcode.scanner.fragments.ResultFragment;
import apps.qrcode.barcode.scanner.fragments.ResultFragment2;
import apps.qrcode.barcode.scanner.fragments.ScanFragment;
import apps.qrcode.barcode.scanner.fragments.SettingsFragment;
import apps.qrcode.barcode.scanner.util.AppHelper;
import apps.qrcode.barcode.scanner.util.Constants;

import org.json.JSONObject;

/**
 * Holds every screen in one container and switches between them from the options menu.
 */
public class MainActivity extends AppCompatActivity
    implements HistoryFragment.OnListFragmentInteractionListener
{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        storeDefaultSettings();
        // On recreation the fragment manager restores the screen that was showing, so a new one is
        // added only on a fresh start.
        if (savedInstanceState == null) {
            // Kept off the back stack so that Back from the first screen leaves the activity
            // instead of showing an empty container.
            showFragment(new ScanFragment(), Constants.FRAGMENT_SCAN_TAG, false);
        }
    }

    /**
     * Stores each setting's default where none is stored yet, so that the fragments that read
     * them find a value before Settings was ever opened.
     */
    private void storeDefaultSettings() {
        AppHelper helper = new AppHelper();
        Object[][] defaults = {
            {"autoSavePrefKey", SettingsFragment.defaultAutoSave()},
            {"autoOpenWebLinkPrefKey", SettingsFragment.defaultAutoOpenWebLink()},
            {"onResultBeepPrefKey", SettingsFragment.defaultOnResultBeep()},
            {"storePathPrefKey", SettingsFragment.defaultStorePath()}
        };
        for (Object[] setting : defaults) {
            // Only a key whose lookup returns null is written, so a value already stored, false
            // included, is never overwritten.
            if (helper.getPreference(this, (String) setting[0]) == null) {
                helper.savePreference(this, (String) setting[0], setting[1]);
            }
        }
    }

    private void showFragment(Fragment fragment, String tag, boolean addToBackStack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
            .replace(R.id.container, fragment, tag);
        if (addToBackStack) {
            // The entry is named by the tag; pressing Back pops it and brings the replaced
            // fragment back.
            transaction.addToBackStack(tag);
        }
        // commit schedules the change for a later pass of the main thread instead of applying it
        // at once, which is why the tests idle the looper after a menu click.
        transaction.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_scan:
                showFragment(new ScanFragment(), Constants.FRAGMENT_SCAN_TAG, true);
                return true;
            case R.id.action_generate:
                showFragment(new GenerateFragment(), Constants.FRAGMENT_GENERATE_TAG, true);
                return true;
            case R.id.action_scan_history:
                // Both history items use the same tag and class; only the type given to
                // newInstance tells scan history from generate history.
                showFragment(HistoryFragment.newInstance(Constants.TYPE_SCAN),
                    Constants.FRAGMENT_HISTORY_TAG, true);
                return true;
            case R.id.action_generate_history:
                showFragment(HistoryFragment.newInstance(Constants.TYPE_GENERATE),
                    Constants.FRAGMENT_HISTORY_TAG, true);
                return true;
            case R.id.action_settings:
                showFragment(new SettingsFragment(), Constants.FRAGMENT_SETTING_TAG, true);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called by ScanFragment from the detector's thread with the stored scan record.
     */
    public void showScanResult(final String json) {
        // Fragment transactions must run on the main thread, so the switch is posted there from
        // the calling thread.
        runOnUiThread(() -> showFragment(ResultFragment2.newInstance(json),
            Constants.FRAGMENT_RESULT_TAG, true));
    }

    @Override
    public void onListFragmentInteraction(JSONObject item, int type) {
        // Scan records open in ResultFragment2 and any other type in ResultFragment; the record is
        // passed on as its JSON text.
        if (type == Constants.TYPE_SCAN) {
            showFragment(ResultFragment2.newInstance(item.toString()), Constants.FRAGMENT_RESULT_TAG, true);
        } else {
            showFragment(ResultFragment.newInstance(item.toString()), Constants.FRAGMENT_RESULT_TAG, true);
        }
    }

    /**
     * PermissionHelper asks through the activity, so the fragments waiting for a result get it
     * from here.
     */
    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        @NonNull String[] permissions,
        @NonNull int[] grantResults
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every fragment receives every result whatever its request code, so each one has to match
        // the code against those it asked with.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
