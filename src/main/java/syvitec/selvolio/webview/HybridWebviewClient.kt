/*
 * Routes each resource request from a Cordova WebView. A request can go to the base client, be
 * served from a file under HybridData.storagePath, or be fetched from HybridConfig.serverUrl. Both
 * shouldInterceptRequest overloads first try a bundled font asset and then the remote-only flag.
 * Next they sort the request path with classifyRequest and branch on the location flags in
 * HybridData. Local files go through loadResource, which picks a security-policy check, an
 * ETag-based direct download kept in the database and in HybridData.directDownloadData, or a plain
 * file read. loadLocalFile decrypts files and recovers from bad files by deleting them and
 * downloading or routing them again.
 */
package syvitec.selvolio.webview

import android.os.AsyncTask
import android.os.Build
import android.webkit.MimeTypeMap
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.result.Result

import syvitec.selvolio.hybridconfig.HybridConfig
import syvitec.selvolio.model.DirectDownloadModel
import syvitec.selvolio.model.HybridData
import syvitec.selvolio.model.RuleStore
import syvitec.selvolio.utility.FileCrypto
import syvitec.selvolio.utility.Log
import syvitec.selvolio.utility.Utility
import syvitec.selvolio.utility.isForEncryption
import syvitec.selvolio.utility.isResourceEncryptionExcluded
import syvitec.selvolio.utility.normalizeContentType

import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.net.URI
import java.net.URL
import java.util.Calendar
import java.util.HashMap
import java.util.Locale

import org.apache.commons.io.FileUtils
import org.apache.cordova.engine.SystemWebViewClient
import org.apache.cordova.engine.SystemWebViewEngine

/**
 * Any request not handled here goes back to the Cordova engine's default loading through super.
 */
class HybridWebviewClient : SystemWebViewClient {
    /**
     * Log tag for every message written by this client.
     */
    private val tag: String = javaClass.simpleName

    constructor(engine: SystemWebViewEngine) : super(engine)

    /* 01. Resource request below API level 21 */
    override fun shouldInterceptRequest(view: WebView?, url: String?): WebResourceResponse? {
        //WebviewFont(Native Font)
        loadFontFromUrl(view, url)?.let {
            // A matching font asset bypasses all other routing and is returned with no MIME type
            // and UTF-8 encoding.
            return WebResourceResponse(null, "UTF-8", it)
        }

        //Remote Only
        if( HybridData.resourceLocationRemoteOnly ) {
            // In remote-only mode nothing is served from storage or proxied, so the base client
            // loads everything.
            return super.shouldInterceptRequest(view, url)
        }

        //API level 21
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
            // On API 21 and above the WebResourceRequest overload below does the routing.
            // Deferring here keeps requests that reach this overload on those versions from being
            // routed a second time.
            return super.shouldInterceptRequest(view, url)
        }

        // A null return lets the WebView load the URL itself.
        if (url == null) {
            Log.d(tag, "request is null!!")
            return null
        }

        val requestPath = URL(url).path
        val storagePath = HybridData.storagePath

        // The order inside classifyRequest decides the branch taken when a path fits more than one
        // kind.
        return when(classifyRequest(URL(url).host, requestPath)) {
            // The index page is always left to the base client.
            ResourceKind.IAUHTML -> super.shouldInterceptRequest(view, url)
            ResourceKind.SERVLET -> {
                if (!url.startsWith("http") && !url.startsWith("https")) {
                    val request = url.removePrefix("file://").removePrefix(storagePath)
                    fetchFromServer(request, null)
                } else {
                    super.shouldInterceptRequest(view, url)
                }
            }
            ResourceKind.WEBSQUARE -> {
                // The two flags give four cases. Resources and engine both local: serve the file
                // if it exists, else an empty response. Resources local, engine remote: proxy to
                // the server. Resources remote, engine local: read the file. Both remote: base
                // client.
                if( HybridData.resourceLocationIsLocal ){
                    if( HybridData.resourceLocationEngineIsLocal ) {
                        val localPath = resolveLocalPath(requestPath, storagePath)
                        val targetFile = File(localPath)
                        if (targetFile.exists())
                            loadLocalFile(view, url, url, targetFile, "", "")
                        else
                            WebResourceResponse(null, null, null)
                    } else {
                        fetchFromServer(requestPath.removePrefix(storagePath), null)
                    }
                } else {
                    if( HybridData.resourceLocationEngineIsLocal ) {
                        val localPath = resolveLocalPath(requestPath, storagePath)
                        loadLocalFile(view, url, url, File(localPath), "", "")
                    } else {
                        super.shouldInterceptRequest(view, url)
                    }
                }
            }
            // When hybrid JS is local, http(s) URLs are mapped onto the copy under storage, and
            // URLs that are already local go to the base client. When it is remote, local-scheme
            // URLs are fetched from the server instead.
            ResourceKind.HYBRIDJS -> {
                if (HybridData.resourceLocationHybridJSIsLocal) {
                    if (!url.startsWith("http") && !url.startsWith("https")) {
                        super.shouldInterceptRequest(view, url)
                    } else {
                        val localPath = resolveLocalPath(requestPath, storagePath)
                        loadLocalFile(view, url, url, File(localPath), "", "")
                    }
                } else {
                    if (!url.startsWith("http") && !url.startsWith("https")) {
                        fetchFromServer(requestPath.removePrefix(storagePath), null)
                    } else {
                        super.shouldInterceptRequest(view, url)
                    }
                }
            }
            ResourceKind.COMMON -> {
                // Resources not excluded from encryption are proxied using the request path
                // unchanged when the URL is local.
                if (!isResourceEncryptionExcluded(requestPath)) {
                    if (!url.startsWith("http") && !url.startsWith("https")) {
                        fetchFromServer(requestPath, null)
                    } else {
                        super.shouldInterceptRequest(view, url)
                    }
                } else {
                    try {
                        val localUrl = if (!url.startsWith("file://", true))
                            "file://" + storagePath + requestPath.removePrefix("/")
                        else
                            url
                        // Paths listed for refresh go straight to loadLocalFile, which downloads
                        // again if the file fails to decrypt. Other paths go through loadResource
                        // and its security and direct-download policies.
                        if (needsRefresh(localUrl)) {
                            loadLocalFile(view, localUrl, url, File(resolveLocalPath(requestPath, storagePath)), "", "")
                        } else {
                            loadResource(view, localUrl, url)
                        }
                    } catch (e:Exception){
                        // Any failure while loading locally falls back to the base client rather
                        // than failing the request.
                        Log.e(tag, "Exception Occured. request = $url, cause = ${e.message}")
                        e.printStackTrace()
                        super.shouldInterceptRequest(view, url)
                    }
                }
            }
            else -> super.shouldInterceptRequest(view, url)
        }
    }

    /**
     * Adds the storage path only when the request path does not already contain it
     * (case-insensitive). Example: storagePath "/data/www/" and "/js/a.js" give
     * "/data/www/js/a.js", while "/data/www/js/a.js" is returned unchanged.
     */
    private fun resolveLocalPath(requestPath: String, storagePath: String): String =
        if (!requestPath.contains(storagePath, true))
            storagePath + requestPath.removePrefix("/")
        else
            requestPath

    private fun classifyRequest(host: String?, requestPath: String): ResourceKind = when {
        isExternalHost(host)                         -> ResourceKind.OTHERS
        isIndexPage(requestPath)                     -> ResourceKind.IAUHTML
        isServiceRequest(requestPath)                -> ResourceKind.SERVLET
        isWebSquareEngineRequest(requestPath)        -> ResourceKind.WEBSQUARE
        isHybridJsResource(requestPath)              -> ResourceKind.HYBRIDJS
        else                                         -> ResourceKind.COMMON
    }

    //Load Resource - Local or Remote
    private fun loadResource(view: WebView?, s: String, o: Any?):WebResourceResponse {
        val requestPath:URI = URI(s)
        var localPath:String = requestPath.path

        if(!localPath.contains(HybridData.storagePath,true))
            // Example: with storagePath "/data/www/", a path of "/js/a.js" becomes
            // "/data/www/js/a.js".
            localPath = HybridData.storagePath + localPath.removePrefix("file://").removePrefix("/")

        val localFile = File(localPath)

        Log.d(tag, "localPath = $localPath")

        // The check resolves ".." segments and links, so a request cannot reach files outside
        // storage.
        if (!isInsideStorage(localFile)) {
            Log.d(tag, "Path is outside of storage, request = $localPath")
            return WebResourceResponse(null, null, null)
        }

        // Strips the storage path minus its final character, so the leading slash stays. Example:
        // "/data/www/js/a.js" becomes "/js/a.js", which is then appended to serverUrl. This relies
        // on storagePath ending in a separator.
        val baseLocalPath = localPath.removePrefix(HybridData.storagePath.substring(0,HybridData.storagePath.length-1))

        // The security policy takes precedence, and it applies direct download itself to files its
        // rules do not accept.
        if(HybridConfig.securityPolicy) {
            return loadSecurityResource(view, s, o, localFile, localPath, baseLocalPath)
        }else if(HybridConfig.directDownloadPolicy) {
            return loadDirectDownloadResource(view, s, o, localFile, localPath, baseLocalPath)
        }else {
            return if (localFile.exists())
                loadLocalFile(view, s, o, localFile, "", "")
            else
                WebResourceResponse(null, null, null)
        }
    }

    //Load SecurityPolicy Resource
    private fun loadSecurityResource(view: WebView?, s: String, o: Any?, localFile:File, localPath:String, baseLocalPath:String):WebResourceResponse {
        // Files accepted by a rule are always fetched from the server (a blocking call with a
        // 30-second timeout). If the fetch fails, an empty response is returned even when a local
        // copy exists.
        if (matchesSecurityRule(baseLocalPath)) {
            val (_, response, result) = (HybridConfig.serverUrl + baseLocalPath).httpGet().timeout(30000).response()

            return when(result) {
                is Result.Failure -> {
                    Log.d(tag, "SecurityPolicy File is not exists both of local and remote , request = $baseLocalPath")
                    WebResourceResponse(null, null, null)
                }
                is Result.Success -> {
                    val data = response.data
                    val contentType = response.headers["Content-Type"].firstOrNull() ?: ""
                    val contentEncoding = response.headers["Content-Encoding"].firstOrNull() ?: ""

                    val securityResourceDataItem = HybridData.securityResourceData
                    // Records when this file was last fetched, keyed by absolute path, but only if
                    // the map has been set.
                    securityResourceDataItem?.put(localFile.absolutePath, Calendar.getInstance().timeInMillis)

                    if(localFile.exists()) {
                        val localFileByteArr = localFile.readBytes()
                        val localFileSHA1 = Utility.HashUtils.HexDigest.sha1Hex(localFileByteArr)
                        val serverFileSHA1 = Utility.HashUtils.HexDigest.sha1Hex(data)
                        // Identical SHA-1 digests mean the stored copy is current, so it is served
                        // with the server's headers.
                        return if (localFileSHA1 == serverFileSHA1) {
                            loadLocalFile(view, s, o, localFile, contentType, contentEncoding)
                        } else {
                            val writeFileTask = Utility.Companion.WriteFileTask(data, localFile)
                            // A changed or missing file is rewritten on a background executor. The
                            // bytes just downloaded are served at once, without waiting for the
                            // write.
                            writeFileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                            WebResourceResponse(normalizeContentType(contentType), contentEncoding, ByteArrayInputStream(data))
                        }
                    }else {
                        val writeFileTask = Utility.Companion.WriteFileTask(data, localFile)
                        writeFileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                        return WebResourceResponse(normalizeContentType(contentType), contentEncoding, ByteArrayInputStream(data))
                    }
                }
            }
        } else {
            // Files no rule accepts follow the same fallback as loadResource.
            return if(HybridConfig.directDownloadPolicy) {
                loadDirectDownloadResource(view, s, o, localFile, localPath, baseLocalPath)
            } else {
                if (localFile.exists())
                    loadLocalFile(view, s, o, localFile, "", "")
                else
                    WebResourceResponse(null, null, null)
            }
        }
    }

    //Load DirectDownload Resource
    private fun loadDirectDownloadResource(view: WebView?, s: String, o: Any?, localFile:File, localPath:String, baseLocalPath:String):WebResourceResponse {
        val etag: String
        val contentType : String
        val contentEncoding : String

        val fileInfoList: ArrayList<DirectDownloadModel> = ArrayList()
        // Copies the shared list so it can be filtered without holding the lock used in
        // handleDirectDownloadResponse.
        HybridData.directDownloadData?.let { fileInfoList.addAll(it) }
        // singleOrNull gives null when the path has no entry or more than one, and in either case
        // no ETag is reused.
        val fileInfo = fileInfoList.filter { it.file == localPath }.singleOrNull()

        // Cached headers are reused only while the file is still on disk. An empty ETag makes the
        // server send the full body.
        if( fileInfo != null && File(localPath).exists() ) {
            etag = fileInfo.etag
            contentType = fileInfo.contentType
            contentEncoding = fileInfo.contentEncoding
        } else {
            etag = ""
            contentType = ""
            contentEncoding = ""
        }

        // A conditional GET: the server can answer 304 Not Modified when its ETag matches
        // If-None-Match.
        val triple = (HybridConfig.serverUrl + baseLocalPath).httpGet()
                .header("Connection" to "Keep-Alive",
                        "If-None-Match" to etag)
                .timeout(30000).response()
        val (_ , responseFromServer, result) = triple

        val statusCode = responseFromServer.statusCode
        // Any 3xx status, including 304, goes to the handler whether Fuel counted the result as
        // success or failure.
        return if( statusCode in 301..399 ) {
            handleDirectDownloadResponse(triple, localPath, etag, view, s, o, localFile, contentType, contentEncoding)
        } else {
            when (result) {
                is Result.Failure -> {
                    // Any other failure, such as a timeout or an error status, gives an empty
                    // response.
                    Log.d(tag, "DirectDownload File is not exists both of local and remote , request = $baseLocalPath")
                    WebResourceResponse(null, null, null)
                }

                is Result.Success -> {
                    handleDirectDownloadResponse(triple, localPath, etag, view, s, o, localFile, contentType, contentEncoding)
                }
            }
        }
    }

    //Handle the Response from DirectDownload Policy
    private fun handleDirectDownloadResponse(triple: Triple<Request, Response, Result<ByteArray, FuelError>>, localPath:String, etag:String,
                                             view: WebView?, s: String, o: Any?, localFile:File, contentType:String, contentEncoding:String):WebResourceResponse {
        // The local file is kept only if the response carries a non-empty ETag equal to the one
        // sent and the file still exists.
        if (triple.second.headers["ETag"].firstOrNull()?.isNotEmpty() == true && triple.second.headers["ETag"].firstOrNull() == etag && File(localPath).exists()) {
            Log.d(tag, "ETag is Same and File is exist!! || $localPath")
            return loadLocalFile(view, s, o, localFile, contentType, contentEncoding)
        } else {
            Log.d(tag, "ETag is Empty or ETag is Different or File is not exist!! || $localPath")

            val data = triple.second.data
            // The body replaces the local file, encrypted when the file falls under the encryption
            // rules.
            if (isForEncryption(localFile))
                FileCrypto.encryptBytes(data, localFile)
            else
                FileUtils.writeByteArrayToFile(localFile, data)

            val newEtag = triple.second.headers["ETag"].firstOrNull() ?: ""
            val newContentType = triple.second.headers["Content-Type"].firstOrNull() ?: ""
            val newContentEncoding = triple.second.headers["Content-Encoding"].firstOrNull() ?: ""

            // Stores the absolute path with the new headers and a timestamp, if a database helper
            // is set.
            fun dbWRITE() {
                HybridData.dbHelper?.directDownloadinsert(localFile.absolutePath, newEtag, newContentType, newContentEncoding,
                        Calendar.getInstance().timeInMillis.toString())
            }

            fun memoryWRITE() {
                // Requests arrive on several WebView threads, so the shared list is changed under
                // its own lock. This requires directDownloadData to be set.
                synchronized(HybridData.directDownloadData!!) {
                    var putFlag = false
                    if( HybridData.directDownloadData!!.isEmpty() ) {
                        putFlag = false
                    } else { //Exists
                        // Existing entries for the path get only the new ETag; their stored
                        // content type and encoding stay as they were.
                        HybridData.directDownloadData!!.filter {it.file == localPath }.forEach {
                            it.etag = newEtag
                            putFlag = true
                        }
                    }

                    if( !putFlag ) {
                        // A new entry's id is the list size plus one. For example, with three
                        // entries the new id is "4".
                        HybridData.directDownloadData!!.add(DirectDownloadModel((HybridData.directDownloadData!!.size + 1).toString(),
                                localPath, newEtag, newContentType, newContentEncoding, Calendar.getInstance().timeInMillis.toString()))
                    }
                }
            }

            // The record is written to the database and then to memory, and the downloaded bytes
            // are served.
            dbWRITE()
            memoryWRITE()
            return WebResourceResponse(normalizeContentType(newContentType), newContentEncoding, ByteArrayInputStream(data))
        }
    }

    //Fetch from Server
    private fun fetchFromServer(baseRequestPath:String, additionalHeaders: Map<String,String>?):WebResourceResponse {
        // Copies the caller's headers into a new map, so adding Connection leaves the caller's map
        // unchanged.
        val headerMap = additionalHeaders?.let { HashMap(it) } ?: HashMap()
        headerMap["Connection"] = "Keep-Alive"

        // Removes one leading slash so that a single "/" joins serverUrl and the path. Example:
        // "/api/x.do" becomes serverUrl + "/api/x.do". The result is not checked; only the
        // response headers and body are used.
        val (_, responseFromServer, _) = (HybridConfig.serverUrl + "/" + baseRequestPath.removePrefix("/")).httpGet()
                .header(headerMap)
                .timeout(30000).response()

        // Parameters after ";" are dropped. Example: "text/html; charset=UTF-8" becomes
        // "text/html".
        val contentType = responseFromServer.headers["Content-Type"].firstOrNull()?.split(";")?.first() ?: ""
        val contentEncoding = responseFromServer.headers["Content-Encoding"].firstOrNull() ?: ""

        return WebResourceResponse(normalizeContentType(contentType), contentEncoding, ByteArrayInputStream(responseFromServer.data))
    }

    //Fetch from Server
    private fun fetchFromServerWithRequest(baseRequestPath:String, additionalHeaders: Map<String,String>?, request: WebResourceRequest):WebResourceResponse {
        // Forwards the WebView's own request headers, such as cookies, with the proxied call.
        val headerMap = additionalHeaders?.let { HashMap(it) } ?: HashMap()

        val parameters = ArrayList<Pair<String,String?>>()
        // The query is rebuilt as Fuel parameters because the path passed in has none. Example:
        // "?a=1&b=2" gives [(a,1),(b,2)]. A repeated name sends only its first value, because
        // getQueryParameter returns the first one.
        request.url.queryParameterNames.forEach { parameters.add(Pair(it, request.url.getQueryParameter(it))) }

        headerMap["Connection"] = "Keep-Alive"
        // Strips the storage path and a leading slash, so callers may pass either a full local
        // path or one relative to storage.
        val (_, responseFromServer, _) = (HybridConfig.serverUrl + "/" + baseRequestPath.removePrefix(HybridData.storagePath).removePrefix("/"))
                .httpGet(parameters).header(headerMap).timeout(30000).response()

        val contentType = responseFromServer.headers["Content-Type"].firstOrNull()?.split(";")?.first() ?: ""
        val contentEncoding = responseFromServer.headers["Content-Encoding"].firstOrNull() ?: ""

        val newContentType = normalizeContentType(contentType)
        return WebResourceResponse(newContentType, contentEncoding, ByteArrayInputStream(responseFromServer.data))
    }

    //Load Local
    private fun loadLocalFile(view: WebView?, s: String, o: Any?, localFile: File, contentType: String?, contentEncoding: String?): WebResourceResponse {
        // Every local read, including direct calls from the routing code, passes the same
        // containment check as loadResource.
        if (!isInsideStorage(localFile)) {
            Log.d(tag, "Path is outside of storage, request = ${localFile.path}")
            return WebResourceResponse(null, null, null)
        }
        val response = when {
            // Files under the encryption rules are decrypted as a stream. Callers passing "" leave
            // the MIME type to normalizeContentType.
            isForEncryption(localFile) -> try {
                val localFileInputStream = FileCrypto.decryptToStream(localFile)
                WebResourceResponse(normalizeContentType(contentType ?: ""), contentEncoding, localFileInputStream)
            } catch (e: Exception) {
                // The file cannot be decrypted: delete it and load it again
                Log.d(tag, "Decrypt Fail File = ${localFile.absolutePath}")
                // The damaged file is deleted first, so a later read cannot hit it again. It is
                // then downloaded again if listed for refresh, or reloaded through the policies,
                // which refetch it.
                localFile.delete()
                if (needsRefresh(s))
                    downloadAndServe(localFile)
                else
                    if (HybridConfig.directDownloadPolicy || HybridConfig.securityPolicy)
                        loadResource(view, s, o)
                    else
                        WebResourceResponse(null, null, null)
            }

            // The file is encrypted although the rules expect it to be plain.
            FileCrypto.isEncryptedFile(localFile) -> {
                // An encrypted file where a plain one is expected: delete it and request it again
                localFile.delete()
                if (needsRefresh(s))
                    downloadAndServe(localFile)
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    // o holds the original request, a WebResourceRequest on API 21+ and a String
                    // below. After the delete, routing it again cannot reach this branch for the
                    // same file.
                    shouldInterceptRequest(view, o as WebResourceRequest?)!!
                else
                    shouldInterceptRequest(view, o as String)!!
            }

            else -> {
                // A blank content type is guessed from the file extension. Example: "a.css" gives
                // "text/css". An unknown extension can leave it null.
                val localContentType = contentType?.takeIf { it.isNotBlank() } ?: run {
                    val extension = MimeTypeMap.getFileExtensionFromUrl(localFile.toString())
                    if (extension != null) MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) else ""
                }
                WebResourceResponse(localContentType?.let { normalizeContentType(it) }, contentEncoding, FileInputStream(localFile))
            }
        }
        return response
    }

    /**
     * Canonical paths resolve ".." and links. Example: with base "/data/www", "/data/www/../x"
     * becomes "/data/x" and is rejected. Adding the separator stops "/data/www2/a" from matching
     * "/data/www". An empty storage path allows every file, and a canonicalisation error rejects
     * the file.
     */
    private fun isInsideStorage(file: File): Boolean {
        if (HybridData.storagePath.isEmpty()) return true
        return try {
            val base = File(HybridData.storagePath).canonicalFile
            val target = file.canonicalFile
            target == base || target.path.startsWith(base.path + File.separator)
        } catch (e: Exception) {
            false
        }
    }

    private fun downloadAndServe(file: File): WebResourceResponse {
        // The server path is the file's absolute path without the storage path, joined to
        // serverUrl with File.separator.
        val (_, responseFromServer, result) = (HybridConfig.serverUrl + File.separator +
                file.absolutePath.removePrefix(HybridData.storagePath)).httpGet()
                .header("Connection" to "Keep-Alive")
                .timeout(30000).response()

        // A failed download (a timeout or an error status) is neither stored nor served.
        if (result is Result.Failure) return WebResourceResponse(null, null, null)

        // The download overwrites the file, encrypted when the rules require it.
        if (isForEncryption(file)) {
            FileCrypto.encryptBytes(responseFromServer.data, file)
        } else {
            val localOutputStream = FileOutputStream(file)
            localOutputStream.write(responseFromServer.data)
            localOutputStream.close()
        }

        val contentType = responseFromServer.headers["Content-Type"].firstOrNull() ?: ""
        val contentEncoding = responseFromServer.headers["Content-Encoding"].firstOrNull() ?: ""
        return WebResourceResponse(normalizeContentType(contentType), contentEncoding, ByteArrayInputStream(responseFromServer.data))
    }

    //WebSquare Engine Request?
    private fun isWebSquareEngineRequest(s: String?): Boolean {
        // Applies only when the framework type is "websquare", in any letter case. This requires
        // frameworkType to be set.
        val lowerFrameworkType = HybridConfig.frameworkType!!.lowercase(Locale.getDefault())
        if (lowerFrameworkType == "websquare") {
            // The path loses its scheme, the storage path and a leading slash, then is compared
            // case-sensitively. Example: with storage "/data/www/" and engine path "/websquare/",
            // "/data/www/websquare/engine.js" becomes "websquare/engine.js", which matches.
            val lowerCasedReqPath = s?.removePrefix("file://")?.removePrefix(HybridData.storagePath)?.removePrefix("/")
            return lowerCasedReqPath?.startsWith(HybridConfig.resourceLocationEnginePath.removePrefix("/"))!!
        }
        return false
    }

    //HybridJS Resource Request?
    private fun isHybridJsResource(s: String?): Boolean {
        val lowerCasedReqPath = s?.removePrefix("file://")?.removePrefix(HybridData.storagePath)?.removePrefix("/")
        // Matches when the normalised path starts with the hybrid JS path plus any listed file.
        // Example: "/hybrid/" and "bridge.js" give "hybrid/bridge.js". An empty list never
        // matches.
        return HybridData.resourceLocationHybridJSFileList.any { item ->
            lowerCasedReqPath?.startsWith((HybridConfig.resourceLocationHybridJSPath + item.removePrefix("/")).removePrefix("/"))!!
        }
    }

    //Need File Update when Refresh Policy is true?
    private fun needsRefresh(s: String): Boolean {
        var lowerCasedReqPath: String

        // Refresh applies only under the refresh policy. Files accepted by a security rule are
        // excluded because loadSecurityResource already fetches them on every request.
        if (HybridConfig.refreshUpdatePolicy) {
            if (HybridConfig.securityPolicy && matchesSecurityRule(s))
                return false

            lowerCasedReqPath = s.removePrefix("file://").removePrefix(HybridData.storagePath.substring(0, HybridData.storagePath.length))
            if (!lowerCasedReqPath.startsWith("/")) {
                lowerCasedReqPath = "/$lowerCasedReqPath"
            }

            val refreshUpdateModel = HybridData.refreshUpdateModel
            // The query is ignored and the rest must equal a listed path exactly. When the model
            // is null, a path without a query counts as needing refresh, while a path with a query
            // requires the model.
            val result = if (!lowerCasedReqPath.contains("?"))
                refreshUpdateModel?.any { lowerCasedReqPath == it.path } ?: true
            else
                refreshUpdateModel!!.any { lowerCasedReqPath.substring(0, lowerCasedReqPath.indexOf("?")) == it.path }

            return result
        }
        return false
    }

    //Service Request?
    private fun isServiceRequest(s: String?): Boolean {
        // Suffix match against each trimmed filter entry. Example: an entry " .do" matches
        // "/api/login.do". This requires serviceFilter to be set.
        val filter = HybridData.serviceFilter!!
        return filter.any { s!!.endsWith(it.trim()) }
    }

    //Index Page?
    private fun isIndexPage(s: String?): Boolean {
        val parsedUrl = s?.removePrefix(HybridData.storagePath)?.removePrefix("/")
        // Only "hybrid_index.html" at the storage root matches, case-sensitively.
        return "hybrid_index.html" == parsedUrl
    }

    //External Host?
    private fun isExternalHost(s: String?): Boolean {
        // Any other host that differs from the server URL's host, including null, counts as
        // external. Ports are not compared.
        if (s == "") return false
        val hostFromConfig = URL(HybridConfig.serverUrl).host
        return hostFromConfig != s
    }

    //Accepted by the resource security rules?
    private fun matchesSecurityRule(s: String): Boolean {
        // Splits at the last slash. Example: "/js/lib/a.js" gives basePath "/js/lib/" and fileName
        // "a.js".
        val basePath = s.substring(0, s.lastIndexOf("/") + 1)
        val fileName = s.substring(s.lastIndexOf("/") + 1)
        // For each filter suffix the file name ends with, rules are scanned in order. The first
        // rule whose location is a prefix of the base path decides: "accept" gives true and any
        // other type gives false. When no rule decides, the result is false.
        for (item in RuleStore.filter) {
            if (fileName.endsWith(item)) {
                for (rule in RuleStore.ruleTable) {
                    val pathFromRule = rule["location"]!!
                    // Keeps the leading slash by stripping the storage path minus its last
                    // character, as in loadResource.
                    val newBasePath = basePath.removePrefix("file://").removePrefix(HybridData.storagePath.substring(0, HybridData.storagePath.length - 1))
                    if (newBasePath.startsWith(pathFromRule)) {
                        return rule["type"] == "accept"
                    }
                }
            }
        }
        return false
    }

    /**
     * OTHERS and IAUHTML are always handed to the base client; COMMON is the fallback when no
     * check matches.
     */
    enum class ResourceKind { SERVLET, WEBSQUARE, HYBRIDJS, COMMON, IAUHTML, OTHERS }

    /* 02. Resource request from API level 21 */
    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
        //Native Font
        loadFontFromRequest(view, request)?.let {
            // A matching font asset bypasses all other routing, as in the URL overload.
            return WebResourceResponse(null, "UTF-8", it)
        }

        //Remote Only
        if( HybridData.resourceLocationRemoteOnly ) {
            return super.shouldInterceptRequest(view, request)
        }

        if (request == null) {
            Log.d(tag, "request is null!!")
            return null
        }

        Log.d(tag, "Request URL = ${request.url}")

        // A request with no path cannot be sorted, so the base client loads it.
        if (request.url?.path == null) return super.shouldInterceptRequest(view, request)
        val requestPath = request.url.path!!
        val storagePath = HybridData.storagePath
        // These headers are forwarded with every proxied call from this overload.
        val otherLocalRequestHeaders = request.requestHeaders

        return when(classifyRequest(request.url.host, requestPath)) {
            // External hosts and the index page are always loaded by the base client.
            ResourceKind.OTHERS, ResourceKind.IAUHTML -> super.shouldInterceptRequest(view, request)
            ResourceKind.SERVLET -> {
                val req = request.url.toString()
                if (!req.startsWith("http") && !req.startsWith("https")) {
                    // The path without its query, which fetchFromServerWithRequest adds as parameters.
                    val baseLocalPath = requestPath.removePrefix(storagePath)
                    fetchFromServerWithRequest(baseLocalPath, otherLocalRequestHeaders, request)
                } else {
                    super.shouldInterceptRequest(view, request)
                }
            }
            // Same four cases as the URL overload, except that a local engine with remote
            // resources also checks that the file exists before reading it.
            ResourceKind.WEBSQUARE -> {
                if( HybridData.resourceLocationIsLocal ){
                    if( HybridData.resourceLocationEngineIsLocal ) {
                        val localPath = resolveLocalPath(requestPath, storagePath)
                        val targetFile = File(localPath)
                        if (targetFile.exists())
                            loadLocalFile(view, request.url.toString(), request, targetFile, "", "")
                        else
                            WebResourceResponse(null, null, null)
                    } else {
                        fetchFromServerWithRequest(requestPath.removePrefix(storagePath), otherLocalRequestHeaders, request)
                    }
                } else {
                    if( HybridData.resourceLocationEngineIsLocal ) {
                        val localPath = resolveLocalPath(requestPath, storagePath)
                        val targetFile = File(localPath)
                        if (targetFile.exists())
                            loadLocalFile(view, request.url.toString(), request, targetFile, "", "")
                        else
                            WebResourceResponse(null, null, null)
                    } else {
                        super.shouldInterceptRequest(view, request)
                    }
                }
            }
            // Same rules as the URL overload, but proxied calls carry the request headers and
            // query parameters.
            ResourceKind.HYBRIDJS       -> {
                if (HybridData.resourceLocationHybridJSIsLocal) {
                    val req = request.url.toString()
                    if (!req.startsWith("http") && !req.startsWith("https")) {
                        super.shouldInterceptRequest(view, request)
                    } else {
                        val localPath = resolveLocalPath(requestPath, storagePath)
                        loadLocalFile(view, request.url.toString(), request, File(localPath), "", "")
                    }
                } else {
                    val req = request.url.toString()
                    if (!req.startsWith("http") && !req.startsWith("https")) {
                        fetchFromServerWithRequest(requestPath.removePrefix(storagePath), otherLocalRequestHeaders, request)
                    } else {
                        super.shouldInterceptRequest(view, request)
                    }
                }
            }
            // fetchFromServerWithRequest removes the storage path itself, so the full request path
            // can be passed here.
            ResourceKind.COMMON -> {
                if (!isResourceEncryptionExcluded(requestPath)) {
                    val req = request.url.toString()
                    if (!req.startsWith("http") && !req.startsWith("https")) {
                        fetchFromServerWithRequest(requestPath, otherLocalRequestHeaders, request)
                    } else {
                        super.shouldInterceptRequest(view, request)
                    }
                } else {
                    val req = request.url.toString()
                    try {
                        val localUrl = if (!req.startsWith("file://", true))
                            "file://" + storagePath + requestPath.removePrefix("/")
                        else
                            req
                        // The same refresh decision as the URL overload. The request object is
                        // passed on so that loadLocalFile can route it again.
                        if (needsRefresh(localUrl)) {
                            loadLocalFile(view, localUrl, request, File(resolveLocalPath(requestPath, storagePath)), "", "")
                        } else {
                            loadResource(view, localUrl, request)
                        }
                    } catch (e:Exception){
                        Log.e(tag, "Exception Occured. request = ${request.url}, cause = ${e.message}")
                        e.printStackTrace()
                        super.shouldInterceptRequest(view, request)
                    }
                }
            }
            else -> super.shouldInterceptRequest(view, request)
        }
    }

    /**
     * Compares the URL path's ending with each configured font name and opens the match from the
     * app's "native-font" assets. Returns null when no fonts are configured or none match.
     */
    private fun loadFontFromRequest(view: WebView?, request: WebResourceRequest?): InputStream? {
        var fontStream: InputStream? = null
        if (HybridConfig.webviewFont != null) {
            val resourcePath = URI(request?.url?.toString()!!).path
            // The last matching font wins
            for (font in HybridConfig.webviewFont!!) {
                if (resourcePath.endsWith(font)) {
                    fontStream = view?.context?.assets?.open("native-font/${font}")
                }
            }
        }
        return fontStream
    }

    /**
     * Same as loadFontFromRequest, but for the plain URL string used below API 21.
     */
    private fun loadFontFromUrl(view: WebView?, url: String?): InputStream? {
        var fontStream: InputStream? = null
        if (HybridConfig.webviewFont != null) {
            val resourcePath = URI(url!!).path
            // The last matching font wins
            for (font in HybridConfig.webviewFont!!) {
                if (resourcePath.endsWith(font)) {
                    fontStream = view?.context?.assets?.open("native-font/${font}")
                }
            }
        }
        return fontStream
    }
}
