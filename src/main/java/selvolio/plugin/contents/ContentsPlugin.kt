/*
 * Bridges three JavaScript actions to native Android work: downloading a file by GET or POST,
 * opening a file chooser, and opening an image chooser. execute parses the JSON argument string
 * with Gson into FileDownload, FilePicker or ImagePicker and dispatches on the action name.
 * Downloads show a numbered progress notification, may toast on completion and may hand the saved
 * file to another app through an ACTION_VIEW intent. Picker results arrive later through listeners
 * or onActivityResult and answer the CallbackContext kept in a field, with several results joined
 * by ARRAY_SEPERATOR into one string.
 */
package selvolio.plugin.contents

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.webkit.MimeTypeMap
import android.widget.Toast

import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider

import com.github.kittinunf.fuel.httpDownload
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.result.Result
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

import gun0912.tedimagepicker.builder.TedImagePicker

import syvitec.filepicker.MaterialFilePicker
import syvitec.selvolio.plugin.SelvoLioPlugin

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.regex.Pattern

import org.apache.commons.io.IOUtils
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaInterface
import org.apache.cordova.CordovaWebView
import org.json.JSONObject

class ContentsPlugin: SelvoLioPlugin() {
    /**
     * Replaced on every execute call. The pickers answer through this field, so a second call made
     * before a picker returns takes over the first picker's answer.
     */
    private var callbackContext: CallbackContext? = null

    //file download
    private var mChannelSequence: Int = 0
    /**
     * Looked up once in initialize. Every notify and cancel goes through a safe call, so while
     * this is null the downloads still run but show no notification.
     */
    internal var notificationManager: NotificationManager? = null

    override fun initialize(cordova: CordovaInterface?, webView: CordovaWebView?) {
        super.initialize(cordova, webView)
        if (notificationManager == null) {
            // The null check keeps a manager that was already set. The nullable cast leaves the
            // field null when no activity is available.
            notificationManager = cordova?.activity?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
        }
    }

    /**
     * Always returns true, even for unknown action names, so Cordova never reports an invalid
     * action. Results come only through callbackContext, and an unrecognised action gets no
     * callback at all.
     */
    override fun execute(action: String?, rawArgs: String?, callbackContext: CallbackContext?): Boolean {
        this.callbackContext = callbackContext

        when(action)
        {
            FILE_DOWNLOAD ->
            {
                val cordovaExecutor = cordova.threadPool

                val fileDownloadOption = Gson().fromJson(rawArgs, FileDownload::class.java)
                if (fileDownloadOption.url != null)
                {
                    // A null or absent requestType counts as GET. Any other value takes the POST
                    // path, which needs fileName because in that mode the name cannot come from
                    // response headers.
                    if ((fileDownloadOption.requestType ?: FILE_DOWNLOAD_GET) == FILE_DOWNLOAD_GET)
                        fileGetDownload(fileDownloadOption, callbackContext)
                    else if (fileDownloadOption.fileName != null)
                        filePostDownload(fileDownloadOption, callbackContext)
                    else
                        callbackContext?.error("File name should be defined in Post Download Mode.")
                }
                else
                {
                    callbackContext?.error("url is not defined.")
                }
            }

            //파일 선택창 실행
            FILE_PICK ->
            {
                var fileOptions = Gson().fromJson(rawArgs, FilePicker::class.java)
                startFilePicker(fileOptions)
            }

            //이미지 선택창 실행
            IMAGE_PICK ->
            {
                var imageOptions = Gson().fromJson(rawArgs, ImagePicker::class.java)

                startPhotoPicker(imageOptions)
            }
        }

        return true
    }

    /**
     * Streams a GET response straight to a file chosen in fileDestination and updates a progress
     * notification on the main thread. On completion it cancels the notification, may show a toast
     * and may open the file. destFile and resolveName are local vars that the destination callback
     * fills in and the response callback reads later, so the destination must be resolved before
     * the response is handled.
     */
    private fun fileGetDownload(fileDownload: FileDownload, callbackContext: CallbackContext?) {
        var destFile: File? = null
        var resolveName: String? = ""
        var percent = 0
        // Each download gets its own notification id, so the third download uses id 3 and parallel
        // downloads keep separate progress bars. The local copy fixes the id for the callbacks
        // that run later.
        mChannelSequence++
        val channelSequence = mChannelSequence

        var notiBuilder: NotificationCompat.Builder? = null
        //notification 시작
        if (fileDownload.progress) {
            notiBuilder = NotificationCompat.Builder(this.cordova.activity)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setAutoCancel(true)
                .setContentTitle(this.cordova.activity.resources.getString(getResourceID("action_download", "string")))
                .setContentText(fileDownload.fileName)
                .setSmallIcon(getResourceID("misc_download", "drawable"))
                .setProgress(100, 0, false)

            // Notification channels exist only from Android O. Creating a channel with the same id
            // on later downloads does not add a second channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                val channel = NotificationChannel(
                    NOTIFICATION_CHANNELID,
                    "File Download",
                    NotificationManager.IMPORTANCE_LOW
                )
                channel.enableVibration(false)
                channel.enableLights(false)

                notificationManager?.createNotificationChannel(channel)
                notiBuilder.setChannelId(NOTIFICATION_CHANNELID)
            }

            notificationManager?.notify(channelSequence, notiBuilder?.build())
        }
        //notification 종료

        try{
            fileDownload.url
                ?.httpDownload()
                ?.fileDestination { response, request ->
                    val file = if (fileDownload.fileName == null) {
                        // Without location, the file goes into the app-specific external Downloads
                        // directory. With location, it goes into a folder under the external
                        // storage root, so location "Docs" gives <root>/Docs/.
                        val path = if(fileDownload.location == null) this.cordova.activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).toString() + "/" else Environment.getExternalStorageDirectory().absolutePath + "/" + fileDownload.location + "/"

                        try{
                            // Takes the first Content-Disposition header value, finds the segment
                            // that starts with filename= and strips the quotes. Backslashes become
                            // slashes so that File.name keeps only the last path component:
                            // filename="a\b\report.pdf" gives report.pdf. An empty name, "." or
                            // ".." falls back to the last URL path segment. Only the plain
                            // filename= form matches, not filename*=.
                            resolveName = File((response.header("Content-Disposition") as ArrayList<String>).first().split(";").first { it.trim().startsWith("filename=") }.trim().removePrefix("filename=").trim('"').replace('\\', '/')).name
                                .takeUnless { it.isEmpty() || it == "." || it == ".." }
                                ?: request.url.path.split("/").last()
                        }catch (e:Exception){
                            // Covers a missing header, a failed cast, or a value with no filename=
                            // segment, where first throws. A URL path /files/report.pdf gives
                            // report.pdf.
                            resolveName = request.url.path.split("/").last()
                        }

                        File(path+resolveName)
                    } else {
                        resolveName = fileDownload.fileName
                        val destPath = if(fileDownload.location == null)
                            this.cordova.activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).toString() + "/" + fileDownload.fileName
                        else
                            Environment.getExternalStorageDirectory().absolutePath + "/" + fileDownload.location + "/" + fileDownload.fileName

                        File(destPath)
                    }
                    // Saved so the response callback can find the MIME type and build the view
                    // intent for the same file.
                    destFile = file
                    // Creates missing folders, such as a new location folder, before the download
                    // writes to the file.
                    if (!file.parentFile.exists())
                        file.parentFile.mkdirs()

                    file
                }
                ?.progress { readBytes, totalBytes ->
                    Handler(Looper.getMainLooper()).post {

                        if (fileDownload.progress) {
                            // Reading 512 of 2048 bytes gives 25. The notification is sent again
                            // only when this whole-number percent changes, which keeps the updates
                            // to about one hundred per download.
                            val currentProgress = (readBytes.toFloat() / totalBytes * 100).toInt()
                            if (currentProgress != percent) {
                                notiBuilder?.setProgress(100, currentProgress, false)
                                notificationManager?.notify(channelSequence, notiBuilder?.build())
                                percent = currentProgress
                            }
                        }
                    }
                }
                ?.timeout(30000)
                ?.response { request, response, result ->
                    when (result) {
                        is Result.Failure -> {
                            // The notification is cancelled here even when progress was off;
                            // cancelling an id that was never posted does nothing.
                            result.error.exception.printStackTrace()

                            notificationManager?.cancel(channelSequence)
                            callbackContext?.error(result.error.exception.message)
                        }
                        is Result.Success -> {
                            if (fileDownload.progress) {
                                notificationManager?.cancel(channelSequence)
                            }
                            if (fileDownload.notify) {
                                // The action_download_complete resource string is used as a
                                // format, with the resolved file name as its argument.
                                Toast.makeText(this.cordova.context, String.format(this.cordova.activity.resources.getString(getResourceID("action_download_complete", "string")), resolveName), Toast.LENGTH_SHORT).show()
                            }

                            if (fileDownload.open) {
                                val myMime = MimeTypeMap.getSingleton()
                                val intent = Intent(Intent.ACTION_VIEW)
                                // destFile is set by this point because fileDestination ran before
                                // the body was written. fileExt supplies the extension, and an
                                // unknown extension gives a null MIME type.
                                val mimeType = myMime.getMimeTypeFromExtension(fileExt(destFile!!.absolutePath))

                                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                                    intent.setDataAndType(FileProvider.getUriForFile(this.cordova.context!!, this.cordova.context?.applicationContext?.packageName + ".provider", destFile!!),
                                        mimeType)
                                    // Assigning flags replaces any existing flags, leaving only
                                    // the read grant.
                                    intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                                } else {
                                    intent.setDataAndType(Uri.fromFile(destFile), mimeType)
                                }

                                try {
                                    this.cordova.activity.startActivity(intent)
                                    // success is sent only after the viewer starts. If no app can
                                    // handle the type, the error names the file even though it was
                                    // already saved.
                                    callbackContext?.success()
                                } catch (e: ActivityNotFoundException) {
                                    callbackContext?.error("no applications to run "+resolveName+".")
                                }
                            } else {
                                callbackContext?.success()
                            }
                        }
                    }
                }
        }catch(e:Exception){
            // Catches exceptions thrown while the request is being set up. Errors during the
            // transfer arrive as Result.Failure instead.
            if (fileDownload.progress) {
                notificationManager?.cancel(channelSequence)
            }
            callbackContext?.error(e.message)
        }
    }

    /**
     * POSTs the data object as a JSON body and writes the response bytes to the file only after
     * success. The notification here has no progress bar and only marks that the download is
     * running. Without location, the target is the public Downloads directory, not the
     * app-specific one used in GET mode.
     */
    private fun filePostDownload(fileDownload: FileDownload, callbackContext: CallbackContext?) {
        val file =  if (fileDownload.location == null)
            File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString() + "/" + fileDownload.fileName)
        else File(Environment.getExternalStorageDirectory().absolutePath + "/" + fileDownload.location + "/" + fileDownload.fileName)

        mChannelSequence++
        val channelSequence = mChannelSequence

        if (fileDownload.progress) {
            val notiBuilder = NotificationCompat.Builder(this.cordova.activity)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setAutoCancel(true)
                .setContentTitle(this.cordova.activity.resources.getString(getResourceID("action_download", "string")))
                .setContentText(fileDownload.fileName)
                .setSmallIcon(getResourceID("misc_download", "drawable"))

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                val channel = NotificationChannel(
                    NOTIFICATION_CHANNELID,
                    "File Download",
                    NotificationManager.IMPORTANCE_LOW
                )
                channel.enableVibration(false)
                channel.enableLights(false)

                notificationManager?.createNotificationChannel(channel)
                notiBuilder.setChannelId(NOTIFICATION_CHANNELID)
            }

            notificationManager?.notify(channelSequence, notiBuilder.build())
        }

        val params = mutableListOf<Pair<String, Any>>()

        // Gson's JsonObject is turned back into text and parsed as an org.json JSONObject. With no
        // data, the body sent is {}.
        val jsonObject = JSONObject(fileDownload.data?.toString() ?: "{}")
        val keys = jsonObject.keys()

        while (keys.hasNext()) {
            val key = keys.next()
            val value = jsonObject.get(key)
            params.add(Pair(key, value))
        }

        fileDownload.url
            ?.httpPost()
            ?.body(jsonObject.toString())
            ?.timeout(30000)
            ?.response { request, response, result ->
                when (result) {
                    is Result.Failure -> {
                        result.error.exception.printStackTrace()

                        notificationManager?.cancel(channelSequence)
                        callbackContext?.error(result.error.exception.message)
                    }
                    is Result.Success -> {
                        // Folders are created only on success, so a failed POST leaves no new
                        // directories.
                        if (!file.parentFile.exists())
                            file.parentFile?.mkdirs()

                        // FileOutputStream truncates any existing file with the same name. The
                        // response body is already fully in memory as response.data.
                        val stream = FileOutputStream(file)
                        IOUtils.write(response.data, stream)

                        if (fileDownload.progress) {
                            notificationManager?.cancel(channelSequence)
                        }
                        if (fileDownload.notify) {
                            Toast.makeText(this.cordova.context, String.format(this.cordova.activity.resources.getString(getResourceID("action_download_complete", "string")), fileDownload.fileName), Toast.LENGTH_SHORT).show()
                        }

                        if (fileDownload.open) {
                            val myMime = MimeTypeMap.getSingleton()
                            val intent = Intent(Intent.ACTION_VIEW)
                            val mimeType = myMime.getMimeTypeFromExtension(fileExt(file.absolutePath))

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                intent.setDataAndType(FileProvider.getUriForFile(this.cordova.context!!, this.cordova.context?.applicationContext?.packageName + ".provider", file),
                                    mimeType)
                                intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                            } else {
                                intent.setDataAndType(Uri.fromFile(file), mimeType)
                            }

                            try {
                                this.cordova.activity.startActivity(intent)
                                callbackContext?.success()
                            } catch (e: ActivityNotFoundException) {
                                callbackContext?.error("no applications to run "+fileDownload.fileName+".")
                            }
                        } else {
                            callbackContext?.success()
                        }
                    }
                }
            }
    }

    /**
     * Returns the lowercase text after the last dot, cut at a query, a percent sign or a slash.
     * "/a/Report.PDF?v=1" loses its query, leaves "PDF" and gives "pdf". "clip.mp4%20x" gives
     * "mp4". A path with no dot gives null.
     */
    internal fun fileExt(urlstr: String): String? {
        var urlstr = urlstr
        if (urlstr.indexOf("?") > -1) {
            urlstr = urlstr.substring(0, urlstr.indexOf("?"))
        }
        if (urlstr.lastIndexOf(".") == -1) {
            return null
        } else {
            var ext = urlstr.substring(urlstr.lastIndexOf(".") + 1)
            if (ext.indexOf("%") > -1) {
                ext = ext.substring(0, ext.indexOf("%"))
            }
            if (ext.indexOf("/") > -1) {
                ext = ext.substring(0, ext.indexOf("/"))
            }
            return ext.lowercase()
        }
    }

    //파일 선택창 관련
    data class FilePicker(
        @SerializedName("multiselect") val multiselect : Boolean = false,
        @SerializedName("extension") val extension: String = "",
        @SerializedName("start") val start: String? = "",
        @SerializedName("maxcount") val maxcount : Int = -1
    )

    /**
     * Turns a comma list of extensions into a regex filter, sets a start folder under the external
     * storage root and an optional limit, then launches the chooser. Passing this to start sends
     * the result to onActivityResult under PARAM_FILE_PICK.
     */
    private fun startFilePicker(options: FilePicker) {
        var extStr = ""

        for(ext in options.extension.split(",")){
            // Adds a dot when one is missing and ends each entry with |, so "pdf,.txt" becomes
            // ".pdf|.txt|".
            extStr = if(!ext.startsWith(".")) extStr +"."+ext+"|" else extStr +ext+"|"
        }

        MaterialFilePicker()
            .withActivity(this.cordova.activity)
            .withRequestCode(PARAM_FILE_PICK)
            .withMultiChooseMode(options.multiselect)
            .apply {
                if (options.extension.isNotEmpty())
                {
                    // Continuing the example, the trimmed list gives ([\S])+(.pdf|.txt)$, which
                    // matches names made of non-space characters that end in one of the entries.
                    val pattern = Pattern.compile("([\\S])+(${extStr.removeSuffix("|")})$")
                    withFilter(pattern)
                }
            }
            .apply {
                if (options.start!!.isNotEmpty())
                {
                    val rootPath = Environment.getExternalStorageDirectory();
                    // start "Download" gives <root>/Download.
                    withPath("${rootPath.absolutePath}/${options.start}")
                }
            }
            .apply {
                // The default -1 leaves the picker's own limit in place.
                if (options.maxcount != -1)
                    withMaxCount(options.maxcount)
            }.start(this)
    }

    //이미지 선택창 관련
    data class ImagePicker(
        @SerializedName("multiselect") val multiselect : Boolean = false,
        @SerializedName("maxcount") val maxcount : Int = -1,
        @SerializedName("camera") val camera : Boolean = false,
        @SerializedName("cameraOptions") val cameraOption: String,
        @SerializedName("type") val type: Int?
    )

    /**
     * Set on each call and read later inside the picker callbacks.
     */
    private var isPhotoMultiple = false
    /**
     * 0 returns base64 image data; any other value returns URI strings.
     */
    private var type = 0

    private fun startPhotoPicker(options: ImagePicker){
        isPhotoMultiple = options.multiselect
        type = options.type ?: 0

        val builder = TedImagePicker.with(this.cordova.activity)
            .showCameraTile(false)
            .cancelListener {
                // Cancelling answers through the shared callbackContext, so the error goes to the
                // most recent execute call.
                callbackContext?.error("photo picker canceled.")
            }

        if (isPhotoMultiple){
            // Any value other than 0, including the default -1, is passed to max together with the
            // formatted action_maxcount message.
            if (options.maxcount != 0)
            {
                builder.max(options.maxcount, String.format(this.cordova.activity.resources.getString(getResourceID("action_maxcount","string")),options.maxcount))
            }

            builder.startMultiImage { uriList ->
                if (uriList.isEmpty()) {
                    callbackContext?.error("photo picker canceled.")
                } else {
                    // Results are joined with ARRAY_SEPERATOR and the last one is trimmed, so two
                    // URIs give "u1@,#u2".
                    var temp = ""
                    for(uri in uriList)
                    {
                        temp += if (type == 0) makeBase64FromFileUri(uri) else uri.toString()
                        temp += ARRAY_SEPERATOR
                    }

                    callbackContext?.success(temp.removeSuffix(ARRAY_SEPERATOR))
                }
            }
        }else{
            builder.start { uri ->
                if (type == 0) {
                    // Single selection wraps the value in a one-element array and uses
                    // contentToString, giving "[value]". This is a different shape from the
                    // separator-joined string of multi mode.
                    callbackContext?.success(arrayOf(makeBase64FromFileUri(uri)).contentToString())
                } else {
                    callbackContext?.success(arrayOf(uri.toString()).contentToString())
                }
            }
        }
    }

    /**
     * Decodes the whole image into a Bitmap, compresses it as JPEG at quality 50 and returns the
     * fixed prefix followed by the Base64 text without line breaks. If decoding gives null,
     * nothing is compressed and the prefix comes back with an empty payload.
     */
    private fun makeBase64FromFileUri(uri: Uri): String {
        val bitmap = BitmapFactory.decodeStream(cordova.activity.contentResolver.openInputStream(uri))
        val byteArrayOutputStream = ByteArrayOutputStream()

        bitmap?.compress(Bitmap.CompressFormat.JPEG, 50, byteArrayOutputStream)

        return "data:image/png;base64, "+ Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.NO_WRAP)
    }
    //이미지 선택창 종료

    //선택창 결과 처리
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only the file chooser reports here; the image chooser answers through its own callbacks.
        when(requestCode){
            PARAM_FILE_PICK -> {
                if (resultCode == Activity.RESULT_OK) {
                    var temp = ""
                    // If the result_file_path extra is missing, temp stays empty and success is
                    // sent with an empty string.
                    data?.getStringArrayExtra("result_file_path")?.let {
                        for (path in it)
                        {
                            // Uri.fromFile(...).path turns each chosen path into an absolute path,
                            // and the paths are joined with ARRAY_SEPERATOR.
                            temp += Uri.fromFile(File(path)).path + ARRAY_SEPERATOR
                        }
                    }

                    callbackContext?.success(temp.removeSuffix(ARRAY_SEPERATOR))
                } else {
                    callbackContext?.error("file picker canceled.")
                }
            }
        }
    }

    /**
     * Filled by Gson from the fileDownload arguments. url is required, and fileName is also
     * required when requestType is not get.
     */
    data class FileDownload(
        @SerializedName("url") val url : String?,
        @SerializedName("location") val location: String?,
        @SerializedName("progress") val progress: Boolean = false,
        @SerializedName("open") val open: Boolean = false,
        @SerializedName("notify") val notify: Boolean = false,
        @SerializedName("requestType") val requestType: String? = FILE_DOWNLOAD_GET,
        @SerializedName("data") val data: JsonObject?,
        @SerializedName("dataType") val dataType: String?,
        @SerializedName("fileName") val fileName: String?
    )

    /**
     * The action strings must match the names JavaScript passes to execute. PARAM_FILE_PICK is the
     * request code that onActivityResult matches.
     */
    companion object{
        private const val FILE_PICK = "filePick"
        private const val PARAM_FILE_PICK = 40001
        private const val IMAGE_PICK = "imagePick"
        private const val PARAM_PHOTO_PICK = 40002
        private const val FILE_DOWNLOAD = "fileDownload"
        private const val FILE_DOWNLOAD_GET = "get"
        private const val FILE_DOWNLOAD_POST = "post"
        private const val NOTIFICATION_CHANNELID = "fileDownloadChannel"
        /**
         * Placed between several picked paths, URIs or Base64 strings, so the caller must split
         * the single result string on it.
         */
        private const val ARRAY_SEPERATOR = "@,#"
    }
}
