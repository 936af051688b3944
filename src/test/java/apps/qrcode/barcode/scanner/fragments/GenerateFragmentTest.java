/*
 * Drives the Generate screen through its views. Each test starts the app with chosen permissions,
 * opens the screen from the menu, types text and clicks. It then checks the shown code, the files
 * in the store path, the history under generateJsonArray and the permission requests. Generated
 * images are decoded back with ZXing to prove they hold the typed text.
 */
package apps.qrcode.barcode.scanner.fragments;

import static apps.qrcode.barcode.scanner.TestSupport.decode;
import static apps.qrcode.barcode.scanner.TestSupport.view;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import apps.qrcode.barcode.scanner.MainActivity;
import apps.qrcode.barcode.scanner.R;
import apps.qrcode.barcode.scanner.TestSupport;
import apps.qrcode.barcode.scanner.util.AppHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GenerateFragmentTest {
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static final String LINK = "https://example.org/x";
    private MainActivity activity;

    /**
     * Permissions are granted before the activity starts; giving none leaves each permission
     * missing.
     */
    private void open(String... permissions) {
        activity = TestSupport.start(permissions);
        TestSupport.menu(activity, R.id.action_generate);
    }

    private EditText field() {
        return view(activity, R.id.et_text);
    }

    /**
     * The text is set before every click, and the looper is idled so the click's fragment work and
     * posted tasks have run.
     */
    private void click(String text, int id) {
        field().setText(text);
        view(activity, id).performClick();
        TestSupport.idle();
    }

    private File[] saved() {
        // listFiles returns null when the directory does not exist, which counts as no saved
        // files.
        File[] files = new File((String) new AppHelper().getPreference(activity, "storePathPrefKey")).listFiles();
        return files == null ? new File[0] : files;
    }

    private JSONArray history() throws Exception {
        return TestSupport.stored("generateJsonArray");
    }

    private void asked(String permission, int code) {
        // Only the last request is checked: exactly one permission, with the given request code.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {permission}, request.requestedPermissions);
        assertEquals(code, request.requestCode);
    }

    @Test
    public void typedTextGeneratesAndSaves() throws Exception {
        open(WRITE);
        assertEquals("Generate", activity.getTitle());
        click(LINK, R.id.btn_generate);
        assertEquals(View.VISIBLE, view(activity, R.id.ll_qr_root).getVisibility());
        // The image view's drawable is decoded back to prove the generated code holds the typed
        // link.
        assertEquals(LINK, decode(((BitmapDrawable) ((ImageView) view(activity, R.id.iv_code)).getDrawable()).getBitmap()));

        click(LINK, R.id.ll_save);
        assertEquals(1, saved().length);
        File file = saved()[0];
        assertTrue(file.getName().matches("QR_\\d+\\.jpg"));
        assertEquals(LINK, decode(BitmapFactory.decodeFile(file.getPath())));
        assertEquals("Qr Code saved as " + file.getName(), ((TextView) view(activity, R.id.tv_filePath)).getText().toString());
        assertEquals(1, history().length());
        JSONObject entry = history().getJSONObject(0);
        assertEquals(LINK, entry.getString("value"));
        // The history entry points at the saved file by absolute path; the numbers below are the
        // codes stored for a typed link.
        assertEquals(file.getAbsolutePath(), entry.getString("file"));
        assertEquals(8, entry.getInt("valType"));
        assertEquals(1, entry.getInt("barcodeType"));
    }

    @Test
    public void rules() throws Exception {
        open(WRITE);
        // An empty field gets an error and leaves the code area hidden; saving with it stores
        // nothing either.
        click("", R.id.btn_generate);
        assertNotNull(field().getError());
        assertEquals(View.GONE, view(activity, R.id.ll_qr_root).getVisibility());
        click("", R.id.ll_save);
        assertEquals(0, history().length());

        String[] texts = {"+1 555 123 4567", "a@b.org", "hello world"};
        // Each text's expected valType sits at the same index: the phone number, the email address
        // and the plain text are told apart, and each save appends one entry.
        int[] types = {4, 2, 7};
        for (int i = 0; i < 3; i++) {
            click(texts[i], R.id.ll_save);
            assertEquals(types[i], history().getJSONObject(i).getInt("valType"));
        }
        assertEquals(3, history().length());
    }

    @Test
    public void autoSaveAsksAndYesSaves() throws Exception {
        open(WRITE);
        // Set after start so it replaces the false default stored at creation.
        new AppHelper().savePreference(activity, "autoSavePrefKey", true);
        click(LINK, R.id.btn_generate);
        // With auto save on, generating only asks; nothing is stored until the dialog's positive
        // button is clicked.
        assertEquals(0, history().length());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals(1, history().length());
    }

    @Test
    public void contactPickFillsTheNumber() throws Exception {
        open();
        ShadowActivity shadow = shadowOf(activity);
        // Cleared so the next check sees only what this click starts.
        shadow.clearNextStartedActivities();
        click("", R.id.btn_contact);
        // Code 4 is the contacts request; without the permission no contact picker is started.
        asked(Manifest.permission.READ_CONTACTS, 4);
        assertNull(shadow.getNextStartedActivity());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        click("", R.id.btn_contact);
        // After granting, the click starts an ACTION_PICK for a result.
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri uri = Phone.CONTENT_URI.buildUpon().appendPath("7").build();
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(List.of(Phone.NUMBER));
        cursor.setResults(new Object[][] {{"555-0100"}});
        // The resolver answers a query on the picked URI with one row holding the number.
        shadowOf(activity.getContentResolver()).setCursor(uri, cursor);
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        assertEquals("555-0100", field().getText().toString());
    }

    @Test
    public void withoutWritePermissionSaveAsksAndWritesNothing() throws Exception {
        open();
        click("hello", R.id.ll_save);
        // Code 0 is the write storage request; saving without it asks and writes no file and no
        // history entry.
        asked(WRITE, 0);
        assertEquals(0, saved().length);
        assertEquals(0, history().length());
    }
}
