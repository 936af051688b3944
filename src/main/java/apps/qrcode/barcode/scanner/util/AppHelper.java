/*
 * Helpers shared by the fragments. They read and write values in the private "UserInfo" shared
 * preferences, test whether text is a URL, e-mail address or phone number, and play a beep asset
 * when the preference enabling it is set. Each fragment creates its own AppHelper, and each method
 * opens the preferences or media player it needs.
 */
package apps.qrcode.barcode.scanner.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.support.v4.app.FragmentActivity;
import android.util.Patterns;
import android.webkit.URLUtil;

import java.util.Map;

public class AppHelper {
    String jsonRequestKey = "json_req";

    /**
     * Scans every stored entry for the key and returns its value in the type it was saved with
     * (String, Boolean and so on), or null when the key was never saved; callers cast the result.
     */
    public Object getPreference(Context context, String key) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        Map<?, ?> allEntries = sharedPreferences.getAll();
        for (Map.Entry<?, ?> entry : allEntries.entrySet()) {
            if (entry.getKey().equals(key)) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * Only String, Integer, Long, Float and Boolean values are written; any other value, null
     * included, writes nothing, yet commit still runs. commit writes synchronously, and its
     * boolean result is ignored.
     */
    public void savePreference(Context context, String key, Object value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (value instanceof String) {
            editor.putString(key, value.toString());
        }
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        }
        if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        }
        if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        }
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        }
        editor.commit();
    }

    /**
     * A preference that was never saved (null) and false both mean no beep.
     */
    public void playBeepIfEnabled(FragmentActivity activity){
        Boolean beepEnabled = (Boolean) getPreference(activity,"onResultBeepPrefKey");
        if(beepEnabled != null &&  beepEnabled){
            playBeep(activity);
        }
    }

    public boolean isValidUrl(String url) {
        return URLUtil.isValidUrl(url);
    }

    /**
     * A fresh player is never playing, so the stop/release branch does not run; the player
     * releases itself once the beep has played.
     */
    public void playBeep(FragmentActivity activity){
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            if(mediaPlayer.isPlaying()){
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = new MediaPlayer();
            }
            // The asset descriptor is closed once the data source has been set from its offset and
            // length.
            AssetFileDescriptor beepFile = activity.getAssets().openFd("beep.mp3");
            mediaPlayer.setDataSource(beepFile.getFileDescriptor(), beepFile.getStartOffset(), beepFile.getLength());
            beepFile.close();
            mediaPlayer.prepare();
            mediaPlayer.setVolume(1f, 1f);
            mediaPlayer.setOnCompletionListener(MediaPlayer::release);
            mediaPlayer.start();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public boolean isValidEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public boolean isValidPhone(String phone) {
        // Also a whole-string match against Patterns.PHONE.
        return Patterns.PHONE.matcher(phone).matches();
    }


}
