package com.evvavel.auth

import com.selrilia.global.cn.bank.ShinhanChinaMainActivity
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class XmlParserLauncher(private val activity: ShinhanChinaMainActivity) {
    fun start(scope: CoroutineScope) {

        try {
            val documentBuilderFactory = DocumentBuilderFactory.newInstance()
            val documentBuilder = documentBuilderFactory.newDocumentBuilder()

            scope.launch(Dispatchers.IO) {
                ServerUrlVerifier(activity, documentBuilder)()
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
