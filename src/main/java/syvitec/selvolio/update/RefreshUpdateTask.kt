/*
 * Asks the configured server for refresh-update and security-policy data and reports every outcome
 * to HybridData's in-app update handler as Message objects instead of through the AsyncTask
 * result. doInBackground starts an asynchronous HTTP POST and returns at once; the response
 * callback parses the refresh hash table and the security policy. On a first refresh it downloads
 * and unzips a resource zip, retrying on failure. Message codes are 8 for a TaskResult success or
 * failure, 13 for a refresh table that differs from the saved one, and 23 for a loaded security
 * policy.
 */
package syvitec.selvolio.update

import android.os.AsyncTask
import android.os.Message
import com.github.kittinunf.fuel.core.Headers
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.result.Result
import syvitec.selvolio.activity.InAppUpdate
import syvitec.selvolio.error.ErrorReport
import syvitec.selvolio.hybridconfig.HybridConfig
import syvitec.selvolio.model.HybridData
import syvitec.selvolio.model.RuleStore
import syvitec.selvolio.model.TaskResult
import syvitec.selvolio.utility.Log
import syvitec.selvolio.utility.Utility
import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.lang.ref.WeakReference
import java.util.HashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The activity is held only weakly and is read again each time a callback needs resources or
 * shared preferences.
 */
class RefreshUpdateTask(weakActivity: WeakReference<InAppUpdate>) : AsyncTask<String, Any, String>() {

    private val activityRef = weakActivity
    private val logTag = this.javaClass.simpleName
    /**
     * Shared by downloadRefreshZip and retryDownload across chained attempts; it returns to 0 only
     * when retries are exhausted.
     */
    private var retryCount: Int = 0

    override fun doInBackground(vararg params: String): String {
        // The returned string is always empty because results arrive later as handler messages.
        return requestUpdateInfo(*params)
    }

    private fun requestUpdateInfo(vararg params: String): String {

        val body = JSONObject()

        // For server type "selvolio" the JSON body names the method and both policy flags, and the
        // URL is serverUrl plus "/selvolio"; otherwise the body stays an empty JSON object, appID
        // goes in the query string, and one leading slash is stripped from refreshUpdateURL so the
        // path gets a single separator.
        val refreshCheckURL: String = if (HybridConfig.serverType == "selvolio") {
            body.put("appID", HybridConfig.appId)
            body.put("method", "iauinfo")
            body.put("refreshUpdate", HybridConfig.refreshUpdatePolicy)
            body.put("securityPolicy", HybridConfig.securityPolicy)
            "${HybridConfig.serverUrl}/selvolio"
        } else {
            "${HybridConfig.serverUrl}/${HybridConfig.refreshUpdateURL.removePrefix("/")}?appID=${HybridData.appId}"
        }


        // The response lambda runs after this function has already returned.
        refreshCheckURL.httpPost().timeout(30000)
            .body(body.toString().toByteArray(charset = Charsets.UTF_8))
            .response { _, response, result ->
                when (result) {

                    is Result.Failure -> {
                        // Message text is looked up by resource name and is null if the activity
                        // has been collected.
                        val errorMessage = this.activityRef.get()?.resources
                            ?.getString(this.activityRef.get()!!.getResourceID("error_N004", "string"))
                        val httpErrorCode = "Http Error Code = " + response.statusCode.toString()
                        val responseBody = String(response.data, charset = Charsets.UTF_8)
                        val errorReport = ErrorReport(
                            refreshCheckURL,
                            "N004",
                            errorMessage,
                            httpErrorCode,
                            responseBody,
                            "Refresh Server Error",
                            "Server Internal Error"
                        )
                        sendMessage(8, TaskResult(false, errorReport))
                    }
                    is Result.Success -> {
                        // Both handlers may run on the same response, and each can post its own
                        // message.
                        if (HybridConfig.refreshUpdatePolicy)
                            handleRefreshTable(response.data, response.headers)

                        if (HybridConfig.securityPolicy)
                            parseSecurityPolicy(response.data)
                    }
                }
            }

        return ""
    } //end requestUpdateInfo

    private fun parseSecurityPolicy(data: ByteArray) {
        Log.d(logTag, "SecurityPolicy Parsint Start!!")
        // With both policies enabled the server array holds refresh data at index 0 and the
        // security policy at index 1; with only this policy enabled it is at index 0.
        val resultJson = if (HybridConfig.refreshUpdatePolicy) {
            JSONArray(String(data, Charsets.UTF_8)).getJSONObject(1)
        } else {
            JSONArray(String(data, Charsets.UTF_8)).getJSONObject(0)
        }

        // Fresh lists replace the old ones, so rules from an earlier response never linger.
        RuleStore.instance.filter = ArrayList<String>()
        RuleStore.instance.ruleTable = ArrayList<HashMap<String, String>>()


        val tmpFilter: String = resultJson.getString("securityPolicyFilter")
        // One leading and one trailing semicolon are dropped before splitting, so ";a;b;" yields
        // [a, b].
        val securityPolicyFilter: List<String> =
            tmpFilter.removePrefix(";").removeSuffix(";").split(";")
        RuleStore.instance.filter.addAll(securityPolicyFilter)

        val tmpRule: JSONArray = resultJson.getJSONArray("securityPolicyRuleTable")
        val length = tmpRule.length()
        var tmpMap: HashMap<String, String>
        // Each rule needs both "type" and "location"; a missing key throws JSONException and no
        // message 23 is sent.
        for (i in 0 until length) {
            tmpMap = HashMap()
            tmpMap["type"] = tmpRule.getJSONObject(i).getString("type")
            tmpMap["location"] = tmpRule.getJSONObject(i).getString("location")
            RuleStore.instance.ruleTable.add(tmpMap)
        }
        Log.d(logTag, "SecurityPolicy Parsing Finish!!")
        sendMessage(23, TaskResult(true, null))
    }

    private fun handleRefreshTable(data: ByteArray, headers: Headers) {

        var refreshHashTable: String = ""
        var zipFilePath: String? = ""
        var resultJson: JSONObject? = null

        // A selvolio server wraps the table in the first array element, while other servers send
        // the table as the whole body.
        if (HybridConfig.serverType == "selvolio") {
            resultJson = JSONArray(String(data, Charsets.UTF_8)).getJSONObject(0)
            refreshHashTable = resultJson.getString("refreshUpdateHashTable")
        } else {
            refreshHashTable = String(data, Charsets.UTF_8)
        }

        // Refresh Table not Empty
        if (!refreshHashTable.trim().isBlank()) {
            // The stored string is trimmed, but the SHA-1 below is computed over the untrimmed
            // text.
            HybridData.refreshTableString = refreshHashTable.trim()
            HybridData.refreshTableHash =
                Utility.HashUtils.HexDigest.instance.sha1Hex(refreshHashTable)

            if (HybridConfig.serverType == "selvolio") {
                // The zip path comes from JSON for selvolio and otherwise from the first
                // "zipResourcePath" header value, or is empty when that header is absent.
                zipFilePath = resultJson?.getString("refreshUpdateZipResourcePath")!!
            } else {
                if (headers.containsKey("zipResourcePath")) {
                    zipFilePath = headers["zipResourcePath"].firstOrNull()
                } else {
                    zipFilePath = ""
                }
            }

            // if First Refresh
            if (this.activityRef.get()!!.getBooleanSharedPreference(
                    "hybridData",
                    "firstrefresh",
                    true
                )
                && HybridData.localReourceCopyExec == false
                && zipFilePath != null
                && !zipFilePath.isBlank()
            ) {
                // This path requires the "firstrefresh" preference to be true (its default), no
                // local resource copy, and a non-blank zip path; the path only gates the download,
                // and the zip is requested by the table hash.
                val body = JSONObject()
                body.put("appID", HybridConfig.appId)
                body.put("method", "refreshzipstream")
                body.put("ziphash", HybridData.refreshTableHash)
                downloadRefreshZip("${HybridConfig.serverUrl}/selvolio", body)
            }
            // Not First Refresh
            else {
                // Equal to the saved "refreshTableHash" preference means resources are current,
                // reported as a what-8 success; otherwise what 13 carries the raw table for the
                // handler to act on.
                HybridData.refreshTableHash = Utility.HashUtils.HexDigest.instance.sha1Hex(refreshHashTable)
                // Refresh OK
                if (this.activityRef.get()!!.getStringSharedPreference(
                        "hybridData",
                        "refreshTableHash",
                        ""
                    ) == HybridData.refreshTableHash
                ) {
                    sendMessage(8, TaskResult(true, null))
                }
                // Refresh Need
                else {
                    sendMessage(13, refreshHashTable)
                }
            }
        }

        // Refresh Table Empty
        else {
            Log.d(logTag, "Refresh Hash Table is Empty!!!!")
            // An empty table is treated as nothing to refresh and reported as success.
            sendMessage(8, TaskResult(true, null))
        }
    } // end handleRefreshTable

    private fun downloadRefreshZip(url: String, body: JSONObject) {
        Log.d(logTag, "DownloadRefreshZip!!!")

        // Failures go to retryDownload, and successes are unzipped on a Default-dispatcher
        // coroutine so the callback thread is not blocked.
        url.httpPost().timeout(30000)
            .body(body.toString().toByteArray(charset = Charsets.UTF_8))
            .response { _, response, result ->
                when (result) {
                    is Result.Failure -> {
                       this.retryDownload(url, body)
                    }
                    is Result.Success -> {
                        var result = false
                        CoroutineScope(Dispatchers.Default).launch {
                            withContext(CoroutineScope(Dispatchers.Default).coroutineContext) {
                                // The in-memory response is read through a 6144-byte buffer into
                                // storagePath, and a false result leads to another attempt.
                                result = Utility.unzipStream(
                                    BufferedInputStream(ByteArrayInputStream(response.data), 6144),
                                    HybridData.storagePath
                                )
                            }
                            // unzip 성공
                            if (result) {
                                sendMessage(8, TaskResult(true, null))
                            }
                            // unzip 다시 시도
                            else {
                                this@RefreshUpdateTask.retryDownload(url, body)
                            }
                        }
                    }
                }
            }
    } // end downloadRefreshZip

    private fun retryDownload(url: String, body: JSONObject) {
        // The first try plus five retries makes six attempts, each retry one second after a
        // failure; after the sixth failure the counter resets and a what-8 F004 failure with the
        // zip hash is posted.
        if (this.retryCount < 5) {
            this.retryCount++
            CoroutineScope(Dispatchers.Default).launch {
                delay(1000)
                downloadRefreshZip(url, body)
            }
        }
        else {
            this.retryCount = 0
            var errorMessage = this.activityRef.get()!!.resources.getString(this.activityRef.get()!!.getResourceID("error_F004", "string"))
            var userMessage = "Please Check Refresh ZIP File in Server, zipHash = ${HybridData.refreshTableHash}"
            var errorReport = ErrorReport(url, "F004", errorMessage, "", "", "Extract Zip Fail", userMessage)
            sendMessage(8, TaskResult(false, errorReport))
        }
    }

    private fun sendMessage(whatType: Int, obj: Any?) {
        val msg = Message()
        msg.what = whatType
        msg.obj = obj
        // If no handler is registered the message is dropped and nothing else reports the result.
        HybridData.inAppUpdateHandler?.sendMessage(msg)
    }


}
