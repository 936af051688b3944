/*
 * Turns text, typed or picked from a contact, into a QR code image and shows it. On request it
 * writes the image to a file and appends a record to the generated-code history. onCreateView
 * binds the views, then setupViews creates the helpers and wires the buttons. Generate validates
 * the input into inputString, renders a bitmap and may offer an auto-save prompt. Every save path
 * passes the write-storage permission check before saveAndRecord runs. Saved codes are appended as
 * JSON objects to an array string kept under the "generateJsonArray" preference, which
 * HistoryFragment reads back.
 */
package apps.qrcode.barcode.scanner.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.util.Date;

import com.google.android.gms.vision.barcode.Barcode;

import net.glxn.qrgen.android.QRCode;
import net.glxn.qrgen.core.image.ImageType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import apps.qrcode.barcode.scanner.R;
import apps.qrcode.barcode.scanner.util.AppHelper;
import apps.qrcode.barcode.scanner.util.Constants;
import apps.qrcode.barcode.scanner.util2.PermissionHelper;

public class GenerateFragment extends Fragment {


    private static final String TAG = "a";
    private AppHelper helper;
    /**
     * Set only by validateInput and shared by generate and save, so the rendered image, the saved
     * file and the history record all use the text from the last validation.
     */
    private String inputString = "";
    private EditText inputText;
    private Button generateButton;
    private ImageView contactButton;
    private ImageView qrImageView;
    private LinearLayout qrRoot;
    private ImageView saveButton;
    /**
     * Used only for display; saving re-encodes the text into bytes instead of reusing this bitmap.
     */
    private Bitmap qrBitmap;
    private View rootView;
    private TextView filePathText;
    private FragmentActivity activity;
    private PermissionHelper permissionHelper;
    /**
     * Request code for the contact picker; onActivityResult matches it to recognise the pick
     * result.
     */
    private int REQUEST_CONTACT = 2015;

    public GenerateFragment() {
        // Required empty public constructor
    }

    /**
     * Uses the "storePathPrefKey" preference as folder; if it was never saved, storePath is null
     * and new File throws. Returns null when writing failed.
     */
    private File saveQrCodeFile(byte[] qrCodeBytes) {
        // getPreference returns the stored object as is, so the cast assumes the folder was saved
        // as a String.
        String storePath = (String) helper.getPreference(getContext(), "storePathPrefKey");
        File generatedQrImageFolder = new File(storePath);
        generatedQrImageFolder.mkdirs();
        // The name comes from the current time in milliseconds, giving names of the form
        // QR_<millis>.jpg, so each save normally gets a new file.
        String fileName = "QR_" + System.currentTimeMillis() + ".jpg";
        File qrCodeFile = new File(generatedQrImageFolder, fileName);
        // A clash happens only when two saves fall in the same millisecond; deleting first lets
        // the new bytes replace the old file.
        if (qrCodeFile.exists()) {
            qrCodeFile.delete();
        }
        // try-with-resources closes the stream on both paths. Any exception shows the failure
        // toast and returns null, and saveAndRecord then stops without recording history.
        try (FileOutputStream out = new FileOutputStream(qrCodeFile)) {
            out.write(qrCodeBytes);
            out.flush();
            Toast.makeText(activity, "QR Code saved successfully", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(activity, "QR Code could not be saved", Toast.LENGTH_SHORT).show();
            return null;
        }
        return qrCodeFile;
    }

    /**
     * Checks run in order, so input that is both a valid URL and a phone number is recorded as a
     * link (URL). ResultFragment reads the same value types.
     */
    private JSONObject buildHistoryJson(String inputString, String file) {
        // The keys match the ones ResultFragment reads: value, file, timeStamp and valType;
        // barcodeType marks the record as a QR code.
        JSONObject object = new JSONObject();
        // Stored as a display string in the device's default date-time format, not as a number, so
        // it is shown as is and not parsed again.
        String timeStamp = DateFormat.getDateTimeInstance().format(new Date());
        try {
            object.put(Constants.KEY_VALUE, inputString);
            object.put(Constants.KEY_FILE, file);
            object.put(Constants.KEY_TIME_STAMP, timeStamp);
            object.put(Constants.KEY_BARCODE_TYPE, Constants.TYPE_QR_CODE);
            if (helper.isValidUrl(inputString)) {
                object.put(Constants.KEY_VAL_TYPE, Barcode.URL);
            } else if (helper.isValidPhone(inputString)) {
                object.put(Constants.KEY_VAL_TYPE, Barcode.PHONE);
            } else if (helper.isValidEmail(inputString)) {
                object.put(Constants.KEY_VAL_TYPE, Barcode.EMAIL);
            } else {
                object.put(Constants.KEY_VAL_TYPE, Barcode.TEXT);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object;
    }

    /**
     * Must run after bindViews, because the listeners use the bound views and PermissionHelper is
     * built with rootView.
     */
    private void setupViews() {
        helper = new AppHelper();
        activity = getActivity();
        permissionHelper = new PermissionHelper(activity,rootView);
        activity.setTitle(R.string.generateTitle);
        // onCreateView calls setupListeners again after this; setting a listener replaces the
        // earlier one, so each button keeps a single handler.
        setupListeners();
    }

    private void setupListeners() {
        // Generating never writes a file by itself; a file is written only through the auto-save
        // prompt or the save button.
        generateButton.setOnClickListener(v -> {
            if (validateInput()) {
                generateQrCode();
                checkAutoSave();
            }
        });
        contactButton.setOnClickListener(v -> {
            // When the permission is missing it is only requested; this fragment does not resume
            // the pick once it is granted, so the user taps again.
            if (permissionHelper.hasReadContactsPermission()) {
                Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
                startActivityForResult(intent, REQUEST_CONTACT);
            }else{
                permissionHelper.requestReadContactsPermission();
            }

        });
        // Validation reads the field again, so text edited after generating is what gets encoded
        // and saved.
        saveButton.setOnClickListener(v -> {
            if (validateInput()) {
                saveQrCode();
            }
        });
    }

    private void saveQrCode() {
        // Without the permission the request is shown and nothing is saved; the user has to
        // trigger the save again.
        if(permissionHelper.hasWriteStoragePermission()){
            saveAndRecord();
        }else{
            permissionHelper.requestWriteStoragePermission();
        }
    }

    private void checkAutoSave() {
        // A null result means the preference was never saved; both null and false skip the prompt.
        Boolean autoSavePref = (Boolean) helper.getPreference(activity, "autoSavePrefKey");
        if(autoSavePref != null && autoSavePref){
            showAutoSaveDialog();
        }
    }

    private void showAutoSaveDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Not cancelable, so the user must answer. Yes goes through saveQrCode and its permission
        // check.
        builder.setMessage("You have enabled auto save qr code, do you want to proceed?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        saveQrCode();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.setTitle("Save Generated QR Code");
        alert.show();
    }

    /**
     * Only the empty string is rejected: a single space passes and is encoded. On success the
     * field's error is cleared.
     */
    private boolean validateInput() {
        inputString = inputText.getText().toString();
        if (inputString.isEmpty()) {
            inputText.setError("Enter some text to generate qr code");
            return false;
        }
        inputText.setError(null);
        return true;
    }

    private void generateQrCode() {
        qrBitmap = createQrBitmap(inputString);
        qrRoot.setVisibility(View.VISIBLE);
        qrImageView.setImageBitmap(qrBitmap);
    }

    private void saveAndRecord() {

        // The text is encoded again at the same 500x500 size, so the bytes match the image on
        // screen for the same inputString.
        byte[] qrBytes = createQrBytes(inputString);
        File qrCodeFile = saveQrCodeFile(qrBytes);
        if (qrCodeFile == null) {
            return;
        }
        String filePath = qrCodeFile.getAbsolutePath();
        // Only the file name is shown, while the history record stores the absolute path that
        // ResultFragment later loads the image from.
        filePathText.setText("Qr Code saved as " + qrCodeFile.getName());
        saveToHistory(buildHistoryJson(inputString, filePath));
    }

    private void bindViews() {
        inputText = rootView.findViewById(R.id.et_text);
        generateButton = rootView.findViewById(R.id.btn_generate);
        contactButton = rootView.findViewById(R.id.btn_contact);
        qrImageView = rootView.findViewById(R.id.iv_code);
        qrRoot = rootView.findViewById(R.id.ll_qr_root);
        saveButton = rootView.findViewById(R.id.ll_save);
        filePathText = rootView.findViewById(R.id.tv_filePath);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_generate, container, false);
        bindViews();
        setupViews();
        setupListeners();
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A cancelled pick is ignored.
        if (requestCode == REQUEST_CONTACT && resultCode == Activity.RESULT_OK) {
            Uri contactData = data.getData();
            ContentResolver cr = activity.getContentResolver();

            // Queries the picked phone row and copies the NUMBER column of its first row into the
            // input; generating still needs a tap on the button.
            Cursor cur = cr.query(contactData, null, null, null, null);
            cur.moveToFirst();
            String number = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            cur.close();
            inputText.setText(number);
        }
    }


    /**
     * Read-modify-write of one preference: a missing value starts from "[]", and the new record is
     * appended, so the array runs from oldest to newest. If the stored string is not valid JSON,
     * the exception is caught and the new record is not saved.
     */
    void saveToHistory(JSONObject jsObj) {
        JSONArray jsonArray;
        String arrData = "[]";
        if (helper.getPreference(activity, "generateJsonArray") != null) {
            arrData = (String) helper.getPreference(activity, "generateJsonArray");
        }
        Log.i(TAG, arrData);
        try {
            jsonArray = new JSONArray(arrData);
            jsonArray.put(jsObj);
            helper.savePreference(activity, "generateJsonArray", jsonArray.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Uses the 500x500 size from Constants; createQrBytes uses the same settings, so both outputs
     * describe the same image.
     */
    Bitmap createQrBitmap(String text) {
        return QRCode.from(text)
                .to(ImageType.GIF)
                .withSize(Constants.QR_WIDTH, Constants.QR_HEIGHT)
                .bitmap();
    }

    /**
     * Returns the encoded image bytes that saveQrCodeFile writes unchanged.
     */
    byte[] createQrBytes(String text) {
        return QRCode.from(text)
                .to(ImageType.GIF)
                .withSize(Constants.QR_WIDTH, Constants.QR_HEIGHT)
                .stream()
                .toByteArray();
    }

    @Override
    public void onResume() {
        super.onResume();
        // With the permission granted and views bound, the listeners are wired again. Otherwise an
        // indefinite snackbar appears, and its OK action requests the permission through the
        // activity with PermissionHelper.REQUEST_WRITE_STORAGE, so the result goes to the
        // activity.
        if (permissionHelper.hasWriteStoragePermission() && generateButton != null) {
            setupListeners();
        } else {
            Log.i(TAG, "write sdcard permission was NOT granted.");
            Snackbar.make(rootView, R.string.permission_write_sd_rationale, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PermissionHelper.REQUEST_WRITE_STORAGE);
                        }
                    })
                    .show();

        }
    }
}
