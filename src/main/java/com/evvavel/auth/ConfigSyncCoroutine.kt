package com.evvavel.auth

import android.content.Context
import com.selrilia.global.cn.bank.ShinhanChinaMainActivity
import com.selrilia.global.cn.bank.util.RootCheckerRoutine
import kotlinx.coroutines.CoroutineScope
import org.apache.commons.io.IOUtils
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream

/**
 * Writes the given JSON config to the local file, or loads it from that file or from the assets,
 * and hands it to ServiceLocator.
 * @param plugin SubmitRequestCoroutine object holding the activity and the optional JSON config
 */
internal fun CoroutineScope.syncConfig(plugin: SubmitRequestCoroutine) {
    val configFile = File(
        StringBuilder()
            .insert(0, plugin.activity.filesDir.absolutePath)
            .append(AlertDialogHelper.xorDecode(""))
            .toString()
    )
    configFile.parentFile.mkdirs()

    if (plugin.json != null) {
        // Write new JSON to file and update global config
        val dataJson = plugin.json
        IOUtils.write(dataJson.toString(), FileOutputStream(configFile))
        ServiceLocator.instance.setJsonConfigChecked(dataJson)
    } else if (configFile.exists()) {
        // Use existing cached file
        val existingJson = JSONObject(configFile.readText())
        ServiceLocator.instance.setJsonConfigChecked(existingJson)
    } else {
        // Load fallback config from assets
        val localJson = JSONObject(
            IOUtils.toString((plugin.activity.assets.open(RootCheckerRoutine.decryptString(""))))
        )
        ServiceLocator.instance.setJsonConfigChecked(localJson)
        plugin.activity.getSharedPreferences(AlertDialogHelper.xorDecode(""), Context.MODE_PRIVATE).edit()
            .putString(
                RootCheckerRoutine.decryptString(""), ""
            )
            .apply()
    }

    plugin.activity.configLoaded = true
    plugin.activity.permissionGranted = true
    ShinhanChinaMainActivity.invokeRunWhenReady(plugin.activity)
}
