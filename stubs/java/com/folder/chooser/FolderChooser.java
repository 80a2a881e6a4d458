/*
 * Stand-in for the folder chooser library (no registry serves it): a small dialog that lists the
 * folders of the current one, lets the user go into one or up with "..", and hands the chosen
 * path to the listener with "Select".
 */
package com.folder.chooser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class FolderChooser {
    private final Activity activity;
    private File folder = Environment.getExternalStorageDirectory();
    private OnSelectListener listener;

    public interface OnSelectListener {
        void onSelect(String path);
    }

    private FolderChooser(Activity activity) {
        this.activity = activity;
    }

    public void setOnSelectListener(OnSelectListener listener) {
        this.listener = listener;
    }

    public void show() {
        folder.mkdirs();
        final ArrayList<String> names = new ArrayList<>();
        File[] children = folder.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    names.add(child.getName());
                }
            }
        }
        Collections.sort(names);
        names.add(0, "..");
        new AlertDialog.Builder(activity)
                .setTitle(folder.getAbsolutePath())
                .setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        File next = which == 0 ? folder.getParentFile() : new File(folder, names.get(which));
                        if (next != null) {
                            folder = next;
                        }
                        show();
                    }
                })
                .setPositiveButton("Select", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        if (listener != null) {
                            listener.onSelect(folder.getAbsolutePath());
                        }
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    public static class Builder {
        private Activity activity;

        public Builder withActivity(Activity activity) {
            this.activity = activity;
            return this;
        }

        public Builder withFragmentManager(FragmentManager manager) {
            return this;
        }

        public Builder withFolderMode(boolean folderMode) {
            return this;
        }

        public FolderChooser build() {
            return new FolderChooser(activity);
        }
    }
}
