/*
 * Drives the HybridWebviewClient that a set-up SelvoLio activity puts on its web view. It feeds
 * shouldInterceptRequest hand-built GET requests and checks which ones are answered from storage,
 * which are left to the web view as null, and which are forwarded to a local HttpServer. setUp
 * resets the HybridData and HybridConfig globals and writes index.html and cordova.js into the
 * activity's files folder. withServer points serverUrl at the echo server only for its block and
 * stops the server afterwards, even when the block fails.
 */
package syvitec.selvolio.webview

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import syvitec.selvolio.activity.SelvoLio
import syvitec.selvolio.hybridconfig.HybridConfig
import syvitec.selvolio.model.HybridData
import java.io.File
import java.net.InetSocketAddress

/**
 * Requests go through the client that SelvoLio puts on its web view; those that reach the server go to one
 * that answers each request with its own path and query.
 */
@RunWith(RobolectricTestRunner::class)
class HybridWebviewClientTest {
    private lateinit var webView: WebView
    private lateinit var client: HybridWebviewClient
    private lateinit var storage: String

    @Before
    fun setUp() {
        // setup() takes the activity through create, start and resume, so its web view and client
        // exist.
        val activity = Robolectric.buildActivity(SelvoLio::class.java).setup().get()
        webView = activity.mainWebview
        client = webView.webViewClient as HybridWebviewClient
        storage = activity.filesDir.absolutePath + File.separator
        HybridData.storagePath = storage
        // Makes .do paths service requests, which the servlet test expects to be forwarded to the
        // server.
        HybridData.serviceFilter = arrayListOf(".do")
        // Listing cordova.js as a hybrid JS file, with resourceLocationHybridJSIsLocal true, makes
        // the server's copy be answered from storage.
        HybridData.resourceLocationHybridJSFileList = arrayListOf("cordova.js", "plugins/")
        HybridData.resourceLocationExceptionTable = ArrayList()
        HybridData.resourceLocationExceptionFilter = ArrayList()
        HybridData.resourceLocationIsLocal = true
        HybridData.resourceLocationHybridJSIsLocal = true
        HybridData.resourceLocationRemoteOnly = false
        // Nothing listens here, so the cordova.js case shows that the answer came from storage
        // without any request being made.
        HybridConfig.serverUrl = "http://127.0.0.1:18080"
        HybridConfig.frameworkType = "general"
        HybridConfig.resourceLocationHybridJSPath = "/"
        HybridConfig.webviewFont = null
        HybridConfig.fileEncryption = false
        HybridConfig.securityPolicy = false
        HybridConfig.directDownloadPolicy = false
        HybridConfig.refreshUpdatePolicy = false
        File(storage, "index.html").writeText("<h1>start</h1>")
        File(storage, "cordova.js").writeText("var cordova;")
    }

    private fun intercept(url: String): WebResourceResponse? =
        client.shouldInterceptRequest(webView, object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse(url)
            // Only getUrl varies: the rest describe a plain sub-resource GET with no headers.
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders(): Map<String, String> = HashMap()
        })

    /**
     * Reads the whole body and fails on null data, so the empty answers are checked through data
     * instead.
     */
    private fun WebResourceResponse.text() = data.bufferedReader().readText()

    /** Runs the block with serverUrl on a server that answers every request with the status and its path and query. */
    private fun withServer(status: Int, block: () -> Unit) {
        // Port 0 takes a free port, which is read back below from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val body = exchange.requestURI.toString().toByteArray()
            // The echo body is sent with whatever status is given, so a 404 still carries the path
            // as its text.
            exchange.sendResponseHeaders(status, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        HybridConfig.serverUrl = "http://127.0.0.1:${server.address.port}"
        try {
            block()
        } finally {
            // stop(0) closes the server at once, without waiting for open exchanges.
            server.stop(0)
        }
    }

    @Test
    fun requestsAreServedByTheirKind() {
        // a page of the app is read from storage
        assertEquals("<h1>start</h1>", intercept("file://${storage}index.html")!!.text())
        // the update page and other hosts are left to the web view
        assertNull(intercept("file://${storage}hybrid_index.html"))
        assertNull(intercept("http://other.example/index.html"))
        // the configured server's cordova.js is answered with the copy in storage
        assertEquals("var cordova;", intercept("http://127.0.0.1:18080/cordova.js")!!.text())
    }

    @Test
    fun missingOrOutsideFilesGiveAnEmptyAnswer() {
        val missing = intercept("file://${storage}nothing.html")
        assertNotNull(missing)
        // A missing file still gets a response object, but with null data, so the web view does
        // not go on to load the file itself.
        assertNull(missing!!.data)
        // secret.html is written one level above storage, which is where ../secret.html points.
        File(storage).parentFile!!.resolve("secret.html").writeText("secret")
        // The escaping path is answered like a missing file: empty rather than with the file's
        // text.
        assertNull(intercept("file://${storage}../secret.html")!!.data)
    }

    @Test
    fun localServletRequestGoesToTheServerWithItsQueryOnce() = withServer(200) {
        // The echo shows the server received the path under storage with its query exactly once; a
        // doubled query would read ?page=2?page=2.
        assertEquals("/api/list.do?page=2", intercept("file://${storage}api/list.do?page=2")!!.text())
    }

    @Test
    fun failedRefreshDownloadKeepsTheErrorOutOfStorage() = withServer(404) {
        // The refresh policy is on with no model set, and every download from the server answers
        // 404.
        HybridConfig.refreshUpdatePolicy = true
        HybridData.refreshUpdateModel = null
        // an encrypted file where a plain one is expected is fetched again
        val page = File(storage, "page.html").apply { writeBytes(byteArrayOf(1, 1, 0)) }
        assertNull(intercept("file://${storage}page.html")!!.data)
        // The stale file is deleted and the 404 body is not written in its place, so page.html no
        // longer exists.
        assertFalse(page.exists())
    }
}
