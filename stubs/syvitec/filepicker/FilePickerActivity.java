/*
 * Stand-in for the picker screen of syvitec.filepicker.MaterialFilePicker (outside code that is not
 * served): lists a folder (folders first, files through the filter), goes into folders and up by "..",
 * and answers RESULT_OK with the chosen paths in the string-array extra result_file_path: one tap in
 * single mode; in multi-choose mode taps toggle up to the maximum count and OK answers. Back cancels.
 */
package syvitec.filepicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.regex.Pattern;

public class FilePickerActivity extends Activity {
    public static final String RESULT_FILE_PATH = "result_file_path";
    static final String ARG_PATH = "path";
    static final String ARG_FILTER = "filter";
    static final String ARG_MULTI = "multi";
    static final String ARG_MAX = "max";

    private final List<File> entries = new ArrayList<>();
    private final LinkedHashSet<String> chosen = new LinkedHashSet<>();
    private Pattern filter;
    private boolean multi;
    private int max;
    private TextView title;
    private ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String start = intent.getStringExtra(ARG_PATH);
        filter = (Pattern) intent.getSerializableExtra(ARG_FILTER);
        multi = intent.getBooleanExtra(ARG_MULTI, false);
        max = intent.getIntExtra(ARG_MAX, -1);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        title = new TextView(this);
        root.addView(title);
        if (multi) {
            Button done = new Button(this);
            done.setText(android.R.string.ok);
            done.setOnClickListener(v -> answer(chosen));
            root.addView(done);
        }
        list = new ListView(this);
        list.setChoiceMode(multi ? AbsListView.CHOICE_MODE_MULTIPLE : AbsListView.CHOICE_MODE_NONE);
        list.setOnItemClickListener((parent, view, position, id) -> pick(position));
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);

        show(start != null ? new File(start) : Environment.getExternalStorageDirectory());
    }

    private void show(File folder) {
        entries.clear();
        List<String> names = new ArrayList<>();
        if (folder.getParentFile() != null) {
            entries.add(folder.getParentFile());
            names.add("..");
        }
        File[] files = folder.listFiles();
        List<File> shown = new ArrayList<>();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory() || filter == null || filter.matcher(file.getName()).find()) shown.add(file);
            }
        }
        Collections.sort(shown, Comparator.comparing((File f) -> !f.isDirectory()).thenComparing(File::getName));
        for (File file : shown) {
            entries.add(file);
            names.add(file.isDirectory() ? file.getName() + "/" : file.getName());
        }
        title.setText(folder.getAbsolutePath());
        list.setAdapter(new ArrayAdapter<>(this, multi ? android.R.layout.simple_list_item_multiple_choice
                : android.R.layout.simple_list_item_1, names));
        for (int i = 0; i < entries.size(); i++) list.setItemChecked(i, chosen.contains(entries.get(i).getAbsolutePath()));
    }

    private void pick(int position) {
        File file = entries.get(position);
        if (file.isDirectory()) {
            show(file);
        } else if (!multi) {
            answer(Arrays.asList(file.getAbsolutePath()));
        } else {
            String path = file.getAbsolutePath();
            if (!chosen.remove(path) && (max < 0 || chosen.size() < max)) chosen.add(path);
            list.setItemChecked(position, chosen.contains(path));
        }
    }

    private void answer(Collection<String> paths) {
        setResult(RESULT_OK, new Intent().putExtra(RESULT_FILE_PATH, paths.toArray(new String[0])));
        finish();
    }
}
