/*
 * Robolectric tests drive MainActivity through its menu to check the scan and generate history
 * screens. The first test seeds the stored scan list through AppHelper preferences, generates and
 * saves a code on the generate screen, then opens each history list, checks each row's label, icon
 * and value, and taps a row to reach the matching result fragment. The second test passes stored
 * or hand-built generate entries to onListFragmentInteraction and checks the intent each action
 * row starts. That includes the call, which only goes out after the permission result.
 */
package apps.qrcode.barcode.scanner.fragments;

import static apps.qrcode.barcode.scanner.TestSupport.scanRecord;
import static apps.qrcode.barcode.scanner.TestSupport.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import apps.qrcode.barcode.scanner.MainActivity;
import apps.qrcode.barcode.scanner.R;
import apps.qrcode.barcode.scanner.TestSupport;
import apps.qrcode.barcode.scanner.util.AppHelper;
import apps.qrcode.barcode.scanner.util.Constants;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HistoryTest {
    /**
     * JUnit builds a new test instance for each test method, so every test gets its own activity,
     * started with the storage-write permission passed to TestSupport.start.
     */
    private final MainActivity activity = TestSupport.start(Manifest.permission.WRITE_EXTERNAL_STORAGE);

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * The row is taken by child index, so a position counts laid-out children, which match adapter
     * positions only while the list is scrolled to the top. The icon is compared by the resource
     * id its drawable was created from.
     */
    private void checkRow(RecyclerView list, int position, String label, int icon, String value) {
        View row = list.getChildAt(position);
        assertEquals(label, text(row, R.id.tv_type));
        assertEquals(value, text(row, R.id.tv_scan_result_value));
        ImageView typeIcon = row.findViewById(R.id.iv_type);
        assertEquals(icon, shadowOf(typeIcon.getDrawable()).getCreatedFromResId());
    }

    /**
     * Builds a generate-history entry in the JSON shape onListFragmentInteraction reads, with
     * barcodeType fixed at 1 and the caller's value type under valType.
     */
    private JSONObject generated(int valueType, String value, String file) throws Exception {
        return new JSONObject().put("value", value).put("file", file).put("timeStamp", "Dec 18, 2026")
            .put("barcodeType", 1).put("valType", valueType);
    }

    @Test
    public void bothHistoriesListWhatTheAppStoredAndOpenTheirResults() throws Exception {
        // Writes the scan history straight into preferences as a JSON array string holding two
        // records, with value types 8 and 7. The list below is expected to show them in this
        // stored order.
        new AppHelper().savePreference(activity, "scanJsonArray",
            "[" + scanRecord("https://example.org/x", 8) + "," + scanRecord("hello", 7) + "]");
        // Generating and then saving adds an entry to the generate history. For this number input
        // it later shows as "Contact".
        TestSupport.menu(activity, R.id.action_generate);
        ((TextView) view(activity, R.id.et_text)).setText("5550100");
        view(activity, R.id.btn_generate).performClick();
        view(activity, R.id.ll_save).performClick();

        TestSupport.menu(activity, R.id.action_scan_history);
        assertEquals("Scan History", activity.getTitle());
        // The cast relies on the history fragment's root view being the RecyclerView itself.
        RecyclerView list = (RecyclerView) TestSupport.shown(activity).getView();
        checkRow(list, 0, "Web Link", R.drawable.ic_link, "https://example.org/x");
        checkRow(list, 1, "Text", R.drawable.ic_text_field, "hello");
        list.getChildAt(0).performClick();
        // Idling lets the fragment switch started by the click complete before the shown fragment
        // is checked.
        TestSupport.idle();
        // Scan entries open ResultFragment2, while generate entries open ResultFragment below.
        assertTrue(TestSupport.shown(activity) instanceof ResultFragment2);
        assertEquals("https://example.org/x", text(activity.getWindow().getDecorView(), R.id.tv_scan_result_value));

        TestSupport.menu(activity, R.id.action_generate_history);
        assertEquals("Generate History", activity.getTitle());
        list = (RecyclerView) TestSupport.shown(activity).getView();
        checkRow(list, 0, "Contact", R.drawable.ic_contact, "5550100");
        list.getChildAt(0).performClick();
        TestSupport.idle();
        assertTrue(TestSupport.shown(activity) instanceof ResultFragment);
        View screen = activity.getWindow().getDecorView();
        assertEquals("Contact", text(screen, R.id.tv_type));
        assertEquals("5550100", text(screen, R.id.tv_scan_result_value));
        ImageView code = view(activity, R.id.iv_code);
        assertEquals(View.VISIBLE, code.getVisibility());
        // Decoding the shown bitmap proves the image encodes the stored value, not just that some
        // image is present.
        assertEquals("5550100", TestSupport.decode(((BitmapDrawable) code.getDrawable()).getBitmap()));
        assertEquals(View.GONE, view(activity, R.id.main_banner_adview).getVisibility());
    }

    /**
     * Robolectric queues the intents an activity starts, so this returns the oldest one not yet
     * read. It returns null if the click started nothing.
     */
    private Intent click(int rowId) {
        view(activity, rowId).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void aGeneratedEntrysActionsWork() throws Exception {
        TestSupport.menu(activity, R.id.action_generate);
        ((TextView) view(activity, R.id.et_text)).setText("https://example.org/x");
        view(activity, R.id.btn_generate).performClick();
        view(activity, R.id.ll_save).performClick();
        // Reading the entry back from "generateJsonArray" means the screen is opened with exactly
        // what the save wrote.
        JSONObject entry = TestSupport.stored("generateJsonArray").getJSONObject(0);
        activity.onListFragmentInteraction(entry, Constants.TYPE_GENERATE);
        TestSupport.idle();
        assertEquals("Web Link", text(activity.getWindow().getDecorView(), R.id.tv_type));
        // For a link, the search row opens the link itself as the intent data. For text, it passes
        // the text as a search query instead.
        assertEquals("https://example.org/x", click(R.id.ll_search).getDataString());
        Intent share = click(R.id.ll_share);
        assertEquals("https://example.org/x", share.getStringExtra(Intent.EXTRA_TEXT));
        // The share carries the value as text plus a stream whose URI uses the content scheme.
        assertEquals("content", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());

        activity.onListFragmentInteraction(generated(7, "hello", ""), Constants.TYPE_GENERATE);
        TestSupport.idle();
        assertEquals("hello", click(R.id.ll_search).getStringExtra(SearchManager.QUERY));
        // For this hand-built entry the code image stays hidden.
        assertEquals(View.GONE, view(activity, R.id.iv_code).getVisibility());

        activity.onListFragmentInteraction(generated(2, "a@b.org", ""), Constants.TYPE_GENERATE);
        TestSupport.idle();
        assertEquals("mailto:a@b.org", click(R.id.ll_mail).getDataString());

        activity.onListFragmentInteraction(generated(4, "5550100", ""), Constants.TYPE_GENERATE);
        TestSupport.idle();
        // Without CALL_PHONE the call row starts a permission request rather than a call. Granting
        // the permission and reporting it with request code 2 then starts the tel: intent.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", click(R.id.ll_call).getAction());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.CALL_PHONE},
            new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("tel:5550100", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
