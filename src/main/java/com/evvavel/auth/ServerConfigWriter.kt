/*
 * Sets the text of the first element whose tag matches a decoded name to the configured server
 * URL. It then writes the whole DOM document to a file under the app storage path.
 */
package com.evvavel.auth

import syvitec.selvolio.hybridconfig.HybridConfig
import syvitec.selvolio.model.HybridData
import java.io.File
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.w3c.dom.Document

class ServerConfigWriter(
    val document: Document
) {

    fun writeServerUrl() {
        val node = document.documentElement
            .getElementsByTagName(ErrorStrings.decryptString(""))
            .item(0)
        // If no element matches, or the element has no child node, this line throws a
        // NullPointerException.
        node.firstChild.nodeValue = HybridConfig.serverUrl

        val transformer = TransformerFactory.newInstance().newTransformer()
        val source = DOMSource(document)
        val result = StreamResult(File(HybridData.storagePath + ErrorStrings.decryptString(""), ErrorStrings.decryptString("")))
        transformer.transform(source, result)
    }
}
