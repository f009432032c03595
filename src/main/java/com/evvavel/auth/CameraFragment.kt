/*
 * Shows a Camera2 preview on a texture view and either takes one still JPEG through an ImageReader
 * or records an MP4 through a MediaRecorder, reporting the outcome through pluginCallback.
 * onResume starts a background handler thread and opens the camera once the texture is ready.
 * setUpCameraOutputs chooses the camera, sizes and outputs first, because openCamera and
 * configureTransform read what it sets. onPause closes every camera object under
 * cameraOpenCloseLock and then stops the thread. The listener and callback objects built with this
 * fragment reach its private state through the companion's static forms and the top-level internal
 * functions.
 */
package com.evvavel.auth

import android.annotation.SuppressLint
import android.content.pm.ActivityInfo
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.ImageReader
import android.media.MediaRecorder
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.text.format.DateFormat
import android.util.Base64
import android.util.Base64OutputStream
import android.util.Log
import android.util.Size
import android.util.SparseIntArray
import android.view.LayoutInflater
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.Chronometer
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner

import com.selrilia.global.cn.bank.R
import com.selrilia.global.cn.bank.ShinhanChinaMainActivity
import com.selrilia.global.cn.bank.util.RootCheckerRoutine
import com.selrilia.global.cn.bank.view.AutoFitTextureView
import com.selrilia.global.cn.bank.view.EkycCameraView

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

/**
 * isFront picks the lens side, isVideo picks record mode over photo mode, isHorizontal forces
 * landscape, message is the photo-mode prompt, and recordTime is a length in seconds
 * (setUpMediaRecorder multiplies it by 1000); closeFragment reports a cancel as
 * pluginCallback(false, null, 0).
 */
class CameraFragment(
    private val isFront: Boolean,
    private val isVideo: Boolean,
    private val isHorizontal: Boolean,
    val pluginCallback: (Boolean, String?, Int?) -> Unit?,
    private val message: String,
    val recordTime: Int
) : Fragment(), LifecycleOwner {

    val logTag: String = this.javaClass.simpleName

    // region camera vars
    private lateinit var previewSize: Size
    /**
     * Repeated by unlockFocus, so it must be assigned before that runs; reading an unassigned
     * lateinit throws UninitializedPropertyAccessException.
     */
    lateinit var previewRequest: CaptureRequest
    /**
     * Holds one of the STATE_* constants: lockFocus sets WAITING_LOCK, runPrecaptureSequence sets
     * WAITING_PRECAPTURE and unlockFocus returns it to PREVIEW; other classes read and write it
     * through getCaptureState and setCaptureState.
     */
    private var captureState = STATE_PREVIEW
    /**
     * Degrees read from SENSOR_ORIENTATION during setup; isSwappedDimensions, setUpMediaRecorder
     * and takePicture all depend on it.
     */
    private var sensorOrientation = 0
    /**
     * Only when true does setAutoFlash put auto-flash exposure into a request.
     */
    private var sensorFlashAvailable = false
    /**
     * Decides what the record button does; finishRecording clears it first so chronometer ticks
     * stop updating.
     */
    var isRecordingVideo = false

    /**
     * Both are null while no camera is open; closeCamera closes them and nulls them in this order.
     */
    var captureSession: CameraCaptureSession? = null
    var cameraDevice: CameraDevice? = null
    private lateinit var cameraId: String
    /**
     * One permit: openCamera takes it with a 2500 ms limit and does not give it back itself, so it
     * must be released through getCameraOpenCloseLock once the open attempt is handled, or
     * closeCamera's untimed acquire blocks.
     */
    private val cameraOpenCloseLock = Semaphore(1)
    private var backgroundThread: HandlerThread? = null
    /**
     * Exists only between onResume and onPause; camera, reader and capture callbacks posted here
     * run off the UI thread.
     */
    var backgroundHandler: Handler? = null

    @Suppress("DEPRECATION")
    var mediaRecorder: MediaRecorder? = null

    /**
     * Rebuilt whenever a session is made; lockFocus, runPrecaptureSequence and unlockFocus change
     * its trigger keys in place, so a trigger stays set until another call replaces it.
     */
    lateinit var previewBuilder: CaptureRequest.Builder

    /**
     * Recorder output path, fixed once per fragment in onActivityCreated.
     */
    lateinit var videoFile: File
    /**
     * Photo mode only; it holds at most one image at a time and delivers it to
     * imageAvailableListener on the background thread.
     */
    private var backgroundImageReader: ImageReader? = null

    /**
     * Built once per fragment and given this fragment so they can drive it back through the helper
     * functions.
     */
    private val imageAvailableListener: ImageReader.OnImageAvailableListener = ImageAvailableListener(this)
    private val surfaceTextureListener: TextureView.SurfaceTextureListener = PreviewSurfaceListener(this)
    private val stateCallback: CameraDevice.StateCallback = CameraDeviceCallback(this)
    val captureCallback: CameraCaptureSession.CaptureCallback = CameraAutoCaptureCallback(this)
    // set by the capture button: the next image the reader gets is the picture to hand back
    private var flashEnabled = false
    val isFlashEnabled: Boolean get() = flashEnabled
    fun setFlashEnabled(enabled: Boolean) { flashEnabled = enabled }
    // endregion

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Forced before inflating so the layout is created in landscape; onResume forces it again,
        // and closeFragment sets portrait.
        if (isHorizontal)
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        return inflater.inflate(R.layout.sol_cn_ekyc, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val now = System.currentTimeMillis()
        // The date pattern and the path pieces come from RootCheckerRoutine.decryptString; the
        // path is filesDir, a subfolder, then the timestamp plus a suffix.
        val timestamp = DateFormat.format(RootCheckerRoutine.decryptString(""), now)
        val folder = if (isVideo) {
            StringBuilder()
                .append(activity?.filesDir?.absolutePath)
                .append(File.separator)
                .append(RootCheckerRoutine.decryptString(""))
                .append(File.separator)
                .append(timestamp)
                .append(RootCheckerRoutine.decryptString(""))
                .toString()
        } else {
            StringBuilder()
                .append(activity?.filesDir?.absolutePath)
                .append(File.separator)
                .append(RootCheckerRoutine.decryptString(""))
                .append(File.separator)
                .append(timestamp)
                .append(RootCheckerRoutine.decryptString(""))
                .toString()
        }
        videoFile = File(folder)
        // Creates the subfolder under filesDir so the recorder can write the file there.
        videoFile.parentFile?.mkdirs()
    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Video mode shows the face frame and record controls and hides the photo frame; the
        // message stays hidden until the recording session is configured.
        if (isVideo) {
            requireView().findViewById<ConstraintLayout>(R.id.ekyc_face_container).visibility = View.VISIBLE
            requireView().findViewById<EkycCameraView>(R.id.ekyc_photo_container).visibility = View.GONE
            requireView().findViewById<ConstraintLayout>(R.id.ekyc_photo_button_container).visibility = View.GONE

            // One button toggles between starting and finishing a recording, keyed on
            // isRecordingVideo.
            requireView().findViewById<ImageButton>(R.id.ekyc_video_capture).setOnClickListener {
                if (isRecordingVideo) {
                    finishRecording(false)
                } else {
                    startRecordingVideo()
                }
            }
            requireView().findViewById<TextView>(R.id.ekyc_message).visibility = View.INVISIBLE

            requireView().findViewById<ImageButton>(R.id.ekyc_video_cancel).setOnClickListener {
                closeFragment()
            }
        } else {
            // Photo mode moves the preview inside the photo frame by the px20 top and px200 start
            // margins.
            val layoutParams = (requireView().findViewById<AutoFitTextureView>(R.id.cameraView).layoutParams as ConstraintLayout.LayoutParams)
            layoutParams.topMargin = requireContext().resources.getDimension(R.dimen.px20).toInt()
            layoutParams.marginStart = requireContext().resources.getDimension(R.dimen.px200).toInt()
            requireView().findViewById<AutoFitTextureView>(R.id.cameraView).layoutParams = layoutParams
            requireView().findViewById<EkycCameraView>(R.id.ekyc_photo_container).visibility = View.VISIBLE
            requireView().findViewById<ConstraintLayout>(R.id.ekyc_photo_button_container).visibility = View.VISIBLE
            requireView().findViewById<ConstraintLayout>(R.id.ekyc_face_container).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.ekyc_message).text = message
            requireView().findViewById<ImageButton>(R.id.ekyc_capture).setOnClickListener(CaptureClickListener(this))
            requireView().findViewById<ImageButton>(R.id.ekyc_cancel).setOnClickListener(CameraButtonListener(this))
        }
    }

    override fun onResume() {
        super.onResume()
        if (isHorizontal)
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        // The thread must exist before openCamera, because the camera and image reader are given
        // backgroundHandler.
        startBackgroundThread()
        val textureView = requireView().findViewById<AutoFitTextureView>(R.id.cameraView)
        // If the texture is not ready yet, opening waits for surfaceTextureListener;
        // invokeOpenCamera and invokeConfigureTransform are the public entry points a listener can
        // call.
        if (textureView.isAvailable) {
            openCamera(textureView.width, textureView.height)
        } else {
            textureView.surfaceTextureListener = surfaceTextureListener
        }
    }

    fun invokeOpenCamera(width: Int, height: Int) = openCamera(width, height)
    fun invokeConfigureTransform(width: Int, height: Int) = configureTransform(width, height)

    override fun onPause() {
        // Camera objects are closed while their handler thread still runs, and the thread is
        // stopped only afterwards.
        closeCamera()
        stopBackgroundThread()
        super.onPause()
    }

    //region handler thread

    private fun startBackgroundThread() {
        // A new thread and handler are made on each resume, replacing the references left from the
        // last pause.
        backgroundThread = HandlerThread(RootCheckerRoutine.decryptString("")).also { it.start() }
        backgroundHandler = Handler(backgroundThread!!.looper)
    }

    fun stopBackgroundThread() {
        // quitSafely lets messages already due finish, and join waits for the thread to end; if
        // join is interrupted, the error is logged and both fields stay set.
        backgroundThread?.quitSafely()
        try {
            backgroundThread?.join()
            backgroundThread = null
            backgroundHandler = null
        } catch (e: InterruptedException) {
            Log.e(logTag, e.toString())
        }
    }

    //endregion

//region preview
//region preview setup

    @Suppress("DEPRECATION")
    private fun setUpCameraOutputs(width: Int, height: Int) {
        // Walks the camera ids in device order, skips lenses facing the wrong way, and returns
        // after setting up the first one that has a stream map. A CameraAccessException is logged;
        // a NullPointerException from the !! reads ends setup quietly, with no camera chosen.
        val manager = activity?.getSystemService(RootCheckerRoutine.decryptString("")) as CameraManager
        try {
            for (id in manager.cameraIdList) {
                val characteristics = manager.getCameraCharacteristics(id)
                val facing = characteristics.get(CameraCharacteristics.LENS_FACING)
                // For example, with isFront true a LENS_FACING_BACK camera is skipped, while a
                // camera whose facing is null or external is kept.
                if (facing != null && (if (isFront) facing == CameraCharacteristics.LENS_FACING_BACK else facing == CameraCharacteristics.LENS_FACING_FRONT)) {
                    continue
                }
                val map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP) ?: continue
                if (isVideo) {
                    val videoCharacteristics = manager.getCameraCharacteristics(id)
                    val videoMap = videoCharacteristics
                        .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                        ?: throw RuntimeException(RootCheckerRoutine.decryptString(""))
                    mediaRecorder = MediaRecorder()
                    sensorOrientation = videoCharacteristics
                        .get(CameraCharacteristics.SENSOR_ORIENTATION)!!
                    // The recorder, its preview size and the sensor orientation all come from the
                    // same camera, so the video size matches the preview.
                    previewSize = chooseVideoSizeByHeight(videoMap.getOutputSizes(SurfaceTexture::class.java))
                    requireView().findViewById<AutoFitTextureView>(R.id.cameraView)
                        .setAspectRatio(previewSize.height, previewSize.width)
                    cameraId = id
                } else {
                    // Despite the name, this takes the middle entry of the JPEG size list as the
                    // device returns it: index 4 of 9 sizes, or index 0 of one size. An empty list
                    // throws.
                    val largest = map.getOutputSizes(ImageFormat.JPEG).let { it[it.size / 2] }
                    Log.d(logTag, RootCheckerRoutine.decryptString("") + largest.width + RootCheckerRoutine.decryptString("") + largest.height)
                    backgroundImageReader = ImageReader.newInstance(largest.width, largest.height, ImageFormat.JPEG, 1).also {
                        it.setOnImageAvailableListener(imageAvailableListener, backgroundHandler)
                    }
                    val displayRotation = activity?.windowManager?.defaultDisplay?.rotation
                    sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION)!!
                    // For example, display rotation 0 with a sensor at 90 gives true, so the
                    // display's y becomes the width limit.
                    val swappedDimensions = isSwappedDimensions(displayRotation!!)
                    val display = Point()
                    activity?.windowManager?.defaultDisplay?.getSize(display)
                    var maxPreviewWidth = if (swappedDimensions) display.y else display.x
                    var maxPreviewHeight = if (swappedDimensions) display.x else display.y
                    if (maxPreviewWidth > MAX_PREVIEW_WIDTH) {
                        maxPreviewWidth = MAX_PREVIEW_WIDTH
                    }
                    if (maxPreviewHeight > MAX_PREVIEW_HEIGHT) {
                        maxPreviewHeight = MAX_PREVIEW_HEIGHT
                    }
                    previewSize = chooseVideoSizeByRange(map.getOutputSizes(SurfaceTexture::class.java))
                    // Comparing to true turns a missing key (null) into false.
                    sensorFlashAvailable = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
                    cameraId = id
                }
                // Only the first acceptable camera is used; if none matches, cameraId and
                // previewSize stay unassigned.
                return
            }
        } catch (e: CameraAccessException) {
            Log.e(logTag, e.toString())
        } catch (e: NullPointerException) {
        }
    }

    /**
     * True when the display's axis and the sensor's axis differ: rotation 0 or 180 with a sensor
     * at 90 or 270, or rotation 90 or 270 with a sensor at 0 or 180. An unknown rotation is logged
     * and gives false.
     */
    private fun isSwappedDimensions(displayRotation: Int): Boolean {
        when (displayRotation) {
            Surface.ROTATION_0, Surface.ROTATION_180 -> if (sensorOrientation == 90 || sensorOrientation == 270) {
                return true
            }
            Surface.ROTATION_90, Surface.ROTATION_270 -> if (sensorOrientation == 0 || sensorOrientation == 180) {
                return true
            }
            else -> {
                Log.e(logTag, RootCheckerRoutine.decryptString("") + displayRotation)
            }
        }
        return false
    }

    // Prefers a size with a height around 720, otherwise the middle entry
    private fun chooseVideoSizeByHeight(choices: Array<Size>): Size {
        // For [1920x1080, 1280x720, 640x480] this gives 1280x720; for [1920x1080, 640x480,
        // 320x240] no height is in 701..770, so it gives index 1, 640x480. An empty array throws.
        return choices.firstOrNull { it.height == 720 || it.height in 701..770 } ?: choices[choices.size / 2]
    }

    /**
     * Uses the same rule as chooseVideoSizeByHeight: the first height in 701..770, otherwise the
     * middle entry.
     */
    private fun chooseVideoSizeByRange(choices: Array<Size>): Size {
        return choices.firstOrNull { it.height == 720 || it.height in 701..770 } ?: choices[choices.size / 2]
    }

    /**
     * A null builder makes this a no-op.
     */
    private fun setControlModeAuto(requestBuilder: CaptureRequest.Builder?) {
        requestBuilder?.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO)
    }

    @SuppressLint("MissingPermission")
    private fun openCamera(width: Int, height: Int) {
        // setUpCameraOutputs runs first because configureTransform reads previewSize and
        // openCamera reads cameraId.
        val manager = activity?.getSystemService(RootCheckerRoutine.decryptString("")) as CameraManager
        setUpCameraOutputs(width, height)
        configureTransform(width, height)
        try {
            if (!cameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                throw RuntimeException(RootCheckerRoutine.decryptString(""))
            }
            // In video mode the handler is null, so CameraManager delivers device callbacks on the
            // calling thread's looper rather than the background thread.
            manager.openCamera(cameraId, stateCallback, if (isVideo) null else backgroundHandler)
        } catch (e: CameraAccessException) {
            Log.e(logTag, e.toString())
        } catch (e: InterruptedException) {
            throw RuntimeException(RootCheckerRoutine.decryptString(""), e)
        }
    }

    /**
     * The acquire has no time limit, so closing waits out any open in progress; finally gives the
     * permit back even if acquire is interrupted.
     */
    private fun closeCamera() {
        try {
            cameraOpenCloseLock.acquire()
            captureSession?.close()
            captureSession = null
            cameraDevice?.close()
            cameraDevice = null
            backgroundImageReader?.close()
            backgroundImageReader = null
            mediaRecorder?.release()
            mediaRecorder = null
        } catch (e: InterruptedException) {
            throw RuntimeException(RootCheckerRoutine.decryptString(""), e)
        } finally {
            cameraOpenCloseLock.release()
        }
    }

    //endregion

    //region preview session setup

    @Suppress("KotlinConstantConditions")
    private fun createCameraPreviewSession() {
        // Builds the photo session: the session owns both the preview and the reader surfaces, but
        // the repeating request targets only the preview, so the reader gets frames only from
        // takePicture's still request.
        try {
            val textureView = requireView().findViewById<AutoFitTextureView>(R.id.cameraView)
            val texture = textureView.surfaceTexture
            texture.setDefaultBufferSize(previewSize.width, previewSize.height)
            val previewSurface = Surface(texture)
            previewBuilder = cameraDevice!!.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
            previewBuilder.addTarget(previewSurface)
            @Suppress("DEPRECATION")
            cameraDevice?.createCaptureSession(arrayListOf(previewSurface, backgroundImageReader?.surface), CameraSessionCallback(this), null)
        } catch (e: CameraAccessException) {
            Log.e(logTag, e.toString())
        }
    }

    /**
     * Maps the camera buffer onto the view. For rotation 90 or 270 it fills the view, scales by
     * the larger ratio and rotates by 90 times (rotation minus 2): ROTATION_90 (1) gives -90
     * degrees and ROTATION_270 (3) gives 90. A view of 1920x1080 with a preview of 1280x720 scales
     * by max(1080/720, 1920/1280) = 1.5. Rotation 180 only turns the view, and rotation 0 leaves
     * it untouched.
     */
    private fun configureTransform(viewWidth: Int, viewHeight: Int) {
        if (null == activity) {
            return
        }
        val display = activity?.windowManager?.defaultDisplay
        val rotation = display?.rotation
        val matrix = Matrix()
        val viewRect = RectF(0f, 0f, viewWidth.toFloat(), viewHeight.toFloat())
        val bufferRect = RectF(0f, 0f, previewSize.height.toFloat(), previewSize.width.toFloat())
        val centerX = viewRect.centerX()
        val centerY = viewRect.centerY()
        if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY())
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL)
            val scale = maxOf(viewHeight.toFloat() / previewSize.height, viewWidth.toFloat() / previewSize.width)
            matrix.postScale(scale, scale, centerX, centerY)
            matrix.postRotate((90 * (rotation!! - 2)).toFloat(), centerX, centerY)
        } else if (Surface.ROTATION_180 == rotation) {
            matrix.postRotate(180f, centerX, centerY)
        }
        requireView().findViewById<AutoFitTextureView>(R.id.cameraView).setTransform(matrix)
    }

    //endregion

    @Throws(IOException::class)
    private fun setUpMediaRecorder() {
        // With no activity the recorder is left unprepared. A sensor at 90 uses
        // DEFAULT_ORIENTATIONS and one at 270 uses INVERSE_ORIENTATIONS, so a 270 sensor at
        // rotation 0 gets a 270 hint; any other sensor value gets no hint.
        val fragmentActivity = activity ?: return
        val rotation = fragmentActivity.windowManager.defaultDisplay.rotation
        when (sensorOrientation) {
            SENSOR_ORIENTATION_DEFAULT_DEGREES ->
                mediaRecorder?.setOrientationHint(DEFAULT_ORIENTATIONS.get(rotation))
            SENSOR_ORIENTATION_INVERSE_DEGREES ->
                mediaRecorder?.setOrientationHint(INVERSE_ORIENTATIONS.get(rotation))
        }
        val infoListener: MediaRecorder.OnInfoListener = RecorderInfoListener(this)
        // MediaRecorder needs this order: sources, then output format, then file and encoder
        // settings, then prepare. The video is 512000 bps at 30 fps, and recordTime 10 gives a
        // 10000 ms limit, after which the recorder tells the info listener.
        mediaRecorder?.apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setVideoSource(MediaRecorder.VideoSource.SURFACE)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setOutputFile(videoFile.path)
            setVideoEncodingBitRate(512000)
            setVideoFrameRate(30)
            setVideoSize(previewSize.width, previewSize.height)
            setVideoEncoder(MediaRecorder.VideoEncoder.H264)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setMaxDuration(recordTime * 1000)
            setOnInfoListener(infoListener)
            prepare()
        }
    }

    //region photo mode
    private fun lockFocus() {
        // captureState is set before the capture is sent so the callback sees WAITING_LOCK for its
        // first result.
        try {
            previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START)
            captureState = STATE_WAITING_LOCK
            captureSession?.capture(previewBuilder.build(), captureCallback, backgroundHandler)
        } catch (e: CameraAccessException) {
            Log.e(logTag, e.toString())
        }
    }

    private fun runPrecaptureSequence() {
        try {
            previewBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START)
            captureState = STATE_WAITING_PRECAPTURE
            captureSession?.capture(previewBuilder.build(), captureCallback, backgroundHandler)
        } catch (e: CameraAccessException) {
            Log.e(logTag, e.toString())
        }
    }

    /**
     * Takes one still into the reader with the JPEG rotation (ORIENTATIONS[rotation] +
     * sensorOrientation + 270) % 360. Rotation 0 with a sensor at 90 gives (90+90+270)%360 = 90;
     * with a sensor at 270 it gives 270. A missing reader or builder throws a NullPointerException
     * that is not caught here, and the result goes to a CaptureCompletedCallback on a null
     * handler.
     */
    private fun takePicture() {
        try {
            if (activity == null || cameraDevice == null) {
                return
            }
            val rotation = activity!!.windowManager.defaultDisplay.rotation
            val captureBuilder = cameraDevice?.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE)?.apply {
                addTarget(backgroundImageReader?.surface ?: throw NullPointerException())
                set(CaptureRequest.JPEG_ORIENTATION, (ORIENTATIONS.get(rotation) + sensorOrientation + 270) % 360)
                set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
                setAutoFlash(this)
            }
            val captureCallback = CaptureCompletedCallback(this)
            captureSession?.capture(captureBuilder?.build() ?: throw NullPointerException(), captureCallback, null)
        } catch (e: CameraAccessException) {
            Log.e(logTag, e.toString())
        }
    }
    /**
     * Without flash hardware the request keeps its existing exposure mode.
     */
    fun setAutoFlash(requestBuilder: CaptureRequest.Builder) {
        if (sensorFlashAvailable) {
            requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH)
        }
    }
    //endregion

    //region video mode
    private fun startRecordingVideo() {
        // Returns quietly with no device or no ready texture. It closes the current session first,
        // because a device runs one session at a time. The recorder must be prepared before its
        // surface is read. The TEMPLATE_RECORD request targets both surfaces, so each frame feeds
        // both the preview and the encoder.
        if (null == cameraDevice) return
        val view = requireView().findViewById<AutoFitTextureView>(R.id.cameraView)
        if (!view.isAvailable) return
        try {
            closeCaptureSession()
            setUpMediaRecorder()
            val texture = view.surfaceTexture
            texture.setDefaultBufferSize(previewSize.width, previewSize.height)
            val previewSurface = Surface(texture)
            val recorderSurface = mediaRecorder?.surface ?: throw NullPointerException()
            val surfaces: List<Surface> = ArrayList<Surface>().apply {
                add(previewSurface)
                add(recorderSurface)
            }
            previewBuilder = cameraDevice?.createCaptureRequest(CameraDevice.TEMPLATE_RECORD)?.apply {
                addTarget(previewSurface)
                addTarget(recorderSurface)
            } ?: throw NullPointerException()
            @Suppress("DEPRECATION")
            cameraDevice?.createCaptureSession(surfaces, captureSessionCallback, backgroundHandler)
        } catch (e: CameraAccessException) {
            Log.e(logTag, e.toString())
        } catch (e: IOException) {
            Log.e(logTag, e.toString())
        }
    }
    /**
     * The getter builds a new callback object on each read. onConfigured keeps the session, starts
     * the repeating request, and then switches the UI into recording on the UI thread.
     */
    private val captureSessionCallback: CameraCaptureSession.StateCallback
        @SuppressLint("SetTextI18n")
        get() = object : CameraCaptureSession.StateCallback() {
            override fun onConfigured(cameraCaptureSession: CameraCaptureSession) {
                try {
                    setControlModeAuto(
                        previewBuilder
                    )
                    captureSession = cameraCaptureSession
                    startPreview()
                } catch (e: CameraAccessException) {
                    Log.e(logTag, e.toString())
                }

                activity?.runOnUiThread {
                    val recordViews = arrayOf(
                        requireView().findViewById<ImageButton>(R.id.ekyc_video_cancel),
                        requireView().findViewById<ImageButton>(R.id.ekyc_video_cancel_mirror),
                        requireView().findViewById<ImageButton>(R.id.ekyc_video_capture),
                        requireView().findViewById<TextView>(R.id.ekyc_message))
                    recordViews.forEach { view ->
                        view.isEnabled = true
                    }
                    // Starts recording through RecordingStarter, with a
                    // CaptureSessionStateCallback built on this fragment; recordViews[2] is the
                    // record button and recordViews[3] is the message.
                    RecordingStarter(CaptureSessionStateCallback(this@CameraFragment)).run()
                    recordViews[2].background = ContextCompat.getDrawable(requireContext(), R.drawable.ekyc_face_stop)

                    recordViews[3].visibility = View.VISIBLE
                    requireView().findViewById<Chronometer>(R.id.ekyc_record_chronometer).apply {
                        base = SystemClock.elapsedRealtime()
                        start()
                        onChronometerTickListener = Chronometer.OnChronometerTickListener { chronometer ->
                            if (!isRecordingVideo) return@OnChronometerTickListener
                            // Turns elapsed milliseconds into h:m:s, two digits each. For example,
                            // 3725000 ms gives h 1, leaving 125000; m 2, leaving 5000; s 5, shown
                            // as 01:02:05. Hours of 10 or more are shown as they are.
                            var time = SystemClock.elapsedRealtime() - chronometer.base
                            val h = (time / 3600000).toInt()
                            time -= h * 3600000
                            val m = (time / 60000).toInt()
                            time -= m * 60000
                            val s = (time / 1000).toInt()
                            val hourString =
                                if (h < 10) "0$h" else h.toString() + ""
                            val minString =
                                if (m < 10) "0$m" else m.toString() + ""
                            val secondString =
                                if (s < 10) "0$s" else s.toString() + ""
                            chronometer.text = "$hourString:$minString:$secondString"
                        }
                    }
                    // Handler() uses the current looper, which here is the UI thread's; the
                    // message is shown again 100 ms later.
                    Handler().postDelayed({ recordViews[3].visibility = View.VISIBLE }, 100)
                }
            }

            override fun onConfigureFailed(cameraCaptureSession: CameraCaptureSession) {
                Toast.makeText(activity, RootCheckerRoutine.decryptString(""), Toast.LENGTH_SHORT)
                    .show()
            }
        }

    fun finishRecording(isImmediate: Boolean) {
        // Cleared before anything else, so the next button press starts a new recording and
        // chronometer ticks stop changing the text.
        isRecordingVideo = false
        // Only a normal finish shows the host activity's progress dialog; an immediate finish,
        // used by closeFragment, skips it.
        if (!isImmediate) (activity as ShinhanChinaMainActivity).showProgressDialog()
        try {
            // Stops the camera feeding the recorder surface before the recorder is stopped; a
            // failure here is printed and the stop still goes ahead.
            captureSession?.stopRepeating()
            captureSession?.abortCaptures()
        } catch (e: CameraAccessException) {
            e.printStackTrace()
        }
        // Runs 50 ms later on the calling thread's looper; the immediate path returns before
        // touching the views, which may be removed by then.
        Handler().postDelayed({
            // stops the recorder; unless cancelled, sends the video and removes this fragment (sendRecordedVideo)
            StopRecorderRunnable(this@CameraFragment, isImmediate).run()
            if (isImmediate) {
                return@postDelayed
            }
            activity?.runOnUiThread {
                requireView().findViewById<Chronometer>(R.id.ekyc_record_chronometer).stop()
                requireView().findViewById<TextView>(R.id.ekyc_message).visibility = View.GONE
            }
        }, 50)
    }

    private fun closeCaptureSession() {
        captureSession?.close()
        captureSession = null
    }
    //endregion

//region preview
    private fun startPreview() {
        // Sends previewBuilder as a repeating request on backgroundHandler without a per-frame
        // callback; it does nothing once the device is closed.
        if (null == cameraDevice) {
            return
        }
        try {
            setControlModeAuto(
                previewBuilder
            )
            HandlerThread(RootCheckerRoutine.decryptString("")).start()
            captureSession?.setRepeatingRequest(
                previewBuilder.build(), null, backgroundHandler
            )
        } catch (e: CameraAccessException) {
            Log.e(logTag, e.toString())
        }
    }

    /**
     * Builds a preview-only session with no reader or recorder surface; other classes reach it
     * through invokeCreatePreviewSession.
     */
    private fun createPreviewSession() {
        if (null == cameraDevice) {
            return
        }
        val view = requireView().findViewById<AutoFitTextureView>(R.id.cameraView)
        if (!view.isAvailable) {
            return
        }
        try {
            closeCaptureSession()
            val texture = view.surfaceTexture
            texture.setDefaultBufferSize(previewSize.width, previewSize.height)
            previewBuilder = cameraDevice!!.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
            val previewSurface = Surface(texture)
            previewBuilder.addTarget(previewSurface)
            @Suppress("DEPRECATION")
            cameraDevice?.createCaptureSession(listOf(previewSurface), previewSessionCallback, backgroundHandler)
        } catch (e: CameraAccessException) {
            Log.e(logTag, e.toString())
        }

    }

    private val previewSessionCallback: CameraCaptureSession.StateCallback
        get() = object : CameraCaptureSession.StateCallback() {
            // A session configured after the device closed is ignored rather than stored.
            override fun onConfigured(cameraCaptureSession: CameraCaptureSession) {
                if (null == cameraDevice) {
                    return
                }
                captureSession = cameraCaptureSession
                startPreview()
            }

            override fun onConfigureFailed(session: CameraCaptureSession) {
                Toast.makeText(activity, RootCheckerRoutine.decryptString(""), Toast.LENGTH_SHORT)
                    .show()
            }
        }

    /**
     * Cancels the autofocus trigger in one capture, with the flash setting applied, then returns
     * to STATE_PREVIEW and repeats previewRequest, which is separate from previewBuilder, with
     * captureCallback.
     */
    internal fun unlockFocus() {
        try {
            previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL)
            setAutoFlash(previewBuilder)
            captureSession?.capture(previewBuilder.build(), captureCallback, backgroundHandler)
            captureState = STATE_PREVIEW
            captureSession?.setRepeatingRequest(previewRequest, captureCallback, backgroundHandler)
        } catch (e: CameraAccessException) {
            Log.e(logTag, e.toString())
        }
    }
    //endregion

    //region util
    /**
     * Converts video file to base64 string
     *
     * @param videoFile specified video file
     * @return base64 string for the video file
     */
    private fun readFileAsBase64(videoFile: File) : String {
        // Streams the file through Base64.DEFAULT, which adds line breaks to the output. The
        // encoder is closed before the buffer is read so the final padding is flushed.
        return FileInputStream(videoFile).use { inputStream ->
            ByteArrayOutputStream().use { outputStream ->
                Base64OutputStream(outputStream , Base64.DEFAULT).use {
                    inputStream.copyTo(it)
                    it.close()
                    outputStream.toString()
                }
            }
        }
    }
    /**
     * Stops any recording at once, without the dialog or the UI updates, reports a cancel,
     * restores portrait and removes the fragment; removal leads to onPause, which closes the
     * camera.
     */
    fun closeFragment() {
        if (isRecordingVideo) finishRecording(true)
        pluginCallback(false, null, 0)
        activity?.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        activity?.supportFragmentManager?.beginTransaction()
            ?.remove(this)
            ?.commit()
    }
    //endregion

    companion object {
        /**
         * The photo capture steps, kept in captureState and compared by the capture callbacks
         * through the companion getters.
         */
        private const val STATE_PREVIEW = 0
        private const val STATE_WAITING_LOCK = 1
        private const val STATE_WAITING_PRECAPTURE = 2
        private const val STATE_WAITING_NON_PRECAPTURE = 3
        private const val STATE_PICTURE_TAKEN = 4

        /**
         * The sensor orientations setUpMediaRecorder handles; other values get no orientation
         * hint.
         */
        private const val SENSOR_ORIENTATION_DEFAULT_DEGREES = 90
        private const val SENSOR_ORIENTATION_INVERSE_DEGREES = 270

        /**
         * Preview bounds in pixels, applied to the display size in setUpCameraOutputs.
         */
        private const val MAX_PREVIEW_WIDTH = 1920
        private const val MAX_PREVIEW_HEIGHT = 1080

        /**
         * Degrees for each display rotation, used in the JPEG orientation sum in takePicture.
         */
        private val ORIENTATIONS = SparseIntArray().apply {
            append(Surface.ROTATION_0, 90)
            append(Surface.ROTATION_90, 0)
            append(Surface.ROTATION_180, 270)
            append(Surface.ROTATION_270, 180)
        }

        /**
         * Orientation hints for sensors mounted at 90 degrees.
         */
        private val DEFAULT_ORIENTATIONS = SparseIntArray().apply {
            append(Surface.ROTATION_0, 90)
            append(Surface.ROTATION_90, 0)
            append(Surface.ROTATION_180, 270)
            append(Surface.ROTATION_270, 180)
        }

        /**
         * Orientation hints for sensors mounted at 270 degrees; for example, ROTATION_90 gives
         * 180.
         */
        private val INVERSE_ORIENTATIONS = SparseIntArray().apply {
            append(Surface.ROTATION_0, 270)
            append(Surface.ROTATION_90, 180)
            append(Surface.ROTATION_180, 90)
            append(Surface.ROTATION_270, 0)
        }

        // the helpers' static forms of this fragment's members and capture states
        @JvmStatic fun getCameraTag(): String = CameraFragment::class.java.simpleName
        /**
         * These let the callback classes read and change captureState without access to the
         * private field.
         */
        @JvmStatic fun getCaptureState(f: CameraFragment) = f.captureState
        @JvmStatic fun setCaptureState(f: CameraFragment, state: Int) { f.captureState = state }
        @JvmStatic fun getStatePreview() = STATE_PREVIEW
        /**
         * The values do not follow the getter names: getStateWaitingAf gives STATE_WAITING_LOCK
         * (1), getStateWaitingLock gives STATE_WAITING_PRECAPTURE (2) and
         * getStatePreviewWaitingPrecapture gives STATE_WAITING_NON_PRECAPTURE (3); compare by
         * value.
         */
        @JvmStatic fun getStateWaitingAf() = STATE_WAITING_LOCK
        @JvmStatic fun getStateWaitingLock() = STATE_WAITING_PRECAPTURE
        @JvmStatic fun getStatePreviewWaitingPrecapture() = STATE_WAITING_NON_PRECAPTURE
        @JvmStatic fun getStateCaptured() = STATE_PICTURE_TAKEN
        /**
         * These run the private photo steps, so a callback can move from focus lock to precapture
         * to capture.
         */
        @JvmStatic fun invokeTakePicture(f: CameraFragment) = f.takePicture()
        @JvmStatic fun invokeRunPrecaptureSequence(f: CameraFragment) = f.runPrecaptureSequence()
        @JvmStatic fun invokeLockFocus(f: CameraFragment) = f.lockFocus()
        @JvmStatic fun setFlashEnabled(f: CameraFragment, enabled: Boolean) = f.setFlashEnabled(enabled)
        @JvmStatic fun getMediaRecorder(f: CameraFragment) = f.mediaRecorder
        @JvmStatic fun getVideoFile(f: CameraFragment) = f.videoFile
        @JvmStatic fun getPluginCallback(f: CameraFragment) = f.pluginCallback
        @JvmStatic fun invokeReadFileAsBase64(f: CameraFragment, file: File) = f.readFileAsBase64(file)
        /**
         * The session stored here is the one startPreview, unlockFocus and finishRecording act on.
         */
        @JvmStatic fun setCaptureSession(f: CameraFragment, session: CameraCaptureSession?) { f.captureSession = session }
        @JvmStatic fun stopBackgroundThread(f: CameraFragment) = f.stopBackgroundThread()
        /**
         * Gives callbacks the same semaphore openCamera acquires, so they can release it once the
         * open result arrives.
         */
        @JvmStatic fun getCameraOpenCloseLock(f: CameraFragment) = f.cameraOpenCloseLock
        @JvmStatic fun isVideoMode(f: CameraFragment) = f.isVideo
        @JvmStatic fun invokeCreatePreviewSession(f: CameraFragment) = f.createPreviewSession()
        @JvmStatic fun invokeCreateCameraPreviewSession(f: CameraFragment) = f.createCameraPreviewSession()
        @JvmStatic fun invokeStartRecordingVideo(f: CameraFragment) = f.startRecordingVideo()
    }

}

/** The eKYC plugin's name for this fragment. */
typealias EkycCameraFragment = CameraFragment

// the helpers' unqualified forms of the fragment's members
internal val cameraTag: String get() = CameraFragment.getCameraTag()
/**
 * Top-level forms of the companion helpers, so helper code can call them without the class name.
 */
internal fun getCameraOpenCloseLock(f: CameraFragment) = CameraFragment.getCameraOpenCloseLock(f)
/**
 * Besides closeCamera, this is the shown way the opened device reaches the fragment;
 * startRecordingVideo and both session builders do nothing or fail without it.
 */
internal fun setCameraDevice(f: CameraFragment, device: CameraDevice?) { f.cameraDevice = device }
internal fun isVideoMode(f: CameraFragment) = CameraFragment.isVideoMode(f)
internal fun invokeCreatePreviewSession(f: CameraFragment) = CameraFragment.invokeCreatePreviewSession(f)
internal fun invokeConfigureTransform(f: CameraFragment, width: Int, height: Int) = f.invokeConfigureTransform(width, height)
internal fun invokeCreateCameraPreviewSession(f: CameraFragment) = CameraFragment.invokeCreateCameraPreviewSession(f)
internal fun setCaptureSession(f: CameraFragment, session: CameraCaptureSession?) = CameraFragment.setCaptureSession(f, session)
internal fun isRecordingVideo(f: CameraFragment) = f.isRecordingVideo
internal fun invokeStartRecordingVideo(f: CameraFragment) = CameraFragment.invokeStartRecordingVideo(f)
/**
 * Same path as the cancel buttons: it reports a cancel and removes the fragment.
 */
internal fun invokeCloseFragment(f: CameraFragment) = f.closeFragment()
