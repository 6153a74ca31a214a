// Stand-in for NoNonsense-FilePicker's FilePickerActivity (not served here): a plain folder picker.
package com.nononsenseapps.filepicker;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists only folders, starting at the START_PATH extra or external storage, and returns the
 * current folder as a file Uri on Select; unlike the library, this stub reads no mode or
 * multiple-selection extra, so no file can be picked.
 */
public class FilePickerActivity extends Activity {
    private final List<File> entries = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private File dir;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String start = getIntent().getStringExtra("nononsense.intent.START_PATH");
        LinearLayout buttons = new LinearLayout(this);
        if (getIntent().getBooleanExtra("nononsense.intent.ALLOW_CREATE_DIR", false)) {
            addButton(buttons, "New folder", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    createFolder();
                }
            });
        }
        addButton(buttons, "Select", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK, new Intent().setData(Uri.fromFile(dir)));
                finish();
            }
        });
        ListView list = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                show(entries.get(position));
            }
        });
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(buttons);
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);
        show(start != null ? new File(start) : Environment.getExternalStorageDirectory());
    }

    private void addButton(LinearLayout bar, String label, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(label);
        button.setOnClickListener(listener);
        bar.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    }

    /** Lists the folders in folder, after ".." for its parent, and makes it the current folder. */
    private void show(File folder) {
        dir = folder;
        setTitle(folder.getPath());
        entries.clear();
        adapter.clear();
        File parent = folder.getParentFile();
        if (parent != null) {
            entries.add(parent);
            adapter.add("..");
        }
        List<File> folders = new ArrayList<>();
        File[] files = folder.listFiles();
        if (files != null) {
            for (File f : files) if (f.isDirectory()) folders.add(f);
        }
        Collections.sort(folders);
        for (File f : folders) {
            entries.add(f);
            adapter.add(f.getName());
        }
    }

    /** Makes "New folder" (or "New folder 2", 3, ... when taken) in the current folder and enters it. */
    private void createFolder() {
        // The library asks the user for the new folder's name; this stub picks one without asking.
        File folder = new File(dir, "New folder");
        for (int i = 2; folder.exists(); i++) folder = new File(dir, "New folder " + i);
        if (folder.mkdir()) show(folder);
        else Toast.makeText(this, "Cannot create " + folder.getPath(), Toast.LENGTH_SHORT).show();
    }
}
