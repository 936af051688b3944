/*
 * Starts the app and checks that it opens on the scan screen, that setting defaults are stored at
 * start, and that each menu item shows the expected fragment and title.
 */
package apps.qrcode.barcode.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import apps.qrcode.barcode.scanner.fragments.GenerateFragment;
import apps.qrcode.barcode.scanner.fragments.HistoryFragment;
import apps.qrcode.barcode.scanner.fragments.ScanFragment;
import apps.qrcode.barcode.scanner.fragments.SettingsFragment;
import apps.qrcode.barcode.scanner.util.AppHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsOnScanAndTheMenuOpensEachScreenWithItsTitle() {
        MainActivity activity = TestSupport.start();
        assertTrue(TestSupport.shown(activity) instanceof ScanFragment);
        assertEquals("Scan", activity.getTitle());
        // Each setting's default is stored at start.
        AppHelper helper = new AppHelper();
        assertEquals(true, helper.getPreference(activity, "onResultBeepPrefKey"));
        assertEquals(false, helper.getPreference(activity, "autoSavePrefKey"));
        assertEquals(SettingsFragment.defaultStorePath(), helper.getPreference(activity, "storePathPrefKey"));

        // Rows hold the menu item id, the expected fragment class and the title; scan comes last,
        // so its item is tested after another screen has replaced the first one.
        Object[][] screens = {
            {R.id.action_generate, GenerateFragment.class, "Generate"},
            {R.id.action_scan_history, HistoryFragment.class, "Scan History"},
            {R.id.action_generate_history, HistoryFragment.class, "Generate History"},
            {R.id.action_settings, SettingsFragment.class, "Settings"},
            {R.id.action_scan, ScanFragment.class, "Scan"},
        };
        for (Object[] screen : screens) {
            // menu idles the looper, so the committed transaction has run before the checks.
            TestSupport.menu(activity, (Integer) screen[0]);
            assertEquals(screen[1], TestSupport.shown(activity).getClass());
            // The two history items show the same class, so the title is what tells them apart
            // here.
            assertEquals(screen[2], activity.getTitle());
        }
    }
}
