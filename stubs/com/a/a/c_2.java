// Stand-in for the folder chooser library the app uses (class com.a.a.c_2), which is not served
// by any repository. Written from SettingsFragment's calls only. It really lets the user pick a
// folder: an AlertDialog lists the sub-folders of the current folder, ".." goes up, a tap goes
// into a folder, and "Choose" hands the folder's absolute path, ending with "/", to the listener.
// The builder's a(boolean), a(), b(boolean), c(boolean) flags, the b(String) value and the
// FragmentManager are only kept in fields; their meaning is not shown by the callers and they
// change nothing.
package com.a.a;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class c_2 {

    /** Gets the chosen folder's absolute path, ending with "/". */
    public interface e {
        void a(String path);
    }

    /** Builder. */
    public static class a_2 {
        private Context context;
        private FragmentManager fragmentManager;
        private boolean flagA;
        private boolean flagNoArg;
        private boolean flagB;
        private boolean flagC;
        private String mode;
        private String title = "";

        public a_2 a(Context context) { this.context = context; return this; }
        public a_2 a(FragmentManager fragmentManager) { this.fragmentManager = fragmentManager; return this; }
        public a_2 a(boolean value) { flagA = value; return this; }
        public a_2 a() { flagNoArg = true; return this; }
        public a_2 b(boolean value) { flagB = value; return this; }
        public a_2 c(boolean value) { flagC = value; return this; }
        public a_2 b(String value) { mode = value; return this; }
        public a_2 a(String title) { this.title = title; return this; }
        public c_2 b() { return new c_2(context, title); }
    }

    private final Context context;
    private final String title;
    private e listener;
    private File current;
    private final List<File> folders = new ArrayList<>();

    private c_2(Context context, String title) {
        this.context = context;
        this.title = title;
    }

    public void a(e listener) {
        this.listener = listener;
    }

    /** Shows the chooser, starting at the external storage folder. */
    public void a() {
        current = Environment.getExternalStorageDirectory().getAbsoluteFile();
        if (!current.exists()) {
            current.mkdirs();
        }
        final TextView header = new TextView(context);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        header.setPadding(pad, pad / 2, pad, pad / 2);
        final ArrayAdapter<String> adapter =
                new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ListView list = new ListView(context);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File next = position == 0 ? current.getParentFile() : folders.get(position - 1);
                if (next != null) {
                    current = next;
                    refresh(header, adapter);
                }
            }
        });
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(header);
        layout.addView(list);
        refresh(header, adapter);
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(layout)
                .setPositiveButton("Choose", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String path = current.getAbsolutePath();
                        if (listener != null) {
                            listener.a(path.endsWith("/") ? path : path + "/");
                        }
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /** Lists the current folder's sub-folders, sorted by name, after a ".." entry. */
    private void refresh(TextView header, ArrayAdapter<String> adapter) {
        header.setText(current.getAbsolutePath());
        folders.clear();
        File[] children = current.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    folders.add(child);
                }
            }
        }
        Collections.sort(folders);
        adapter.clear();
        adapter.add("..");
        for (File folder : folders) {
            adapter.add(folder.getName());
        }
        adapter.notifyDataSetChanged();
    }
}
