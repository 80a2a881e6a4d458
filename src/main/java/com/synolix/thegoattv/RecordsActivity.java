/*
 * Lists recordings kept in a local database, filtered by status "Recorded" or "Scheduled", and
 * lets the user remove an entry or play a finished one. onCreate wires four buttons: the two
 * status buttons set filterType and reload, while the add-schedule button and the first load need
 * a saved "rec_path" preference and otherwise open the folder picker, which stores the chosen
 * folder under that key. loadRecords rebuilds the list from the database on each call, including
 * every onResume. Its item click handler copies the clicked row into the program fields before
 * showRecordDialog reads them to start the player.
 */
package com.synolix.thegoattv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.folder.chooser.FolderChooser;
import com.synolix.thegoattv.model.RecordItem;
import com.synolix.thegoattv.database.RecordingDatabase;
import com.synolix.thegoattv.util.Config;
import com.synolix.thegoattv.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.videolan.libvlc.MediaPlayer;

public class RecordsActivity extends Activity {
    /**
     * Refers to the activity itself, so the anonymous listeners can pass it to dialogs, intents
     * and the database.
     */
    Context context = this;
    SharedPreferences prefs;
    /**
     * Being static, this holds the list view of whichever instance of this activity last ran
     * onCreate.
     */
    static ListView recordsListView;
    /**
     * Built from recordItems in the same order, so a clicked list position indexes straight into
     * it.
     */
    JSONArray recordsJson;
    RecordAdapter recordAdapter;
    ArrayList<HashMap<String, String>> recordItems;
    RecordingDatabase recordStore;

    Button folderButton, scheduleButton, recordingsButton, addScheduleButton;

    // Details of the last clicked record, passed on to the player
    private String programTitle;
    private String streamUrl;
    private String streamId;
    private String categoryList;
    private String programDesc;
    private String playPosition;

    /**
     * Rows for the current filter; replaced by the query result on every load.
     */
    ArrayList<RecordItem>
            records = new ArrayList<>();

    /**
     * Passed unchanged to getRecordingsByStatus; it starts as "Recorded" and changes only through
     * the two filter buttons.
     */
    private String filterType = "Recorded";

    MediaPlayer mediaPlayer = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recording);
        prefs = context.getSharedPreferences(Config.PREFS_NAME, Context.MODE_PRIVATE);

        recordsListView = findViewById(R.id.listview_record);

        recordStore = new RecordingDatabase(context);

        folderButton = findViewById(R.id.btn_folder);
        recordingsButton = findViewById(R.id.btn_my_recordings);
        scheduleButton = findViewById(R.id.btn_my_schedule);
        addScheduleButton = findViewById(R.id.btn_add_schedule);

        folderButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                openFolderPicker();
            }
        });

        recordingsButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                filterType = "Recorded";
                loadRecords(filterType);
            }
        });

        scheduleButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                filterType = "Scheduled";
                loadRecords(filterType);
            }
        });

        addScheduleButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Scheduling opens the channel picker only after a recording folder has been
                // chosen; without one the folder picker opens instead.
                if(prefs.contains("rec_path")) {
                    Intent intent = new Intent(RecordsActivity.this, ChannelPickerActivity.class);
                    // If ChannelPickerActivity is already in the task, the activities above it are
                    // cleared and it is reused rather than stacked again.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                } else {
                    openFolderPicker();
                }
            }
        });

        // onResume runs right after onCreate and loads the list again whether or not a folder is
        // saved.
        if(prefs.contains("rec_path")) {
            loadRecords(filterType);
        } else {
            openFolderPicker();
        }
    }

    /**
     * Builds a chooser limited to folders and hosted in this activity's fragment manager; the
     * selection arrives later through the listener.
     */
    private void openFolderPicker() {
        FolderChooser folderPicker = new FolderChooser.Builder()
                .withActivity(RecordsActivity.this)
                .withFragmentManager(getFragmentManager())
                .withFolderMode(true)
                .build();

        folderPicker.show();

        folderPicker.setOnSelectListener(new FolderChooser.OnSelectListener() {
            @Override
            public void onSelect(String s) {
                // Saves the path under "rec_path", the key that onCreate and the add-schedule
                // button check.
                SharedPreferences.Editor spEditor = prefs.edit();
                spEditor.putString("rec_path", s);
                spEditor.apply();
                spEditor.commit();
                Log.d("XCIPTV_TAG", "SELECTED_PATH ----" + s);
            }
        });
    }

    /**
     * id and path name the database row and the file to delete, and status decides whether Play is
     * offered. Play reads the program fields that the click handler sets just before this call.
     */
    private void showRecordDialog(final String id, final String path, final String status) {

        LayoutInflater inflater = LayoutInflater.from(context);
        final View dialogView = inflater.inflate(R.layout.xciptv_dialog_record_remove, null);
        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        // Gives the dialog window a partly transparent black background.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#99000000")));

        dialog.setView(dialogView);

        final Button btnRemove = dialogView.findViewById(R.id.btn_remove);
        final Button btnCancel = dialogView.findViewById(R.id.btn_cancel);
        final Button btnPlay = dialogView.findViewById(R.id.btn_play);

        // Scheduled entries show only Remove and Cancel.
        if(status.equals("Scheduled"))
        {
            btnPlay.setVisibility(View.GONE);
        }

        btnCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });

        btnRemove.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Deletes the database row and the file, then reloads the current filter so the
                // removed entry leaves the list before the dialog closes.
                recordStore.deleteRecord(id);
                FileUtils.deleteFile(path);

                refreshRecords();
                dialog.dismiss();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });

        btnPlay.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                    dialog.dismiss();
                    Intent intent = new Intent(context, PlayStreamEPGActivity.class);
                    // Sets the shared Config.streamType to "VOD" before the player starts.
                    Config.streamType = "VOD";
                    intent.putExtra("name",programTitle);
                    intent.putExtra("streamurl", streamUrl);
                    intent.putExtra("stream_id", streamId);
                    intent.putExtra("category_list", categoryList);
                    intent.putExtra("program_desc", programDesc);
                    // This is the list index as a string, for example "2" for the third row, not a
                    // time in the media.
                    intent.putExtra("position", playPosition);
                    intent.putExtra("isTrailer", "no");
                    context.startActivity(intent);
            }
        });

        dialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on each resume shows entries added or changed while another activity was in
        // front.
        refreshRecords();
    }

    private void refreshRecords() {
        loadRecords(filterType);
    }

    /**
     * The filterType parameter shadows the field. The query result is copied into maps with seven
     * string keys, wrapped in a JSONArray, and shown through a new adapter, which replaces the old
     * one on every call.
     */
    private void loadRecords(String filterType) {
        records.clear();

        records = recordStore.getRecordingsByStatus(filterType);
        recordItems  = new ArrayList<>();

        for (int i = 0; i < records.size(); i++)
        {
            HashMap<String, String> map = new HashMap<String, String>();

            map.put("id", records.get(i).getId());
            map.put("title", records.get(i).getTitle());
            map.put("path", records.get(i).getPath());
            map.put("stream", records.get(i).getStream());
            map.put("status", records.get(i).getStatus());
            map.put("length", records.get(i).getLength());
            map.put("date", records.get(i).getDate());

            recordItems.add(map);
        }

        // JSONArray turns each map into a JSONObject, so getJSONObject(i) matches
        // recordItems.get(i) and list row i.
        recordsJson = new JSONArray(recordItems);

        recordAdapter = new RecordAdapter(this,recordItems);
        recordsListView.setAdapter(recordAdapter);
        // Moves focus to the list so directional keys can pick a row right after a reload.
        recordsListView.requestFocus();

        recordsListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long rowId)
            {
                try
                {
                    // For a click on the third row, position is 2: id and path come from index 2,
                    // streamId gets the same database id, streamUrl a file URI built from path,
                    // programDesc the date, and playPosition "2".
                    final String id = recordsJson.getJSONObject(position).getString("id");
                    final String path = recordsJson.getJSONObject(position).getString("path");

                    streamId = recordsJson.getJSONObject(position).getString("id");
                    programTitle = recordsJson.getJSONObject(position).getString("title");
                    streamUrl = Uri.fromFile(new File(path)).toString();
                    programDesc = recordsJson.getJSONObject(position).getString("date");
                    playPosition = String.valueOf(position);

                    // Only a status of exactly "Scheduled" hides Play; any other value is passed
                    // on as "Recorded".
                    if(recordsJson.getJSONObject(position).getString("status").equals("Scheduled"))
                    {
                        showRecordDialog(id, path, "Scheduled");
                    }
                    else
                    {
                        showRecordDialog(id, path, "Recorded");
                    }
                } catch (JSONException e)
                {
                    // A missing key leaves the earlier fields partly updated and opens no dialog;
                    // only the stack trace is printed.
                    e.printStackTrace();
                }
            }
        });
    }
}
