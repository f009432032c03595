/*
 * Stand-in for syvitec.filepicker.MaterialFilePicker (outside code that is not served): a file picker
 * started through cordova.startActivityForResult; FilePickerActivity answers with the chosen paths in
 * the string-array extra result_file_path. Only the members the framework calls.
 */
package syvitec.filepicker;

import android.app.Activity;
import android.content.Intent;

import org.apache.cordova.CordovaPlugin;

import java.util.regex.Pattern;

public class MaterialFilePicker {
    private Activity activity;
    private int requestCode;
    private boolean multiChoose;
    private Pattern filter;
    private String path;
    private int maxCount = -1;

    public MaterialFilePicker withActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public MaterialFilePicker withRequestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public MaterialFilePicker withMultiChooseMode(boolean multiChoose) {
        this.multiChoose = multiChoose;
        return this;
    }

    /** Files whose name the pattern finds are shown; folders always are. */
    public MaterialFilePicker withFilter(Pattern filter) {
        this.filter = filter;
        return this;
    }

    /** The folder the picker opens in (the external storage root when not given). */
    public MaterialFilePicker withPath(String path) {
        this.path = path;
        return this;
    }

    public MaterialFilePicker withMaxCount(int maxCount) {
        this.maxCount = maxCount;
        return this;
    }

    /** The plugin's onActivityResult gets the answer under the request code. */
    public void start(CordovaPlugin plugin) {
        Intent intent = new Intent(activity, FilePickerActivity.class)
                .putExtra(FilePickerActivity.ARG_PATH, path)
                .putExtra(FilePickerActivity.ARG_FILTER, filter)
                .putExtra(FilePickerActivity.ARG_MULTI, multiChoose)
                .putExtra(FilePickerActivity.ARG_MAX, maxCount);
        plugin.cordova.startActivityForResult(plugin, intent, requestCode);
    }
}
