/*
 * Creates, fills and deletes log text files in the root of external storage, all sharing one name
 * prefix. createTempLogFile picks a new unique name, and saveLogFile overwrites a file with the
 * given lines in UTF-8. deleteTempLogFiles removes every file there whose name starts with the
 * prefix, whichever run made it.
 */
package dorlato.codeguard.util;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;

/**
 * Temporary log files for AgentManager's log capture, kept on external storage so that a mail app
 * can attach them (sendLogFile).
 */
public class LogUtils {

	private static final String PREFIX = "codeguard_log_";

	private static File logDir() {
		return Environment.getExternalStorageDirectory();
	}

	/** null when the file cannot be made. */
	public static File createTempLogFile() {
		try {
			// createTempFile puts generated characters between prefix and suffix, so each call
			// returns a file that did not exist before.
			return File.createTempFile(PREFIX, ".txt", logDir());
		} catch (IOException e) {
			BtwLog.e("createTempLogFile: " + e.getMessage());
			return null;
		}
	}

	/** One line a log entry; false when the file cannot be written. */
	public static boolean saveLogFile(File file, List<String> logs) {
		if (file == null) return false;
		try {
			// Opened with append false, so an existing file is truncated rather than extended.
			Writer out = new OutputStreamWriter(new FileOutputStream(file, false), "UTF-8");
			try {
				for (String line : logs) {
					out.write(line);
					out.write('\n');
				}
			} finally {
				out.close();
			}
			return true;
		} catch (IOException e) {
			BtwLog.e("saveLogFile: " + e.getMessage());
			return false;
		}
	}

	public static void deleteTempLogFiles() {
		File[] files = logDir().listFiles();
		if (files == null) return;
		for (File f : files) {
			// Delete failures are ignored, and directories whose names carry the prefix are left
			// in place.
			if (f.isFile() && f.getName().startsWith(PREFIX)) f.delete();
		}
	}
}
