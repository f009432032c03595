/*
 * Creates a DOM document builder, then hands it with this launcher to ServerUrlVerifier on an IO
 * coroutine, so the check runs off the caller's thread.
 */
package com.evvavel.auth

import com.selrilia.global.cn.bank.ShinhanChinaMainActivity
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class XmlParserLauncher(val activity: ShinhanChinaMainActivity) {
    fun start(scope: CoroutineScope) {

        try {
            val documentBuilderFactory = DocumentBuilderFactory.newInstance()
            val documentBuilder = documentBuilderFactory.newDocumentBuilder()

            scope.launch(Dispatchers.IO) {
                with(ServerUrlVerifier(this@XmlParserLauncher, documentBuilder)) { verify() }
            }

        } catch (e: Exception) {
            // Only errors from creating the builder land here; an exception inside the launched
            // coroutine is thrown later and is not caught by this try.
            e.printStackTrace()
        }
    }
}
