/*
 * Shows either the scan history or the generated-code history as a list, chosen by the type given
 * to newInstance. Each history is a JSON array string kept in a preference, "scanJsonArray" or
 * "generateJsonArray". It is parsed into a JSONArray and handed to HistoryAdapter with the type
 * and the host activity's listener. The host must implement OnListFragmentInteractionListener or
 * onAttach throws, and the listener is cleared in onDetach.
 */
package apps.qrcode.barcode.scanner.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import apps.qrcode.barcode.scanner.R;
import apps.qrcode.barcode.scanner.util.AppHelper;
import apps.qrcode.barcode.scanner.util.Constants;

public class HistoryFragment extends Fragment {


    private static final String TAG = "f";

    /**
     * Read from the "param1" argument in onCreate. Without arguments it stays 0, which is not
     * TYPE_SCAN (1), so the generate history is shown.
     */
    private int type;
    /**
     * Never changed here, so the value 1 always selects the linear layout manager below.
     */
    private int columnCount = 1;
    private OnListFragmentInteractionListener listener;
    private AppHelper helper;
    private FragmentActivity activity;

    public HistoryFragment() {
    }

    /**
     * Storing the type in the argument bundle lets onCreate read it back, including after the
     * fragment is recreated.
     */
    public static HistoryFragment newInstance(int type) {
        HistoryFragment fragment = new HistoryFragment();
        Bundle args = new Bundle();
        args.putInt("param1", type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_history_list, container, false);
        activity = getActivity();
        // onCreate runs before onCreateView, so type has already been read from the arguments
        // here.
        if(type == Constants.TYPE_SCAN)
            activity.setTitle(R.string.scanHistoryTitle);
        else
            activity.setTitle(R.string.generateHistoryTitle);
        helper = new AppHelper();
        // Set the adapter
        if (view instanceof RecyclerView) {
            Context context = view.getContext();
            RecyclerView recyclerView = (RecyclerView) view;
            if (columnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, columnCount));
            }
            JSONArray data;
            if(type == Constants.TYPE_SCAN)
                data =  scanHistory();
            else
                data = generateHistory();

            // The listener comes from onAttach, so item clicks reach the host activity together
            // with the list type.
            recyclerView.setAdapter(new HistoryAdapter(data, type, listener));
        }
        return view;

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnListFragmentInteractionListener) {
            listener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            type = getArguments().getInt("param1");
        }
    }

    /**
     * A missing preference gives an empty array, and so does an unparsable one, because the parse
     * error is caught after jsonArray was already set to an empty array. It needs helper and
     * activity, which onCreateView assigns first.
     */
    JSONArray generateHistory() {
        JSONArray jsonArray = new JSONArray();
        String arrData = "[]";
        if (helper.getPreference(activity, "generateJsonArray") != null) {
            arrData = (String) helper.getPreference(activity, "generateJsonArray");
        }
        try {
            jsonArray = new JSONArray(arrData);
        } catch (JSONException e) {
            e.printStackTrace();

        }
        return jsonArray;
    }

    /**
     * Same rules as generateHistory, read from the "scanJsonArray" key.
     */
    JSONArray scanHistory() {
        JSONArray jsonArray = new JSONArray();
        String arrData = "[]";
        if (helper.getPreference(activity, "scanJsonArray") != null) {
            arrData = (String) helper.getPreference(activity, "scanJsonArray");
        }
        try {
            jsonArray = new JSONArray(arrData);
        } catch (JSONException e) {
            e.printStackTrace();

        }
        return jsonArray;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Gets the clicked history record and the list type it came from.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(JSONObject item, int type);
    }
}
