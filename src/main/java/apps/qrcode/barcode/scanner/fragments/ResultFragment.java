/*
 * Displays one history record, passed as a JSON string, and offers actions on its value. onCreate
 * parses the "param1" argument into resultJson. onCreateView then loads the banner ad, binds the
 * views, fills them from the record and wires the action buttons. The record's valType chooses the
 * label, the icon and whether search, call or mail is offered, and share and copy are shown for
 * every record. The actions go to ResultActions, and calling passes through the call-phone
 * permission, which onRequestPermissionsResult picks up.
 */
package apps.qrcode.barcode.scanner.fragments;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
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
import apps.qrcode.barcode.scanner.util.Constants;
import apps.qrcode.barcode.scanner.util2.PermissionHelper;
import apps.qrcode.barcode.scanner.util2.ResultActions;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.vision.barcode.Barcode;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultFragment extends Fragment {
    private static final String TAG = "e";
    private ImageView typeIcon;
    private TextView typeLabel;
    private TextView timeStampText;
    private TextView valueText;
    private ImageView qrImage;
    private LinearLayout searchLayout;
    private LinearLayout shareLayout;
    private LinearLayout copyLayout;
    private LinearLayout callLayout;
    private LinearLayout mailLayout;
    private View rootView;
    private String resultValue = "";
    private AppHelper helper;
    private FragmentActivity activity;
    private String resultData;
    /**
     * Parsed from the "param1" argument in onCreate; it stays null when there are no arguments or
     * the string is not valid JSON.
     */
    private JSONObject resultJson;
    /**
     * Also read by the search listener, which opens URL values directly and sends any other value
     * to a web search.
     */
    private int resultType;
    private ResultActions resultActions;
    private PermissionHelper permissionChecker;

    public ResultFragment() {
        // Required empty public constructor
    }

    private void bindViews() {
        typeIcon = rootView.findViewById(R.id.iv_type);
        typeLabel = rootView.findViewById(R.id.tv_type);
        timeStampText = rootView.findViewById(R.id.tv_time_stamp);
        valueText = rootView.findViewById(R.id.tv_scan_result_value);
        qrImage = rootView.findViewById(R.id.iv_code);
        searchLayout = rootView.findViewById(R.id.ll_search);
        shareLayout = rootView.findViewById(R.id.ll_share);
        copyLayout = rootView.findViewById(R.id.ll_copy);
        callLayout = rootView.findViewById(R.id.ll_call);
        mailLayout = rootView.findViewById(R.id.ll_mail);
    }

    /**
     * Must run after bindViews and before setupListeners: it creates resultActions and
     * permissionChecker, which the listeners use.
     */
    private void populateResult() {
        helper = new AppHelper();
        activity = getActivity();
        permissionChecker = new PermissionHelper(activity,rootView);
        activity.setTitle(R.string.resultTitle);
        shareLayout.setVisibility(View.VISIBLE);
        copyLayout.setVisibility(View.VISIBLE);
        try {
            // getString and getInt throw JSONException on a missing key. For example, a record
            // with "value" but no "valType" sets resultValue and then skips the label, timestamp,
            // value text and image.
            resultValue = resultJson.getString(Constants.KEY_VALUE);
            resultActions = new ResultActions(activity);
            resultType = resultJson.getInt(Constants.KEY_VAL_TYPE);
            // Any other value type is shown as text.
            if (resultType == Barcode.URL) {
                typeLabel.setText(Constants.LABEL_WEB_LINK);
                typeIcon.setImageResource(R.drawable.ic_link);
                searchLayout.setVisibility(View.VISIBLE);
            } else if (resultType == Barcode.PHONE) {
                typeLabel.setText(Constants.LABEL_CONTACT);
                typeIcon.setImageResource(R.drawable.ic_contact);
                callLayout.setVisibility(View.VISIBLE);
            } else if (resultType == Barcode.EMAIL) {
                typeLabel.setText(Constants.LABEL_EMAIL);
                typeIcon.setImageResource(R.drawable.ic_email_blue);
                mailLayout.setVisibility(View.VISIBLE);
            } else {
                typeLabel.setText(Constants.LABEL_TEXT);
                typeIcon.setImageResource(R.drawable.ic_text_field);
                searchLayout.setVisibility(View.VISIBLE);
            }

            timeStampText.setText(resultJson.getString(Constants.KEY_TIME_STAMP));
            valueText.setText(resultValue);
            // loadBitmap gives null when the file no longer exists. The image view is then left at
            // its layout visibility and receives no bitmap.
            Bitmap bitmap = loadBitmap(resultJson.getString(Constants.KEY_FILE));
            if (bitmap != null) {
                qrImage.setVisibility(View.VISIBLE);
            }
            qrImage.setImageBitmap(bitmap);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setupListeners() {
        searchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (resultType == Barcode.URL) {
                    resultActions.openLink(resultValue);
                } else {
                    resultActions.webSearch(resultValue);
                }
            }
        });
        shareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Shares the value with the stored file path; a record without a "file" key
                    // throws here, and that click shares nothing.
                    resultActions.shareResult(resultValue, resultJson.getString(Constants.KEY_FILE));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        copyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resultActions.copyToClipboard(resultValue);
            }
        });
        callLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialNumber();
            }
        });
        mailLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The mail action does nothing when the value is empty.
                if (!resultValue.isEmpty())
                    resultActions.composeEmail(resultValue, "", "");
            }
        });
    }

    /**
     * Without the permission it is requested, and the call is placed later in
     * onRequestPermissionsResult if it is granted.
     */
    private void dialNumber() {
        if(permissionChecker.hasCallPhonePermission()){
            resultActions.callNumber(resultValue);
        }else{
            permissionChecker.requestCallPermission();
        }

    }

    /**
     * param1 is the JSON text of one history record, such as an object built by
     * GenerateFragment.buildHistoryJson.
     */
    public static ResultFragment newInstance(String param1) {
        ResultFragment fragment = new ResultFragment();
        Bundle args = new Bundle();
        args.putString("param1", param1);
        fragment.setArguments(args);
        return fragment;
    }

    private void setupAdView() {
        // The ad view becomes visible only in onAdLoaded; until then it keeps its layout
        // visibility.
        final AdView adView = rootView.findViewById(R.id.main_banner_adview);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adView.setVisibility(View.VISIBLE);
            }
        });
    }

    private Bitmap loadBitmap(String path) {
        File imgFile = new File(path);

        if (imgFile.exists()) {
            return BitmapFactory.decodeFile(imgFile.getAbsolutePath());
        }
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_result, container, false);
        // The ad does not depend on the other steps, but bindViews, populateResult and
        // setupListeners must run in that order.
        setupAdView();
        bindViews();
        populateResult();
        setupListeners();
        return rootView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The call proceeds only if the first result is granted.
        if (requestCode == PermissionHelper.REQUEST_CALL_PHONE) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission has been granted
                resultActions.callNumber(resultValue);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // A parse failure is only printed, leaving resultJson null.
            resultData = getArguments().getString("param1");
            try {
                resultJson = new JSONObject(resultData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

}
