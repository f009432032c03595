/*
 * Holds the details of one failed request and turns them into a JSON string for reporting. Only
 * errorLog is public and mutable, so it can be filled in after construction.
 */
package syvitec.selvolio.error

import org.json.JSONException
import org.json.JSONObject

class ErrorReport (
    private val requestUrl: String?,
    private val errorCode: String?,
    private val errorMessage: String?,
    private var errorSymptom: String?,
    var errorLog: String?,
    private val errorReason: String?,
    private val errorSolution: String?
) {
    @Throws(JSONException::class)
    fun toJson(): String {
        val jsonObj = JSONObject()

        // The requesturl key is lowercase, unlike the other keys. org.json's put drops a key whose
        // value is null, so null fields are left out of the output.
        jsonObj.put("requesturl"     , this.requestUrl)
        jsonObj.put("errorCode"      , this.errorCode)
        jsonObj.put("errorMessage"   , this.errorMessage)
        jsonObj.put("errorSymptom"   , this.errorSymptom)
        jsonObj.put("errorLog"       , this.errorLog)
        jsonObj.put("errorReason"    , this.errorReason)
        jsonObj.put("errorSolution"  , this.errorSolution)

        return jsonObj.toString()
    }
}
