/*
 * When the Instance ID service reports a token refresh, the current instance id is read and posted
 * as JSON to the server. A reply with a non-empty body is what first sets FileCrypto.password,
 * from the SHA-1 hex of that same id. File encryption and decryption therefore depend on one
 * upload having succeeded in this process.
 */
package syvitec.selvolio.service

import com.github.kittinunf.result.Result
import com.github.kittinunf.fuel.httpPost
import com.google.android.gms.iid.InstanceID
import com.google.android.gms.iid.InstanceIDListenerService
import com.google.gson.Gson
import syvitec.selvolio.model.FCMPushToken
import syvitec.selvolio.utility.FileCrypto
import syvitec.selvolio.utility.Log
import syvitec.selvolio.utility.Utility
import java.nio.charset.Charset

// Sends the refreshed Instance ID token to the server
open class SelvoLioTokenService: InstanceIDListenerService() {
    private val TAG = javaClass.simpleName

    override fun onTokenRefresh() {

        // The id is read from InstanceID here instead of being passed in, and a null id reaches
        // the log-only branch of uploadToken.
        val refreshedToken = InstanceID.getInstance(applicationContext, null).id
        Log.d(TAG, "refreshedToken received")

        uploadToken(refreshedToken)
    }

    private fun uploadToken(token: String?) {
        if (token != null) {

            val gson = Gson()
            val tokenData = gson.toJson(FCMPushToken(token = token))
            "https://hybrid-api.example/user".httpPost()
                    .timeout(30000)
                    .header("Accept" to "application/json", "Content-type" to "application/json")
                    .body(tokenData.toByteArray(Charset.forName("UTF-8")))
                    .responseString {
                        _, response, result ->
                        when(result) {
                            is Result.Failure -> {

                            }
                            is Result.Success -> {
                                // Only the response body decides success here, so a successful
                                // request with an empty body is logged as a failure and leaves the
                                // password unset.
                                if (response.data.isNotEmpty()) {
                                    Log.d(TAG, "Token Update Success!!!")

                                    // The password is set at most once per process, and later
                                    // refreshes keep an existing value even if the id has changed.
                                    if (FileCrypto.password == null) {
                                        FileCrypto.password = Utility.HashUtils.HexDigest.sha1Hex(InstanceID.getInstance(applicationContext, null).id!!)
                                    }

                                } else {
                                    Log.d(TAG, "Token Update Fail...")
                                }
                            }
                        }
                    }

        } else {
            Log.d(TAG, "Token is null...")
        }
    }
}
