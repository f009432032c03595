/*
 * Turns a Fuel HTTP result into a (success, message) call on the given callback. A transport
 * failure reports the localized network error. A successful body is read as UTF-8 text, logged,
 * and checked first as JSON, where a nested object's code decides the outcome. If that JSON
 * reading fails, the text is parsed as XML and two XPath lookups supply the code and the error
 * message. The host supplies the activity for strings, the log tag and the attribute reader.
 */
package com.evvavel.auth

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result
import com.selrilia.global.cn.bank.util.RootCheckerRoutine
import syvitec.selvolio.utility.Log
import org.json.JSONException
import org.json.JSONObject
import org.w3c.dom.Node
import org.xml.sax.InputSource
import org.xml.sax.SAXException
import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.ParserConfigurationException
import javax.xml.xpath.XPathConstants
import javax.xml.xpath.XPathFactory

/**
 * As a Function3 over request, response and result, an instance can be given directly as a Fuel
 * response handler.
 */
class ServerResponseHandler(
    val host: ServerRequestHandler,
    val callback: (Boolean, String?) -> Unit
) : Function3<Request, Response, Result<ByteArray, FuelError>, Unit> {

    override fun invoke(
        request: Request,
        response: Response,
        result: Result<ByteArray, FuelError>
    ) {
        onResponse(request, response, result)
    }

    fun onResponse(
        request: Request,
        response: Response,
        result: Result<ByteArray, FuelError>
    ) {
        when (result) {
            is Result.Failure -> {
                val errorMessage: String =
                    host.activity.getString(com.selrilia.global.cn.bank.R.string.network_error)
                callback(false, errorMessage)
            }

            is Result.Success -> {
                // The text comes from response.data, not from the bytes carried inside result.
                val rawResponse = String(response.data, Charsets.UTF_8)
                Log.d(host.simpleName, "${AlertDialogHelper.xorDecode("")}$rawResponse")
                try {
                    val json = JSONObject(rawResponse)
                    val responseDataObj =
                        json.getJSONObject(RootCheckerRoutine.decryptString(""))
                    val resCode = responseDataObj.getString(AlertDialogHelper.xorDecode(""))
                    // A matching code means success with no message; any other code gives false
                    // with one fixed message.
                    if (resCode == RootCheckerRoutine.decryptString("")) {
                        callback(true, null)
                    } else {
                        callback(false, AlertDialogHelper.xorDecode(""))
                    }
                } catch (jsonException: JSONException) {
                    // XML fallback 수행
                    val cleanXml = rawResponse.trim()
                    // Any JSONException lands here, whether from non-JSON text or from a missing
                    // key or field, so a JSON reply of the wrong shape is also tried as XML.
                    val reader = StringReader(cleanXml)
                    val inputSource = InputSource(reader)
                    val factory = DocumentBuilderFactory.newInstance()
                    // keep the parser from resolving external entities where it supports it
                    try {
                        // Each setFeature throws ParserConfigurationException when the parser does
                        // not support the feature; that is ignored so parsing still goes ahead.
                        factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
                        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
                    } catch (e: ParserConfigurationException) {
                    }
                    factory.isExpandEntityReferences = false
                    val builder = factory.newDocumentBuilder()
                    // Text that is not well-formed XML ends with the network error message and no
                    // XPath lookups.
                    val document = try {
                        builder.parse(inputSource)
                    } catch (e: SAXException) {
                        callback(false, host.activity.getString(com.selrilia.global.cn.bank.R.string.network_error))
                        return
                    }
                    val xPath = XPathFactory.newInstance().newXPath()

                    // The NODE result is cast to a nullable Node because an expression that
                    // matches nothing yields null.
                    val resCodeElement = xPath.evaluate(
                        RootCheckerRoutine.decryptString(""),
                        document,
                        XPathConstants.NODE
                    ) as Node?
                    val errMsgElement = xPath.evaluate(
                        AlertDialogHelper.xorDecode(""),
                        document,
                        XPathConstants.NODE
                    ) as Node?

                    if (resCodeElement == null && errMsgElement == null) return

                    // If both lookups found nothing the method has already returned without
                    // calling the callback; if only one is null, host.getAttributeValue receives
                    // that null.
                    val resCode = host.getAttributeValue(resCodeElement)
                    val errMsg = host.getAttributeValue(errMsgElement)

                    // In this XML path a matching code yields false with the extracted message,
                    // and every other code yields true with no message.
                    if (resCode == RootCheckerRoutine.decryptString("")) {
                        callback(false, errMsg)
                    } else {
                        callback(true, null)
                    }
                }
            }
        }
    }
}
