/*
 * Shows and edits the app settings: auto-save, auto-opening of scanned web links, a beep on each
 * result, and the folder for stored files. On view creation it takes the activity and a preference
 * helper, finds the views and loads each setting from its key, saving the default the first time a
 * key is missing. Only after loading does it attach listeners. Each switch change is saved
 * straight to its key, and the web-link key is the one the result screen reads. Tapping the path
 * row builds a folder picker once, checks read-storage permission, and the picker callback saves
 * the chosen path and refreshes the label.
 */
package apps.qrcode.barcode.scanner.fragments;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import apps.qrcode.barcode.scanner.R;
import apps.qrcode.barcode.scanner.util.AppHelper;
import apps.qrcode.barcode.scanner.util2.PermissionHelper;

public class SettingsFragment extends Fragment
    implements View.OnClickListener, CompoundButton.OnCheckedChangeListener
{
    private static final String TAG = "n";
    private LinearLayout storePathContainer;
    private TextView storePathText;
    private Switch autoSaveSwitch;
    private Switch webLinkSwitch;
    private Switch beepSwitch;
    private Context context;
    /**
     * Created lazily by setupFilePicker and reused afterwards. chooseStorePath builds it before
     * any permission request, so it is already set when the grant callback uses it.
     */
    private com.a.a.c_2 filePicker;
    private AppHelper prefs;
    private FragmentActivity activity;
    private View rootView;

    /**
     * Fallbacks for keys that were never saved; each load method writes its default back on first
     * use.
     */
    public static final Boolean defaultAutoSave(){ return false; }

    public static final Boolean defaultAutoOpenWebLink(){ return false; }

    public static final Boolean defaultOnResultBeep(){ return true; }


    // Register click and check-change listeners
    private void bindListeners() {
        storePathContainer.setOnClickListener(this);
        autoSaveSwitch.setOnCheckedChangeListener(this);
        webLinkSwitch.setOnCheckedChangeListener(this);
        beepSwitch.setOnCheckedChangeListener(this);
    }

    /**
     * Loads initial store path saved in preference else default to the app's folder on external storage
     */
    private void loadStorePath() {
        String storePath = (String) prefs.getPreference(
            context,
            "storePathPrefKey"
        );

        // A missing path is replaced by the default and saved, so later loads and other readers
        // find a value.
        if (storePath == null) {
            storePath = defaultStorePath();
            prefs.savePreference(activity, "storePathPrefKey", storePath);
        }

        storePathText.setText(storePath);
    }

    /**
     * Load initial autoOpenWebLink based on preference. Defaults to false.
     */
    private void loadAutoOpenWebLink() {
        Boolean autoOpenWebLink = (Boolean) prefs.getPreference(
            context,
            "autoOpenWebLinkPrefKey"
        );

        // Persisting false on the first load means the result screen later reads a saved value
        // rather than null.
        if (autoOpenWebLink == null) {
            autoOpenWebLink = defaultAutoOpenWebLink();
            prefs.savePreference(
                activity,
                "autoOpenWebLinkPrefKey",
                autoOpenWebLink
            );
        }
        webLinkSwitch.setChecked(autoOpenWebLink);
    }

    /**
     * Based on preference value notification sound/beep is set to on or off
     */
    private void loadOnResultBeep() {
        Boolean onResultBeep = (Boolean) prefs.getPreference(
            context,
            "onResultBeepPrefKey"
        );

        if (onResultBeep == null) {
            // Beep is the only setting that defaults to on.
            onResultBeep = defaultOnResultBeep();
            prefs.savePreference(
                activity,
                "onResultBeepPrefKey",
                onResultBeep
            );
        }
        beepSwitch.setChecked(onResultBeep);
    }

    /**
     * Based on preference value auto save is set to on or off.
     */
    private void loadAutoSave()
    {
        Boolean autoSave = (Boolean) prefs.getPreference(
                context,
                "autoSavePrefKey"
        );

        if (autoSave == null)
        {
            autoSave = defaultAutoSave();
            prefs.savePreference(
                activity,
                "autoSavePrefKey",
                autoSave
            );
        }
        autoSaveSwitch.setChecked(autoSave);
    }

    /**
     * Must run before bindViews, because the load methods use prefs and activity.
     */
    private void initPrefs() {
        prefs = new AppHelper();
        activity = getActivity();
        activity.setTitle(R.string.title_activity_settings);
    }

    // Setup file picker
    private void setupFilePicker() {
        // Built once, so later taps reuse the same picker and its callback.
        if (filePicker == null) {
            filePicker = new com.a.a.c_2.a_2()
            .a(activity)
            .a(activity.getFragmentManager())
                .a(true)
                .a()
                .c(true)
                .b(true)
                .b("dir")
                .a("Choose Folder")
            .b();

            filePicker.a(new com.a.a.c_2.e() {
                @Override
                public void a(String path) {
                    AppHelper prefs = new AppHelper();
                    // The chosen path is saved, read back for the log, and then loadStorePath
                    // updates the shown text.
                    prefs.savePreference(
                            activity,
                            "storePathPrefKey",
                            path
                    );

                    String result = (String) prefs.getPreference(
                            activity,
                            "storePathPrefKey"
                    );
                    Log.i(TAG, result);
                    loadStorePath();
                }
            });
        }
    }

    public static final String defaultStorePath() {
        // For example, external storage at /storage/emulated/0 gives
        // /storage/emulated/0/Qr_barcode_scanner/gen/, always with a trailing slash.
        return (Environment.getExternalStorageDirectory().toString() + "/Qr_barcode_scanner/gen/");
    }

    // Find views by id
    private void bindViews(View view) {
        autoSaveSwitch = view.findViewById(
            R.id.auto_save_switch
        );
        webLinkSwitch = view.findViewById(
            R.id.auto_open_web_link
        );
        beepSwitch = view.findViewById(
            R.id.on_result_beep_switch
        );

        storePathContainer = view.findViewById(
            R.id.store_path_container
        );

        storePathText = view.findViewById(
            R.id.store_path
        );

        // Values load before bindListeners, so the setChecked calls inside the load methods do not
        // reach onCheckedChanged and save the values a second time.
        loadAutoSave();
        loadAutoOpenWebLink();
        loadOnResultBeep();
        loadStorePath();
        bindListeners();
    }

    @Override
    public View onCreateView(
        @NonNull LayoutInflater inflater,
        @Nullable ViewGroup container,
        @Nullable Bundle savedInstanceState
    ) {
        rootView = inflater.inflate(
            R.layout.fragment_setting,
            container,
            false
        );
        // Set before bindViews, because the load methods and onCheckedChanged read from context.
        context = getContext();

        initPrefs();
        bindViews(rootView);
        return rootView;
    }

    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        @NonNull String[] permissions,
        @NonNull int[] grantResults
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Once granted, the picker opens.
            case PermissionHelper.REQUEST_READ_STORAGE: {
                // filePicker was built in chooseStorePath before the permission was requested, so
                // it is not null here.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    filePicker.a();
                }
            }
        }
    }

    /**
     * With read permission it makes the picker call at once. Without it, it only requests the
     * permission, and the grant callback makes the same call.
     */
    public void chooseStorePath() {
        setupFilePicker();
        try {
            PermissionHelper permissions = new PermissionHelper(
                    activity,
                    rootView
            );
            if (permissions.hasReadStoragePermission()) {
                filePicker.a();
            } else {
                permissions.requestReadStoragePermission();
            }
        } catch (Exception e) {
            // Any failure while checking or requesting permission is only logged.
            Log.i(TAG, e.getMessage());
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Maps the switch id to its own preference key, and each toggle saves the switch's new
        // state under that key.
        String key = "";
        switch (buttonView.getId()) {
            case R.id.on_result_beep_switch: {
                key = "onResultBeepPrefKey";
                break;
            }
            case R.id.auto_open_web_link: {
                key = "autoOpenWebLinkPrefKey";
                break;
            }
            case R.id.auto_save_switch: {
                key = "autoSavePrefKey";
                break;
            }
        }
        prefs.savePreference(
            context,
            key,
            isChecked
        );
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.store_path_container: {
                chooseStorePath();
                // Runs right after chooseStorePath returns, so it shows the currently saved path.
                // The picker callback reloads the label again once a folder is chosen.
                loadStorePath();
                break;
            }
        }
    }
}
