/*
 * Downloads the images that the in-app update screen shows, off the main thread, and then signals
 * the update handler. The task downloads an image only when the activity has the view that shows
 * it. Each download sends a conditional GET that reuses the ETag saved in shared preferences, and
 * writes the file only when the content changed. Every completion path sets that image's flag and
 * calls clearCacheAndNotify. When all three flags are set, it clears Glide's disk cache and sends
 * message 105. Other configurations skip the downloads and send a message at once.
 */
package syvitec.selvolio.update

import android.os.AsyncTask
import android.os.Message
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.result.Result
import syvitec.selvolio.activity.InAppUpdate
import syvitec.selvolio.hybridconfig.HybridConfig
import syvitec.selvolio.model.HybridData
import syvitec.selvolio.utility.Log
import java.io.File
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.apache.commons.io.FileUtils

/**
 * Holds the activity weakly, yet the view lookup requires it to still be alive; once it is gone the
 * Glide cache clear and the 105 are skipped.
 */
internal class InAppUpdateImageTask(private val weakActivity: WeakReference<InAppUpdate>): AsyncTask<String, Void, String>() {
    /**
     * Log tag taken from the runtime class name.
     */
    private val tag = javaClass.simpleName

    /**
     * One completion flag per image. Each download callback, or the branch for a missing view,
     * sets its flag and then calls clearCacheAndNotify, which goes on only when all three flags
     * are true.
     */
    private var portraitDone = false
    private var landscapeDone = false
    private var progressDone = false

    override fun doInBackground(vararg params: String?): String {
        return this.checkInAppUpdate(*params)
    }

    /**
     * Always returns an empty string. Results leave only as messages to
     * HybridData.inAppUpdateHandler, and nothing is sent while that handler is null.
     */
    protected fun checkInAppUpdate(vararg params: String?): String {
        // Images are fetched only when the type is native and the target is server. Native with
        // any other target sends 105 at once. Any other type sends 108 when resources are
        // remote-only, and 5 otherwise.
        if (HybridConfig.inAppUpdateType == "native") {
            if (HybridConfig.inAppUpdateTarget == "server") {
                val activityContext = this.weakActivity.get()
                // The activity is dereferenced with !!, so this path needs it to still be alive.
                // The view IDs are looked up by name through getResourceID.
                val backgroundView = activityContext!!.findViewById<ImageView>(activityContext.getResourceID("inappupdate_background", "id"))
                val progressView = activityContext.findViewById<ImageView>(activityContext.getResourceID("inappupdate_progress", "id"))
                // 업데이트 중 화면에 표시될 이미지를 다운로드한다
                if (backgroundView != null) {
                    // Both downloads start asynchronously and return at once. Their flags are set
                    // later, in the response callbacks.
                    this.downloadPortraitImage()
                    this.downloadLandscapeImage()
                } else {
                    // With no background view, neither orientation is fetched, so both flags are
                    // set here. The call below notifies only if progress is already done as well.
                    this.portraitDone = true
                    this.landscapeDone = true

                    this.clearCacheAndNotify()
                }

                if (progressView != null) {
                    this.downloadProgressImage()
                } else {
                    // The same applies to a missing progress view. When both views are missing,
                    // this call is the one that finds all three flags set and notifies.
                    this.progressDone = true

                    this.clearCacheAndNotify()
                }
            } else {
                val msg = Message()
                msg.what = 105
                HybridData.inAppUpdateHandler?.sendMessage(msg)
            }
        } else {
            val msg = Message()
            msg.what = if (HybridData.resourceLocationRemoteOnly) 108 else 5
            HybridData.inAppUpdateHandler?.sendMessage(msg)
        }

        return ""
    }

    private fun downloadPortraitImage() {
        // The local path is storagePath plus the config path with one leading slash removed, so
        // /img/bg.png becomes storagePath/img/bg.png. The same stripped path is appended to
        // serverUrl to form the URL.
        val backgroundImageFile = File(HybridData.storagePath + "/" + HybridConfig.inAppUpdateBackgroundPortraitImage.removePrefix("/"))
        // The stored ETag is sent only while the file exists, so a deleted file is fetched in full
        // instead of getting a 304. The preference key is the unstripped config path.
        var eTag: String? = ""
        if (backgroundImageFile.exists()) {
            eTag = this.weakActivity.get()?.getStringSharedPreference("hybridData", HybridConfig.inAppUpdateBackgroundPortraitImage, "")
        }

        // Creates any missing parent folders so that the later write has a directory to go into.
        backgroundImageFile.parentFile?.mkdirs()

        val imageUrl = HybridConfig.serverUrl + "/" + HybridConfig.inAppUpdateBackgroundPortraitImage.removePrefix("/")
        Log.d(this.tag, "InAppUpdate Background Portrait Img URL = $imageUrl")
        // If-None-Match carries the stored ETag or an empty string. The callback runs after this
        // method has already returned.
        imageUrl.httpGet().header("Connection" to "Keep-Alive", "If-None-Match" to eTag!!).timeout(30000).response{ _, response, result ->
            // 304 응답이면 기존 이미지를 그대로 사용한다.
            if (response.statusCode == 304) {
                Log.d(this.tag, "Native InAppUpdate background Portrait image is not modified!!")
                this.portraitDone = true

                this.clearCacheAndNotify()
            } else {
                when (result) {
                    is Result.Failure -> {
                        // A failed download counts as done, so the update goes on with the image
                        // already on disk, if any.
                        Log.d(this.tag, "Download InAppUpdate Background Portrait is Fail......")
                        this.portraitDone = true

                        this.clearCacheAndNotify()
                    }

                    is Result.Success -> {
                        Log.d(this.tag, "Download InAppUpdate Background Portrait is Success.")
                        // The file is written only when the ETag changed. If the stored ETag is
                        // "a1" and a 200 arrives with ETag "a1", the file and the preference stay
                        // as they are. A response with no ETag header always writes the body and
                        // stores nothing.
                        val newETag = response.headers["ETag"].firstOrNull()
                        if (newETag != null) {
                            if (eTag != newETag) {
                                saveImage(newETag, backgroundImageFile, response, HybridConfig.inAppUpdateBackgroundPortraitImage)
                            }
                        } else {
                            saveImage(newETag, backgroundImageFile, response, HybridConfig.inAppUpdateBackgroundPortraitImage)
                        }

                        // The flag is set whether or not the body was written.
                        this.portraitDone = true

                        this.clearCacheAndNotify()
                    }
                }
            }
        }
    }

    private fun downloadLandscapeImage() {
        // Same flow as the portrait download, with the landscape config path used for the file,
        // the URL and the preference key.
        val backgroundImageFile = File(HybridData.storagePath + "/" + HybridConfig.inAppUpdateBackgroundLandscapeImage.removePrefix("/"))
        var eTag: String? = ""
        if (backgroundImageFile.exists()) {
            eTag = this.weakActivity.get()?.getStringSharedPreference("hybridData", HybridConfig.inAppUpdateBackgroundLandscapeImage, "")
        }

        backgroundImageFile.parentFile?.mkdirs()

        val imageUrl = HybridConfig.serverUrl + "/" + HybridConfig.inAppUpdateBackgroundLandscapeImage.removePrefix("/")
        Log.d(this.tag, "InAppUpdate Background Landscape Img URL = $imageUrl")
        imageUrl.httpGet().header("Connection" to "Keep-Alive", "If-None-Match" to eTag!!).timeout(30000).response{ _, response, result ->
            // 304 응답이면 기존 이미지를 그대로 사용한다.
            if (response.statusCode == 304) {
                Log.d(this.tag, "Native InAppUpdate background Landscape image is not modified!!")
                this.landscapeDone = true

                this.clearCacheAndNotify()
            } else {
                when (result) {
                    is Result.Failure -> {
                        Log.d(this.tag, "Download InAppUpdate Background Landscape is Fail......")
                        this.landscapeDone = true

                        this.clearCacheAndNotify()
                    }

                    is Result.Success -> {
                        Log.d(this.tag, "Download InAppUpdate Background Landscape is Success.")
                        val newETag = response.headers["ETag"].firstOrNull()
                        if (newETag != null) {
                            if (eTag != newETag) {
                                saveImage(newETag, backgroundImageFile, response, HybridConfig.inAppUpdateBackgroundLandscapeImage)
                            }
                        } else {
                            saveImage(newETag, backgroundImageFile, response, HybridConfig.inAppUpdateBackgroundLandscapeImage)
                        }

                        this.landscapeDone = true

                        this.clearCacheAndNotify()
                    }
                }
            }
        }
    }

    private fun downloadProgressImage() {
        // Same flow again for the progress image, keyed by its own config path.
        val progressImageFile = File(HybridData.storagePath + "/" + HybridConfig.inAppUpdateProgressImage.removePrefix("/"))
        var eTag: String? = ""
        if (progressImageFile.exists()) {
            eTag = this.weakActivity.get()?.getStringSharedPreference("hybridData", HybridConfig.inAppUpdateProgressImage, "")
        }

        progressImageFile.parentFile?.mkdirs()

        val imageUrl = HybridConfig.serverUrl + "/" + HybridConfig.inAppUpdateProgressImage.removePrefix("/")
        Log.d(this.tag, "InAppUpdate Progress Img URL = $imageUrl")
        imageUrl.httpGet().header("Connection" to "Keep-Alive", "If-None-Match" to eTag!!).timeout(30000).response{ _, response, result ->
            // 304 응답이면 기존 이미지를 그대로 사용한다.
            if (response.statusCode == 304) {
                Log.d(this.tag, "Native InAppUpdate progress image is not modified!!")
                this.progressDone = true

                this.clearCacheAndNotify()
            } else {
                when (result) {
                    is Result.Failure -> {
                        Log.d(this.tag, "Download InAppUpdate Progress is Fail......")
                        this.progressDone = true

                        this.clearCacheAndNotify()
                    }

                    is Result.Success -> {
                        Log.d(this.tag, "Download InAppUpdate Progress is Success.")
                        val newETag = response.headers["ETag"].firstOrNull()
                        if (newETag != null) {
                            if (eTag != newETag) {
                                saveImage(newETag, progressImageFile, response, HybridConfig.inAppUpdateProgressImage)
                            }
                        } else {
                            saveImage(newETag, progressImageFile, response, HybridConfig.inAppUpdateProgressImage)
                        }

                        this.progressDone = true

                        this.clearCacheAndNotify()
                    }
                }
            }
        }
    }

    /**
     * Stores the ETag first, then overwrites the file with the response body. A null ETag leaves
     * any old preference value in place. If the activity is gone, the preference is not updated
     * but the file still is.
     */
    private fun saveImage(eTag: String?, file: File, response: Response, preferenceKey: String) {
        if (eTag != null) {
            this.weakActivity.get()?.setStringSharedPreference("hybridData", preferenceKey, eTag)
        }

        FileUtils.writeByteArrayToFile(file, response.data)
    }

    private fun clearCacheAndNotify() {
        // Every completion calls this method, so only the call that sees the last flag set goes
        // on.
        if ((this.portraitDone && this.landscapeDone) && this.progressDone) {
            CoroutineScope(Dispatchers.Default).launch {
                // An activity destroyed while the images downloaded has no update screen to go on.
                val activity = this@InAppUpdateImageTask.weakActivity.get() ?: return@launch
                // Clears Glide's disk cache off the main thread, so Glide does not serve cached
                // copies of images whose files were just replaced.
                withContext(CoroutineScope(Dispatchers.Default).coroutineContext) {
                    Glide.get(activity).clearDiskCache()
                }

                // Message 105 is sent only after the cache clear returns, and not at all when the
                // activity was already gone.
                val msg = Message()
                msg.what = 105
                HybridData.inAppUpdateHandler?.sendMessage(msg)
            }
        }
    }
}
