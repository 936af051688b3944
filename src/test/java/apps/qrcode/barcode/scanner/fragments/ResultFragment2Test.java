/*
 * Robolectric tests of the scan result screen, fed through MainActivity.showScanResult with
 * records that TestSupport.scanRecord builds from raw content and a value type. For each type the
 * tests check the label, the formatted value text, which action rows are visible, and the intent
 * each row starts. They also cover the clipboard copy, the auto-open link preference and Wi-Fi
 * connect. The call row first requests CALL_PHONE with request code 2 and dials once
 * onRequestPermissionsResult reports the grant; if the permission is already held, it dials at
 * once.
 */
package apps.qrcode.barcode.scanner.fragments;

import static apps.qrcode.barcode.scanner.TestSupport.scanRecord;
import static apps.qrcode.barcode.scanner.TestSupport.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.SearchManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import apps.qrcode.barcode.scanner.MainActivity;
import apps.qrcode.barcode.scanner.R;
import apps.qrcode.barcode.scanner.TestSupport;
import apps.qrcode.barcode.scanner.util.AppHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResultFragment2Test {
    /**
     * Started with no permissions, so the call row must go through the permission request.
     */
    private final MainActivity activity = TestSupport.start();

    /**
     * Each call replaces the shown result, so one test can show several records in turn. Idling
     * lets the new fragment appear before its views are read.
     */
    private void show(String content, int valueType) throws Exception {
        activity.showScanResult(scanRecord(content, valueType));
        TestSupport.idle();
    }

    private String text(int id) {
        return ((TextView) view(activity, id)).getText().toString();
    }

    /**
     * View.performClick runs the listener even on a hidden view, so the visibility check is what
     * proves the row is really offered to the user.
     */
    private Intent click(int rowId) {
        assertEquals(View.VISIBLE, view(activity, rowId).getVisibility());
        view(activity, rowId).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void aScannedContactShowsItsTextAndRowsAndCallsAfterTheGrant() throws Exception {
        // The value text lists its fields as Name, EMAIL, ADDRESS, PHONE, COMPANY, whatever their
        // order in the source. The N field's two comma-separated parts are shown swapped, with the
        // last part first.
        show("MECARD:N:Doe,John;TEL:5550100;EMAIL:john@example.org;ADR:12 Main St;ORG:Acme;;", 1);
        assertEquals("Result", activity.getTitle());
        assertEquals("Contact", text(R.id.tv_type));
        assertEquals("Dec 18, 2026 10:00:00 AM", text(R.id.tv_time_stamp));
        assertEquals("Name : John Doe\nEMAIL : john@example.org\nADDRESS : 12 Main St\nPHONE : 5550100"
            + "\nCOMPANY : Acme", text(R.id.tv_scan_result_value));
        // A contact hides the Wi-Fi and search rows.
        assertEquals(View.GONE, view(activity, R.id.ll_wifi).getVisibility());
        assertEquals(View.GONE, view(activity, R.id.ll_search).getVisibility());
        Intent insert = click(R.id.ll_add_contact);
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals("John Doe", insert.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("mailto:john@example.org", click(R.id.ll_mail).getDataString());
        // The address goes into the location query after "q=" exactly as written in the code,
        // spaces included.
        assertTrue(click(R.id.ll_location).getDataString().endsWith("q=12 Main St"));

        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", click(R.id.ll_call).getAction());
        // Request code 2 is the one the onRequestPermissionsResult call below must pass for the
        // call to follow.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.CALL_PHONE},
            new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5550100", call.getDataString());
    }

    @Test
    public void eachTypeShowsItsLabelAndItsRowsAct() throws Exception {
        // Value type 8 is shown as "Web Link", and its search row opens the link as the intent
        // data.
        show("https://example.org/x", 8);
        assertEquals("Web Link", text(R.id.tv_type));
        assertEquals("https://example.org/x", click(R.id.ll_search).getDataString());
        show("hello", 7);
        assertEquals("Text", text(R.id.tv_type));
        // For plain text the search row passes the text as a search query rather than as a URI.
        assertEquals("hello", click(R.id.ll_search).getStringExtra(SearchManager.QUERY));
        assertEquals("hello", click(R.id.ll_share).getStringExtra(Intent.EXTRA_TEXT));
        click(R.id.ll_copy);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("hello", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // "SMSTO:number:body" is split in two: the number becomes the smsto: data and the body
        // goes into the sms_body extra.
        show("SMSTO:5550100:hi", 6);
        assertEquals("Sms", text(R.id.tv_type));
        Intent sms = click(R.id.ll_sms);
        assertEquals("smsto:5550100", sms.getDataString());
        assertEquals("hi", sms.getStringExtra("sms_body"));
        // A MATMSG code is shown as TO, SUBJECT and BODY lines, and its subject is passed to the
        // mail intent as EXTRA_SUBJECT.
        show("MATMSG:TO:a@b.org;SUB:Hi;BODY:Text;;", 2);
        assertEquals("Email", text(R.id.tv_type));
        assertEquals("TO : a@b.org\nSUBJECT : Hi\nBODY : Text", text(R.id.tv_scan_result_value));
        assertEquals("Hi", click(R.id.ll_mail).getStringExtra(Intent.EXTRA_SUBJECT));
        show("geo:1.5,2.5", 10);
        assertEquals("Geo Location", text(R.id.tv_type));
        assertEquals("geo:1.5,2.5", click(R.id.ll_location).getDataString());
        show("tel:+15551234567", 4);
        // The tel: prefix is dropped from the shown value.
        assertEquals("PHONE : +15551234567", text(R.id.tv_scan_result_value));
        // The permission is granted before the click, so the click dials directly with no request
        // step.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        Intent call = click(R.id.ll_call);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("+15551234567", call.getData().getSchemeSpecificPart());
    }

    @Test
    public void aLinkOpensAtOnceWhenAutoOpenIsOn() throws Exception {
        // With this boolean preference set, showing a link starts a VIEW intent without any click.
        new AppHelper().savePreference(activity, "autoOpenWebLinkPrefKey", true);
        show("https://example.org/x", 8);
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void wifiConnectsWhenOnAndOffersSettingsWhenOff() throws Exception {
        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // With Wi-Fi on, connecting adds a configured network whose SSID is wrapped in double
        // quotes and enables that network's id.
        wifi.setWifiEnabled(true);
        show("WIFI:S:home;T:WPA;P:secret;;", 9);
        assertEquals("Wifi", text(R.id.tv_type));
        assertEquals("SSID : home\nPASSWORD : secret\nTYPE : WPA", text(R.id.tv_scan_result_value));
        click(R.id.ll_wifi);
        assertEquals("\"home\"", wifi.getConfiguredNetworks().get(0).SSID);
        assertEquals(wifi.getConfiguredNetworks().get(0).networkId,
            (int) shadowOf(wifi).getLastEnabledNetwork().first);

        wifi.setWifiEnabled(false);
        click(R.id.ll_wifi);
        // With Wi-Fi off no network is added. Idling lets the snackbar appear, and its action
        // opens the Wi-Fi settings.
        TestSupport.idle();
        View bar = activity.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals("Turn on Wi-Fi to connect to this network", ((TextView) bar).getText().toString());
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
