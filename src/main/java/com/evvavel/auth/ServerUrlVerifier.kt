package com.evvavel.auth

import syvitec.selvolio.hybridconfig.HybridConfig
import syvitec.selvolio.model.HybridData
import syvitec.selvolio.utility.Log
import java.io.File
import javax.xml.parsers.DocumentBuilder
import kotlinx.coroutines.CoroutineScope
import org.apache.cordova.CordovaActivity
import org.w3c.dom.Document
import org.w3c.dom.Node

// Compares the server URL read from the stored XML file with the configured one
// and hands the document to the activity when they differ.
class ServerUrlVerifier(
    val activityRef: XmlParserLauncher,
    val documentBuilder: DocumentBuilder
) {


    suspend fun CoroutineScope.verify() {
        val doc: Document = documentBuilder.parse(
            File(
                HybridData.storagePath + TextDecoder.decode(""), TextDecoder.decode("")
            )
        )
        val hybridDataUrl: Node =
            doc.getDocumentElement().getElementsByTagName(TextDecoder.decode("")).item(0)
        val urlString = hybridDataUrl.getFirstChild().getNodeValue()
        Log.d(CordovaActivity.TAG, TextDecoder.decode("") + urlString + TextDecoder.decode("") + HybridConfig.serverUrl)
        if (urlString.trim() != HybridConfig.serverUrl.trim()) {
            activityRef.activity.saveDocumentSuspend(doc)
        }
    }
}
