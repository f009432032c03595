/*
 * Drives AgentManager and CodeGuardTask against a local CodeGuardServer stub that holds a
 * reference APK, and reads the result from Handler messages. runCheck points the app's sourceDir
 * at an APK, runs AgentManager.init and waits for message 101. runTask then configures the
 * singleton CodeGuardTask and waits for message 102, whose obj is the token string. The singleton
 * is cleared after each test so its settings do not carry over.
 */
package dorlato.codeguard.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import dorlato.codeguard.stub.CodeGuardServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CodeGuardTaskTest {
    private static final TemporaryFolder tmp = new TemporaryFolder();
    private static File apk;
    private static String url;
    private final List<Message> messages = new ArrayList<>();
    /**
     * Message.obtain(m) copies each message, because the original is recycled after it is
     * dispatched.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), m -> messages.add(Message.obtain(m)));

    @BeforeClass
    public static void startServer() throws Exception {
        tmp.create();
        // The reference APK handed to the server; runCheck compares the app's files against this
        // one.
        apk = makeApk("app.apk", "dex-code", "Manifest-Version: 1.0\n");
        url = "http://127.0.0.1:" + CodeGuardServer.start(0, apk) + "/";
    }

    @AfterClass
    public static void stopServer() {
        CodeGuardServer.stop();
        tmp.delete();
    }

    @After
    public void dropTask() {
        CodeGuardTask.getInstance().clear();
    }

    /**
     * Builds a minimal zip with classes.dex, META-INF/MANIFEST.MF and res/other.xml; different dex
     * or manifest text gives an APK whose files differ from the reference.
     */
    private static File makeApk(String name, String dex, String manifest) throws Exception {
        File f = new File(tmp.getRoot(), name);
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            z.putNextEntry(new ZipEntry("classes.dex"));
            z.write(dex.getBytes(StandardCharsets.UTF_8));
            z.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
            z.write(manifest.getBytes(StandardCharsets.UTF_8));
            z.putNextEntry(new ZipEntry("res/other.xml"));
            z.write("<x/>".getBytes(StandardCharsets.UTF_8));
        }
        return f;
    }

    /**
     * Polls for a message with the given what. Each of 400 rounds idles the main looper, scans the
     * copied messages and sleeps 25 ms, so it gives up after about ten seconds with an
     * AssertionError.
     */
    private Message await(int what) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Message m : messages) if (m.what == what) return m;
            Thread.sleep(25);
        }
        throw new AssertionError("no message " + what);
    }

    /** As the app does: AgentManager.init (version check), then CodeGuardTask with its Handler. */
    private String runCheck(File appApk) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // sourceDir is set to the APK under test, so the check reads that file as the installed
        // app.
        app.getApplicationInfo().sourceDir = appApk.getPath();
        // 101 is the message code for the init answer and 5000 the timeout; the init answer is
        // awaited before the task is started.
        AgentManager.getInstance().init(app, "app", "1.0", url, handler, 101, 5000);
        await(101);
        return runTask(url, 5000);
    }

    private String runTask(String server, int timeout) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CodeGuardTask task = CodeGuardTask.getInstance();
        task.setAppInfo(app, "app", "1.0");
        task.setServerUrl(server);
        task.setMaxTimeout(timeout);
        task.setHandler(handler, 102);
        // The value set here becomes the last ## field of the token payload, as
        // rightResponseGetsServerToken checks.
        task.setEtcData("tag1");
        task.execute(app);
        return (String) await(102).obj;
    }

    @Test
    public void rightResponseGetsServerToken() throws Exception {
        String token = runCheck(apk);
        // A good token has two dot-separated parts, and the first decodes from Base64 to text of
        // the form app::1.0##...##NORMAL##tag1.
        String[] parts = token.split("\\.");
        assertEquals(token, 2, parts.length);
        String payload = new String(Base64.getDecoder().decode(parts[0]), StandardCharsets.UTF_8);
        assertTrue(payload, payload.startsWith("app::1.0##"));
        assertTrue(payload, payload.endsWith("##NORMAL##tag1"));
        assertEquals(0, CodeGuardTask.getInstance().getStatusCode());
    }

    @Test
    public void changedAppFilesGetNoToken() throws Exception {
        // Changed dex and manifest content make the task answer with a JSON error in place of a
        // token, and the status code becomes -1.
        String token = runCheck(makeApk("changed.apk", "dex-patched", "Manifest-Version: 1.1\n"));
        JSONObject error = new JSONObject(token);
        assertEquals("CG_CONN_ENGINE01", error.getString("CODE_APP_INFO"));
        assertEquals("TOKEN NOT GENERATE", error.getString("CODE_RESPONSE"));
        assertEquals(-1, CodeGuardTask.getInstance().getStatusCode());
    }

    /** A server that never answers (timeout) and one that answers what is not JSON. */
    @Test
    public void timeoutAndBadAnswerGiveTimeoutToken() throws Exception {
        // Two fake servers are tried. With null, each accepted socket stays open and nothing is
        // written, so the read times out. The other sends a well-formed HTTP response whose body
        // is not JSON. Both cases must give the timeout error.
        for (String answer : new String[] { null, "HTTP/1.1 200 OK\r\nContent-Length: 9\r\n\r\nnot json\n" }) {
            try (ServerSocket fake = new ServerSocket(0)) {
                // Accepted sockets are kept in a synchronized list, because both the accept thread
                // and the test thread touch it, and they stay open until the test closes them.
                List<Socket> held = java.util.Collections.synchronizedList(new ArrayList<>());
                Thread t = new Thread(() -> {
                    try {
                        while (true) {
                            Socket s = fake.accept();
                            held.add(s);
                            if (answer != null) {
                                OutputStream os = s.getOutputStream();
                                os.write(answer.getBytes(StandardCharsets.ISO_8859_1));
                                s.close();
                            }
                        }
                    } catch (Exception e) {
                        // closed
                    }
                });
                t.start();
                messages.clear();
                // A 700 ms timeout keeps the case with the silent server short.
                JSONObject error = new JSONObject(runTask("http://127.0.0.1:" + fake.getLocalPort() + "/", 700));
                assertEquals("CG_CONN_TIMEOUT01", error.getString("CODE_APP_INFO"));
                assertEquals("CONNECTION TIMEOUT", CodeGuardTask.getInstance().getStatusMsg());
                CodeGuardTask.getInstance().clear();
                // The held sockets are closed here, and closing the ServerSocket at the end of try
                // makes accept throw, which ends the thread.
                synchronized (held) {
                    for (Socket s : held) s.close();
                }
            }
        }
    }
}
