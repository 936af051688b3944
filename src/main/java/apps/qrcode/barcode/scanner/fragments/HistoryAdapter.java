/*
 * Shows a JSON array of saved scan entries as a RecyclerView list, one row per array element.
 * onCreateViewHolder inflates each row through createHolder, and onBindViewHolder hands each
 * position to bindItem. bindItem picks a type label and icon from the entry's content-type number
 * and fills in the scanned value. For a Gson-serialized Barcode it shows that barcode's
 * displayValue; for the QR-code type it shows the stored string as is. Clicking a row passes that
 * row's JSON object and the event code given to the constructor to the listener, if one was
 * supplied.
 */
package apps.qrcode.barcode.scanner.fragments;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import apps.qrcode.barcode.scanner.R;
import apps.qrcode.barcode.scanner.util.Constants;

import com.google.android.gms.vision.barcode.Barcode;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryAdapter extends RecyclerView.Adapter {

    /**
     * Row source; getItemCount reads its length on each call, so the row count follows whatever
     * the array holds at that moment.
     */
    private final JSONArray entries;
    /**
     * Passed unchanged to the listener on every row click.
     */
    private final int eventCode;
    /**
     * May be null; the click handler checks it before each call.
     */
    private final HistoryFragment.OnListFragmentInteractionListener listener;
    private String tag = HistoryAdapter.class.getSimpleName();

    public HistoryAdapter(JSONArray entries, int eventCode, HistoryFragment.OnListFragmentInteractionListener listener) {
        this.entries = entries;
        this.eventCode = eventCode;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return entries.length();
    }

    /**
     * Inflates with attachToRoot false because RecyclerView attaches each row view itself.
     */
    public HistoryViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_history, parent, false);
        return new HistoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever returns HistoryViewHolder instances.
        bindItem(((HistoryViewHolder) holder), position);
    }

    public void bindItem(final HistoryViewHolder holder, int position) {
        try {
            final JSONObject entryJSON = entries.getJSONObject(position);
            // Stored on the holder so the click handler reports the entry bound most recently,
            // since holders are reused for other positions.
            holder.entry = entryJSON;
            // A type number outside these cases leaves the label and icon as they were last set on
            // this holder.
            switch (entryJSON.getInt(Constants.KEY_VAL_TYPE)) {
                case Barcode.PRODUCT:
                    holder.typeLabel.setText(Constants.LABEL_PRODUCT);
                    holder.typeIcon.setImageResource(R.drawable.ic_product);
                    break;
                case Barcode.GEO:
                    holder.typeLabel.setText(Constants.LABEL_GEO_LOCATION);
                    holder.typeIcon.setImageResource(R.drawable.ic_location_blue);
                    break;
                case Barcode.WIFI:
                    holder.typeLabel.setText(Constants.LABEL_WIFI);
                    holder.typeIcon.setImageResource(R.drawable.ic_wifi_blue);
                    break;
                case Barcode.URL:
                    holder.typeLabel.setText(Constants.LABEL_WEB_LINK);
                    holder.typeIcon.setImageResource(R.drawable.ic_link);
                    break;
                case Barcode.SMS:
                    holder.typeLabel.setText(Constants.LABEL_SMS);
                    holder.typeIcon.setImageResource(R.drawable.ic_sms_blue);
                    break;
                // Contact cards and phone numbers share one label and icon.
                case Barcode.CONTACT_INFO:
                case Barcode.PHONE:
                    holder.typeLabel.setText(Constants.LABEL_CONTACT);
                    holder.typeIcon.setImageResource(R.drawable.ic_contact);
                    break;
                case Barcode.EMAIL:
                    holder.typeLabel.setText(Constants.LABEL_EMAIL);
                    holder.typeIcon.setImageResource(R.drawable.ic_email_blue);
                    break;
                case Barcode.TEXT:
                    holder.typeLabel.setText(Constants.LABEL_TEXT);
                    holder.typeIcon.setImageResource(R.drawable.ic_text_field);
                    break;
            }
            // Stays empty for barcode-type values other than the two handled below, which clears
            // the previous text.
            String value = "";
            int barcodeType = entryJSON.getInt(Constants.KEY_BARCODE_TYPE);
            if (barcodeType == Constants.TYPE_NONE) {
                // the value holds a Gson-serialized Barcode
                Gson gson = new Gson();
                // Such entries are written by ScanFragment.buildResultJson, which stores the whole
                // Barcode as Gson JSON under KEY_VALUE.
                Barcode barcode = gson.fromJson(entryJSON.getString(Constants.KEY_VALUE),
                        Barcode.class);
                value = barcode.displayValue;
            } else if (barcodeType == Constants.TYPE_QR_CODE) {
                value = entryJSON.getString(Constants.KEY_VALUE);
            }
            holder.valueText.setText(value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The handler reads holder.entry when the click happens, not when this listener is
        // created.
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != listener) {
                    listener.onListFragmentInteraction(holder.entry, eventCode);
                }
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public class HistoryViewHolder extends RecyclerView.ViewHolder {
        public final View root;
        public final TextView valueText;
        public final TextView typeLabel;
        public final ImageView typeIcon;
        public JSONObject entry;

        public HistoryViewHolder(View view) {
            super(view);
            this.root = view;
            this.typeLabel = view.findViewById(R.id.tv_type);
            this.valueText = view.findViewById(R.id.tv_scan_result_value);
            this.typeIcon = view.findViewById(R.id.iv_type);
        }
    }
}
