/*
 * Reloads HybridData.directDownloadData from the database on a background thread and sends what 14
 * with a success flag to the update handler.
 */
package syvitec.selvolio.update

import android.os.AsyncTask
import android.os.Message
import syvitec.selvolio.activity.InAppUpdate
import syvitec.selvolio.model.HybridData
import syvitec.selvolio.model.TaskResult
import java.lang.ref.WeakReference

class DirectDownloadLoadTask(

    private val activityRef: WeakReference<InAppUpdate>

) : AsyncTask<String, Any, String>()  {
    override fun doInBackground(vararg params: String?): String {
        try {
            // The list is replaced before it is filled, so a failure leaves it empty; a null
            // dbHelper fails the !!, is caught, and reports false.
            HybridData.directDownloadData = ArrayList()
            HybridData.directDownloadData!!.addAll(HybridData.dbHelper?.directDownloadgetAll()!!)
            sendHandlerMessage(14, TaskResult(true, null))
        } catch (e: Exception) {
            e.printStackTrace()
            sendHandlerMessage(14, TaskResult(false, null))
        }

        return ""
    }

    private fun sendHandlerMessage(index: Int, task: Any) {
        val msg = Message()
        msg.what = index
        msg.obj = task

        HybridData.inAppUpdateHandler?.sendMessage(msg)
    }
}
