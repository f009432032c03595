/*
 * Runs the logcat command as a child process and passes its output, one line at a time, to a
 * subclass on this thread. stopCatter may be called from any thread. It sets a volatile flag that
 * is checked before each read, and it destroys the process, which ends a blocked read.
 */
package dorlato.codeguard.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads the device log (logcat) on its own thread and hands each line to onNewline until stopCatter().
 */
public abstract class LogcatProcessor extends Thread {

	private Process mProcess;
	private volatile boolean mStopped = false;

	public LogcatProcessor(String name) {
		super(name);
	}

	@Override
	public void run() {
		try {
			mProcess = Runtime.getRuntime().exec(new String[] { "logcat", "-v", "time" });
			BufferedReader reader = new BufferedReader(new InputStreamReader(mProcess.getInputStream()));
			String line;
			while (!mStopped && (line = reader.readLine()) != null) {
				onNewline(line);
			}
			reader.close();
		} catch (IOException e) {
			// An IOException after stopCatter is the expected result of destroying the process, so
			// it is not reported.
			if (!mStopped) onError("logcat read failed", e);
		} finally {
			// The process is destroyed and the flag set however the loop ended, including end of
			// output.
			stopCatter();
		}
	}

	public void stopCatter() {
		mStopped = true;
		if (mProcess != null) mProcess.destroy();
	}

	public abstract void onNewline(String line);

	public abstract void onError(String message, Throwable exception);
}
