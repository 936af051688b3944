/*
 * Shows one saved scan result and offers the actions that fit its barcode type. A factory puts the
 * record's JSON string into the arguments, and onCreate parses it. onCreateView then finds the
 * views, fills them and wires the clicks, in that order: filling sets row visibility, and the
 * listeners read fields that filling sets. The record's value is rebuilt into a Barcode with Gson.
 * A switch on the stored type picks the label, the icon, the visible action rows and a build
 * method, which both formats the shown text and stores the data each action needs. Dialling needs
 * CALL_PHONE, so a call without it requests the permission and the grant callback retries; the
 * wifi row adds the scanned network and connects to it.
 */
package apps.qrcode.barcode.scanner.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import apps.qrcode.barcode.scanner.R;
import apps.qrcode.barcode.scanner.util.AppHelper;
import apps.qrcode.barcode.scanner.util2.PermissionHelper;
import apps.qrcode.barcode.scanner.util2.ResultActions;

import com.google.android.gms.vision.barcode.Barcode;
import com.google.gson.Gson;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import static apps.qrcode.barcode.scanner.util.Constants.KEY_TIME_STAMP;
import static apps.qrcode.barcode.scanner.util.Constants.KEY_VALUE;
import static apps.qrcode.barcode.scanner.util.Constants.KEY_VAL_TYPE;
import static apps.qrcode.barcode.scanner.util.Constants.LABEL_CONTACT;
import static apps.qrcode.barcode.scanner.util.Constants.LABEL_EMAIL;
import static apps.qrcode.barcode.scanner.util.Constants.LABEL_GEO_LOCATION;
import static apps.qrcode.barcode.scanner.util.Constants.LABEL_PRODUCT;
import static apps.qrcode.barcode.scanner.util.Constants.LABEL_SMS;
import static apps.qrcode.barcode.scanner.util.Constants.LABEL_TEXT;
import static apps.qrcode.barcode.scanner.util.Constants.LABEL_WEB_LINK;
import static apps.qrcode.barcode.scanner.util.Constants.LABEL_WIFI;

public class ResultFragment2 extends Fragment
{
    private static final String TAG = "l";
    private String rawData;
    private PermissionHelper permissions;
    private int resultType;
    private TextView typeLabel;
    private TextView resultValueView;
    private TextView timeStampView;
    private ImageView typeIcon;

    private LinearLayout searchContainer;
    private LinearLayout shareContainer;
    private LinearLayout copyContainer;
    private LinearLayout callContainer;
    private LinearLayout wifiContainer;
    private LinearLayout locationContainer;
    private LinearLayout addContactContainer;
    private LinearLayout mailContainer;
    private LinearLayout smsContainer;
    private FragmentActivity activity;
    /**
     * Parsed arguments. It stays null when there are no arguments or the argument is not valid
     * JSON.
     */
    private JSONObject resultJson;
    private String resultText;
    /**
     * Barcode rebuilt from the record's value. The wifi listener reads its wifi field when
     * clicked, not when wired.
     */
    private Barcode scanResult;
    private ResultActions resultActions;
    private AppHelper prefs;

    private String rawResult = "";
    /**
     * Built only for contact results, so the add-contact listener does nothing for any other type.
     */
    private Intent contactIntent = null;

    private View rootView;

    /**
     * Action data written by the build methods and read by the click listeners. The email, SMS,
     * call and location listeners skip their action while the address or number they need is still
     * empty.
     */
    private String emailAddress = "";
    private String emailSubject = "";
    /**
     * Shared by the email body and the SMS message; only one type is built per result, so the two
     * never mix.
     */
    private String messageBody = "";
    private String locationUri = "";
    private String phoneNumber = "";
    private String smsNumber = "";

    /**
     * Formats a contact as labelled lines. Along the way it builds the insert intent, fills
     * emailAddress, locationUri and phoneNumber, and shows the mail, location and call rows when
     * those parts exist. Only non-empty values add a line. The name line has no leading newline,
     * so a contact without a name gives text that starts with a newline.
     */
    private String buildContactText(Barcode.ContactInfo contact) {
        String result = "";
        // ACTION_INSERT with the raw-contact type asks the system to create a contact, prefilled
        // from the extras put below.
        contactIntent = new Intent(Intent.ACTION_INSERT);
        contactIntent.setType(ContactsContract.RawContacts.CONTENT_TYPE);

        if (!contact.name.formattedName.isEmpty()) {
            result += "Name : " + contact.name.formattedName;
            contactIntent.putExtra(ContactsContract.Intents.Insert.NAME, contact.name.formattedName);
        }
        // Only the first email is kept for the mail action; every non-empty one is added to the
        // text, and the first three to the intent, which holds three emails.
        if (contact.emails.length > 0) {
            emailAddress = contact.emails[0].address;
            mailContainer.setVisibility(View.VISIBLE);
            String[] emailKeys = {ContactsContract.Intents.Insert.EMAIL,
                    ContactsContract.Intents.Insert.SECONDARY_EMAIL, ContactsContract.Intents.Insert.TERTIARY_EMAIL};
            // Only non-empty emails take a key, so an empty one does not use up a slot. For
            // example, with emails a, empty, b, c and d, the intent gets a, b and c, and the text
            // lists all four.
            int emailCount = 0;
            for (Barcode.Email email : contact.emails) {
                if (!email.address.isEmpty()) {
                    result += "\nEMAIL : " + email.address;
                    if (emailCount < emailKeys.length) {
                        contactIntent.putExtra(emailKeys[emailCount++], email.address);
                    }
                }
            }
        }
        if (contact.addresses.length > 0) {
            for (Barcode.Address address : contact.addresses) {
                // Reset for each address and overwritten on each pass, so with several addresses
                // the location action gets the last one. The POSTAL extra is replaced each time
                // too, while every address with lines still adds its own text line.
                locationUri = "";
                if (address.addressLines.length > 0) {
                    for (String addressLine : address.addressLines) {
                        // Lines are joined with ", ", e.g. "12 Main St, Springfield".
                        locationUri += (locationUri.isEmpty() ? "" : ", ") + addressLine;
                    }
                    result += "\nADDRESS : " + locationUri;
                    contactIntent.putExtra(ContactsContract.Intents.Insert.POSTAL, locationUri);
                }
                // The maps query prefix is added after the join. So locationUri is non-empty after
                // any address, even one with no lines, and the location row is then shown.
                locationUri = "http://maps.google.co.in/maps?q=" + locationUri;
            }
            if (!locationUri.isEmpty()) {
                locationContainer.setVisibility(View.VISIBLE);
            }
        }
        if (contact.phones.length > 0) {
            // Only the first phone is dialled, even if it is empty; the text lists every non-empty
            // number, and the intent the first three, which is all it holds.
            phoneNumber = contact.phones[0].number;
            callContainer.setVisibility(View.VISIBLE);
            String[] phoneKeys = {ContactsContract.Intents.Insert.PHONE,
                    ContactsContract.Intents.Insert.SECONDARY_PHONE, ContactsContract.Intents.Insert.TERTIARY_PHONE};
            // As with emails, only non-empty numbers take one of the three phone keys.
            int phoneCount = 0;
            for (Barcode.Phone phone : contact.phones) {
                if (!phone.number.isEmpty()) {
                    result += "\nPHONE : " + phone.number;
                    if (phoneCount < phoneKeys.length) {
                        contactIntent.putExtra(phoneKeys[phoneCount++], phone.number);
                    }
                }
            }
        }

        if (!contact.organization.isEmpty()) {
            result += "\nCOMPANY : " + contact.organization;
            contactIntent.putExtra(ContactsContract.Intents.Insert.COMPANY, contact.organization);
        }
        if (contact.urls.length > 0) {
            for (String url : contact.urls) {
                if (!url.isEmpty()) {
                    result += "\nURL : " + url;
                    // Intent extras are keyed, so each URL replaces the previous NOTES value. The
                    // intent ends with the last non-empty URL, while the text lists all of them.
                    contactIntent.putExtra(ContactsContract.Intents.Insert.NOTES, url);
                }
            }
        }
        return result;
    }

    /**
     * Adds To, Subject and Body lines for the non-empty parts and stores each one for the mail
     * action. An empty address leaves emailAddress empty, so tapping the mail row does nothing.
     */
    private String buildEmailText(Barcode.Email email) {
        String result = "";
        if (!email.address.isEmpty()) { // To address
            result += "TO : " + email.address;
            emailAddress = email.address;
        }
        if (!email.subject.isEmpty()) { // Subject
            result += "\nSUBJECT : " + email.subject;
            emailSubject = email.subject;
        }
        if (!email.body.isEmpty()) { // Body
            result += "\nBODY : " + email.body;
            messageBody = email.body;
        }
        return result;
    }

    /**
     * An empty number gives empty text and leaves phoneNumber empty, so dialPhone never calls.
     */
    private String buildPhoneText(Barcode.Phone phone) {
        String result = "";
        if (!phone.number.isEmpty()) {
            result += "PHONE : " + phone.number;
            phoneNumber = phone.number;
        }
        return result;
    }

    /**
     * Stores the number and message for the SMS row. For example, number 555 and message hi give
     * PHONE : 555, then a newline, then MESSAGE : hi. An empty number leaves the SMS action inert.
     */
    private String buildSmsText(Barcode.Sms sms) {
        String result = "";
        if (!sms.phoneNumber.isEmpty()) {
            result += "PHONE : " + sms.phoneNumber;
            smsNumber = sms.phoneNumber;
        }
        if (!sms.message.isEmpty()) {
            result += "\nMESSAGE : " + sms.message;
            messageBody = sms.message;
        }
        return result;
    }

    /**
     * Only formats the text; the wifi listener reads scanResult.wifi directly. For example, SSID
     * Home, password abc and WPA give SSID : Home, PASSWORD : abc and TYPE : WPA on three lines.
     * Any encryption type other than WPA, OPEN or WEP adds no TYPE line.
     */
    private String buildWifiText(Barcode.WiFi wifi) {
        String result = "";
        if (!wifi.ssid.isEmpty()) {
            result += "SSID : " + wifi.ssid;
        }
        if (!wifi.password.isEmpty()) {
            result += "\nPASSWORD : " + wifi.password;
        }
        if (wifi.encryptionType == Barcode.WiFi.WPA) {
            result += "\nTYPE : WPA" ;
        } else if (wifi.encryptionType == Barcode.WiFi.OPEN) {
            result += "\nTYPE : OPEN" ;
        } else if (wifi.encryptionType == Barcode.WiFi.WEP) {
            result += "\nTYPE : WEP" ;
        }
        return result;
    }

    //Find views and give references
    private void findViews() {
        // Must run after rootView is inflated and before populateResult, which sets visibility on
        // these views, including the rows that buildContactText shows.
        typeIcon = rootView.findViewById(R.id.iv_type) ;
        typeLabel = rootView.findViewById(R.id.tv_type) ;
        timeStampView = rootView.findViewById(R.id.tv_time_stamp) ;
        resultValueView = rootView.findViewById(R.id.tv_scan_result_value);
        searchContainer = rootView.findViewById(R.id.ll_search);
        shareContainer = rootView.findViewById(R.id.ll_share);
        copyContainer = rootView.findViewById(R.id.ll_copy);
        callContainer = rootView.findViewById(R.id.ll_call);
        wifiContainer = rootView.findViewById(R.id.ll_wifi);
        locationContainer = rootView.findViewById(R.id.ll_location);
        addContactContainer = rootView.findViewById(R.id.ll_add_contact);
        mailContainer = rootView.findViewById(R.id.ll_mail);
        smsContainer = rootView.findViewById(R.id.ll_sms);
    }

    /**
     * Needs resultJson from onCreate(); if it is null the getString call throws a NullPointerException,
     * which the JSONException catch does not handle.
     */
    private void populateResult() {
        // The activity is taken here and passed to PermissionHelper and ResultActions, and the
        // listeners use all three later.
        prefs = new AppHelper();
        activity = getActivity();

        permissions = new PermissionHelper(activity, rootView);
        activity.setTitle(R.string.resultTitle);
        try {
            resultText = "";
            // The stored value is itself a Barcode serialised as JSON. It is kept as a string here
            // and deserialised with Gson below.
            rawResult = resultJson.getString(KEY_VALUE);
            // Matched against the Barcode format constants in the switch. An unknown type falls to
            // default, which leaves the shown text empty.
            resultType = resultJson.getInt(KEY_VAL_TYPE);
            Gson gson = new Gson();
            scanResult = gson.fromJson(resultJson.getString(KEY_VALUE), Barcode.class);
            resultActions = new ResultActions(activity);
            switch (resultType) {
                case Barcode.CONTACT_INFO: // Contact
                    // Contact Type
                    typeLabel.setText(LABEL_CONTACT);
                    typeIcon.setImageResource(R.drawable.ic_contact);
                    addContactContainer.setVisibility(View.VISIBLE);
                    resultText = buildContactText(scanResult.contactInfo);
                    break;
                case Barcode.GEO: // Geolocation
                    typeLabel.setText(LABEL_GEO_LOCATION);
                    typeIcon.setImageResource(R.drawable.ic_location_blue);
                    locationContainer.setVisibility(View.VISIBLE);
                    resultText = scanResult.rawValue;
                    locationUri = resultText;
                    break;
                case Barcode.PRODUCT: // Product
                    typeLabel.setText(LABEL_PRODUCT);
                    resultText = scanResult.rawValue;
                    typeIcon.setImageResource(R.drawable.ic_product);
                    searchContainer.setVisibility(View.VISIBLE);
                    break;
                case Barcode.TEXT: // Text
                    typeLabel.setText(LABEL_TEXT);
                    typeIcon.setImageResource(R.drawable.ic_text_field);
                    resultText = scanResult.rawValue;
                    searchContainer.setVisibility(View.VISIBLE);
                    break;
                case Barcode.URL: // URL
                    typeLabel.setText(LABEL_WEB_LINK);
                    typeIcon.setImageResource(R.drawable.ic_link);
                    searchContainer.setVisibility(View.VISIBLE);
                    resultText = scanResult.rawValue;
                    // Read from the same key the settings switch saves. Null means the key was
                    // never saved and counts as off.
                    Boolean autoOpenLink = (Boolean) prefs.getPreference(
                        activity,
                        "autoOpenWebLinkPrefKey"
                    );
                    if (autoOpenLink != null && autoOpenLink) {
                        // The link opens while the view is still being built, before the fragment
                        // returns its layout.
                        resultActions.openLink(resultText);
                    }

                    break;
                case Barcode.SMS: // SMS
                    typeLabel.setText(LABEL_SMS);
                    typeIcon.setImageResource(R.drawable.ic_sms_blue);
                    smsContainer.setVisibility(View.VISIBLE);
                    resultText = buildSmsText(scanResult.sms);
                    break;
                case Barcode.WIFI: // Wifi
                    typeLabel.setText(LABEL_WIFI);
                    resultText = buildWifiText(scanResult.wifi);
                    typeIcon.setImageResource(R.drawable.ic_wifi_blue);
                    wifiContainer.setVisibility(View.VISIBLE);
                    break;
                // Phone results use the contact label and icon, and show the call row as contacts do.
                case Barcode.PHONE: // Phone
                    typeLabel.setText(LABEL_CONTACT);
                    typeIcon.setImageResource(R.drawable.ic_contact);
                    callContainer.setVisibility(View.VISIBLE);
                    resultText = buildPhoneText(scanResult.phone);
                    break;
                case Barcode.EMAIL: // Email
                    typeLabel.setText(LABEL_EMAIL);
                    typeIcon.setImageResource(R.drawable.ic_email_blue);
                    mailContainer.setVisibility(View.VISIBLE);
                    resultText = buildEmailText(scanResult.email);
                    break;
                default:
                    break;
            }
            // Shown for every type, unknown ones included, as long as no JSON error came earlier.
            copyContainer.setVisibility(View.VISIBLE);
            shareContainer.setVisibility(View.VISIBLE);
            // A missing timestamp throws here, after the rows are already set. The catch then
            // skips setting the result text.
            timeStampView.setText(resultJson.getString(KEY_TIME_STAMP));
            resultValueView.setText(resultText);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every row is wired whatever the type. The listeners read resultText, the action fields and
     * scanResult only when clicked, so they act on what populateResult left there.
     */
    private void setListeners() {
        searchContainer.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Product and text results are searched on the web; only URL results are
                    // opened directly.
                    if (resultType == Barcode.URL) {
                        resultActions.openLink(resultText);
                    } else {
                        resultActions.webSearch(resultText);
                    }
                }
            });

        shareContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resultActions.shareResult(resultText, null);
            }
        });

        copyContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resultActions.copyToClipboard(resultText);
            }
        });

        callContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialPhone();
            }
        });

        locationContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // For geo results this is the raw geo value; for contacts it is the maps query
                // built from the last address.
                if (!locationUri.isEmpty()) {
                    resultActions.openLocation(locationUri);
                }
            }
        });

        mailContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!emailAddress.isEmpty()) {
                    resultActions.composeEmail(
                        emailAddress, emailSubject, messageBody
                    );
                }
            }
        });

        smsContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!smsNumber.isEmpty()) {
                    resultActions.composeSms(smsNumber, messageBody);
                }
            }
        });

        addContactContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (contactIntent != null) {
                    activity.startActivity(contactIntent);
                }
            }
        });

        wifiContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Non-null only when the scanned code carried wifi data.
                if (scanResult.wifi != null) {
                    Barcode.WiFi wifiData = scanResult.wifi;
                    String password = wifiData.password;
                    String ssid = wifiData.ssid;
                    int securityType = wifiData.encryptionType;
                    WifiConfiguration config = new WifiConfiguration();
                    // WifiConfiguration expects a plain-text SSID wrapped in quotes, and the same
                    // quoted form is matched against the configured list below.
                    config.SSID = "\"" + ssid + "\"";
                    if (securityType == Barcode.WiFi.WPA) {
                        // A quoted preSharedKey is read as a text passphrase rather than as a hex
                        // key.
                        config.preSharedKey = "\"" + password + "\"";
                    } else if (securityType == Barcode.WiFi.OPEN) {
                        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                    } else if (securityType == Barcode.WiFi.WEP) {
                        // WEP uses key slot 0 as the transmit key, no key management and the
                        // 40-bit WEP group cipher.
                        config.wepKeys[0] = "\"" + password + "\"";
                        config.wepTxKeyIndex = 0;
                        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                    }
                    WifiManager wifiManager = (WifiManager) activity.getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE);
                    // The returned network id is not kept; the network is looked up again by
                    // quoted SSID after the enabled check.
                    wifiManager.addNetwork(config);
                    if (wifiManager.isWifiEnabled()) {
                        List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
                        for (WifiConfiguration item : list) {
                            // The first configured entry with the same quoted SSID is used, and
                            // the loop stops there.
                            if (item.SSID != null && item.SSID.equals("\"" + ssid + "\"")) {
                                wifiManager.disconnect();
                                // Passing true disables the other configured networks, so the
                                // reconnect that follows goes to this one.
                                wifiManager.enableNetwork(item.networkId, true);
                                wifiManager.reconnect();
                                break;
                            }
                        }
                    } else {
                        showWifiDisabledSnackbar();
                    }
                }
            }
        });
    }

    /**
     * Calls only when CALL_PHONE is granted and the number is non-empty. Without the permission it
     * only makes the request and leaves the call to onRequestPermissionsResult.
     */
    private void dialPhone() {
        if (permissions.hasCallPhonePermission()) {
            if (!phoneNumber.isEmpty()) {
                resultActions.callNumber(phoneNumber);
            }
        } else {
            permissions.requestCallPermission();
        }
    }

    /**
     * param1 must be the JSON string of a scan record; onCreate() parses it.
     */
    public static ResultFragment2 newInstance(String param1) {
        ResultFragment2 fragment = new ResultFragment2();
        Bundle args = new Bundle();
        args.putString("param1", param1);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(
        @NonNull LayoutInflater inflater,
        @Nullable ViewGroup container,
        @Nullable Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_result, container, false);
        findViews(); // Find views
        populateResult(); // Populate results
        setListeners(); // Set listeners for views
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
            // On a grant it repeats the dial that dialPhone could not do.
            case PermissionHelper.REQUEST_CALL_PHONE: {
                // An empty grantResults array, as when the request is cancelled, counts as a
                // denial and nothing is dialled.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (!phoneNumber.isEmpty()) {
                        resultActions.callNumber(phoneNumber);
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Without arguments resultJson stays null.
        if (getArguments() != null)
        {
            rawData = getArguments().getString("param1");
            try {
                resultJson = new JSONObject(rawData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shown when the network was added but wifi is off. It stays until dismissed, because of
     * LENGTH_INDEFINITE, and its action opens the system wifi settings.
     */
    public void showWifiDisabledSnackbar() {
        String msg = activity.getResources().getString(R.string.turn_on_wifi);
        Snackbar wifiSnackbar = Snackbar.make(
            rootView,
            msg,
            Snackbar.LENGTH_INDEFINITE
        );
        wifiSnackbar.setAction(R.string.title_activity_settings, view -> {
            activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
        });
        wifiSnackbar.show();
    }
}
