/*
 * Each action except the clipboard one builds an implicit intent and starts it from the activity,
 * leaving the work to whichever app handles it. If no installed app handles an intent,
 * startActivity throws ActivityNotFoundException.
 */
package apps.qrcode.barcode.scanner.util2;

import android.app.SearchManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import java.io.File;

import apps.qrcode.barcode.scanner.R;

/**
 * The actions of the result screens, each handing the value to the app that does the job.
 */
public class ResultActions {
    /**
     * Must match the authority of the FileProvider declared in the manifest; getUriForFile throws
     * IllegalArgumentException for a file outside the provider's configured paths.
     */
    private static final String FILE_AUTHORITY = "apps.qrcode.barcode.scanner.fileprovider";
    private final FragmentActivity activity;

    public ResultActions(FragmentActivity activity) {
        this.activity = activity;
    }

    public void openLink(String url) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public void webSearch(String query) {
        Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
        intent.putExtra(SearchManager.QUERY, query);
        activity.startActivity(intent);
    }

    /**
     * Shares the text, and the image file with it when one is given and still exists.
     */
    public void shareResult(String text, String filePath) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        if (filePath != null && new File(filePath).exists()) {
            Uri image = FileProvider.getUriForFile(activity, FILE_AUTHORITY, new File(filePath));
            // The type is switched to image/jpeg once an image is attached; the text still goes
            // along in EXTRA_TEXT.
            intent.setType("image/jpeg");
            intent.putExtra(Intent.EXTRA_STREAM, image);
            // Lets the receiving app read the content URI, which it could not open otherwise.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        activity.startActivity(intent);
    }

    public void copyToClipboard(String text) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("result", text));
        Toast.makeText(activity, R.string.copied, Toast.LENGTH_SHORT).show();
    }

    public void composeEmail(String address, String subject, String body) {
        // ACTION_SENDTO with a mailto URI limits the choice to email apps.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        activity.startActivity(intent);
    }

    /**
     * Needs the CALL_PHONE permission, which the callers check first.
     */
    public void callNumber(String number) {
        // fromParts escapes the number, so characters such as '#' stay part of it instead of
        // ending the URI.
        activity.startActivity(new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", number, null)));
    }

    public void openLocation(String locationUri) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(locationUri)));
    }

    public void composeSms(String number, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", number, null));
        // sms_body is the extra name messaging apps commonly read for the draft text.
        intent.putExtra("sms_body", body);
        activity.startActivity(intent);
    }
}
