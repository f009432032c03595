/*
 * Drives a Cordova web view's progress bar and answers its file-upload requests. When the page
 * asks to capture, the callback is stored in HybridData. Camera permission is then checked or
 * requested, and the camera is launched with an output URI that is also stored in HybridData.
 * Otherwise TedImagePicker opens and its picks go straight to the callback. The context must be an
 * AppCompatActivity for both paths, and an InAppUpdate when the permission rationale dialog is
 * shown.
 */
package syvitec.selvolio.webview

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.ProgressBar

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import gun0912.tedimagepicker.builder.TedImagePicker
import gun0912.tedimagepicker.builder.listener.OnCancelListener

import syvitec.selvolio.activity.InAppUpdate
import syvitec.selvolio.model.HybridData

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.apache.cordova.engine.SystemWebChromeClient
import org.apache.cordova.engine.SystemWebViewEngine

open class HybridChromeClient : SystemWebChromeClient {
    val TAG: String = javaClass.simpleName
    private var progressBar: ProgressBar? = null

    constructor(engine: SystemWebViewEngine) : super(engine)
    /**
     * This constructor needs a non-null bar. The base constructor leaves progressBar null, so
     * progress updates are ignored.
     */
    constructor(engine: SystemWebViewEngine, progressbar: ProgressBar?) : this(engine) {
        progressBar = progressbar!!
    }

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        // The bar shows for any value below 100 (for example 40 shows 40) and hides at 100.
        if (newProgress != 100) {
            progressBar?.visibility = View.VISIBLE
            progressBar?.progress = newProgress
        } else {
            progressBar?.visibility = View.GONE
        }
    }

    /**
     * 파일 업로드를 위한 웹뷰 질의시 수행된다.
     */
    override fun onShowFileChooser(webView: WebView?, filePathsCallback: ValueCallback<Array<Uri>>?, fileChooserParams: FileChooserParams?): Boolean {
        // If fileChooserParams is null, this is null and the method throws instead of choosing a
        // path.
        val isCaptureEnabled = fileChooserParams?.isCaptureEnabled
        if (isCaptureEnabled != null) {
            if (isCaptureEnabled) {
                // The callback is kept in HybridData rather than answered here, because this path
                // ends in a permission request or another activity and returns before any result
                // exists.
                HybridData.webViewFilePathsCallback = filePathsCallback
                requestCameraPermission(webView?.context, filePathsCallback)
            } else {
                launchFilePicker(webView?.context!!, fileChooserParams, filePathsCallback)
            }
        } else {
            throw NullPointerException()
        }
        // Returning true tells the WebView that this client owns the request, so every path must
        // eventually call the callback, even with null.
        return true
    }

    /**
     * A null context throws. Without the permission, the rationale dialog or a direct request
     * follows. With it, the camera starts at once.
     */
    private fun requestCameraPermission(context: Context?, callback: ValueCallback<Array<Uri>>?) {
        if (context != null) {
            if(ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                // The rationale dialog appears only after an earlier denial. Its OK button repeats
                // the same request, and Cancel answers the page with null and clears the stored
                // callback.
                if (ActivityCompat.shouldShowRequestPermissionRationale(context as AppCompatActivity, Manifest.permission.CAMERA)) {
                    val dialog = AlertDialog.Builder(context)
                        .setTitle("")
                        .setMessage((context as InAppUpdate).getResourceID("webview_camera_permission", "string"))
                        .setPositiveButton(android.R.string.ok) { _, _ ->
                            // 카메라 권한 요청 코드
                            ActivityCompat.requestPermissions(context, arrayOf(Manifest.permission.CAMERA), 55655)
                        }
                        .setNegativeButton(android.R.string.cancel) { _, _ ->
                            callback?.onReceiveValue(null)
                            HybridData.webViewFilePathsCallback = null
                        }
                        .setCancelable(false)
                        .show()
                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE) // for initialize focus
                        .clearFocus()
                } else {
                    // The outcome of this request arrives through the activity's permission result
                    // callback, not in this class.
                    ActivityCompat.requestPermissions(context, arrayOf(Manifest.permission.CAMERA), 55655)
                }
            } else {
                launchCamera(context)
            }
        } else {
            throw NullPointerException()
        }
    }

    private fun launchCamera(context: Context?) {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // The name has one-second resolution, so two captures within the same second produce the
        // same file name.
        val fileName = SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(Date(System.currentTimeMillis()))
        val uri = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.N -> {
                FileProvider.getUriForFile(
                    context!!,
                    "${context.applicationContext?.packageName}.provider",
                    File(context.filesDir, "$fileName.jpg")
                )
            }
            else -> Uri.fromFile(File(context?.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "$fileName.jpg"))
        }
        // With EXTRA_OUTPUT the camera writes the photo to this URI. Storing the URI is the only
        // record of where the image went.
        HybridData.webViewCameraUri = uri
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
        // 카메라 촬영 결과 요청 코드
        (context as AppCompatActivity).startActivityForResult(intent, 2001)
    }

    /**
     * Cancelling answers the page with null, which releases its pending request.
     */
    private fun launchFilePicker(context: Context?, params: FileChooserParams?, callback: ValueCallback<Array<Uri>>?) {
        val builder = TedImagePicker.with(context as AppCompatActivity)
            .showCameraTile(false)
            .cancelListener(object : OnCancelListener {
                override fun onCancel() {
                    callback?.onReceiveValue(null)
                }
            })

        // In multiple mode the picked list becomes an array. Otherwise the single pick is wrapped
        // in a one-element array.
        if (params?.mode == FileChooserParams.MODE_OPEN_MULTIPLE) {
            builder.startMultiImage { urilist ->
                callback?.onReceiveValue(urilist.toTypedArray())
            }
        } else {
            builder.start { uri ->
                callback?.onReceiveValue(arrayOf(uri))
            }
        }
    }
}
