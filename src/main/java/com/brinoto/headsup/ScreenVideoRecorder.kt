/*
 * Records front-camera video with sound to the raw game video path while showing the camera
 * preview in the given SurfaceView. Calls must follow the activity: onResume opens the front
 * camera and sets its preview rotation, then the surface callback attaches the preview and
 * prepares the MediaRecorder. record starts recording, and stop ends it and resets the recorder.
 * The next record releases and prepares the recorder again, and onPause frees both recorder and
 * camera. isPrepared tracks whether the recorder is ready to start.
 */
package com.brinoto.headsup

import android.app.Activity
import android.hardware.Camera
import android.media.CamcorderProfile
import android.media.MediaRecorder
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.Toast
import java.io.File

class ScreenVideoRecorder(private val surfaceView: SurfaceView) {

    private var camera: Camera? = null
    private var mediaRecorder: MediaRecorder? = null
    private var isPrepared = false

    private var path: String? = null
    var videoFile: File? = null

    init {
        try {
            videoFile = File(AppConstants.getRawGameVideoPath(surfaceView.context))
        } catch (e: Exception) { Toast.makeText(MainActivity.activity, MainActivity.activity!!.resources.getString(R.string.err_no_sd), Toast.LENGTH_LONG).show() }

        surfaceView.holder.addCallback(object :SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                try {
                    // Needs a camera opened by onResume; if none is open the exception is caught
                    // and isPrepared keeps its value.
                    camera!!.setPreviewDisplay(holder)
                    camera!!.startPreview()
                    isPrepared = prepareVideoRecorder()
                } catch(e : Exception) {e.printStackTrace() }
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

            override fun surfaceDestroyed(holder: SurfaceHolder) {}
        })
    }

    fun onResume() {
        try {
            camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT)
            setOrientation()
        } catch (e: Exception) {
            isPrepared = false
            e.printStackTrace()
        }

    }

    fun onPause() {
        release()
        camera?.release()
        camera = null
    }

    //Инициализация и лепение аудио и видео
    private fun prepareVideoRecorder(): Boolean {
        try {
            // The camera must be unlocked so MediaRecorder can take it over; release locks it
            // again.
            camera!!.unlock()
            if (videoFile == null) {
                mediaRecorder = null
                return false
            }
            mediaRecorder = MediaRecorder()
            mediaRecorder!!.setCamera(camera)

            // MediaRecorder requires the sources before setProfile, and the output file and
            // preview surface before prepare.
            mediaRecorder!!.setAudioSource(MediaRecorder.AudioSource.CAMCORDER)
            mediaRecorder!!.setVideoSource(MediaRecorder.VideoSource.CAMERA)

            mediaRecorder!!.setProfile(CamcorderProfile.get(Camera.CameraInfo.CAMERA_FACING_FRONT, CamcorderProfile.QUALITY_480P))
            path = AppConstants.getRawGameVideoPath(surfaceView.context)
            mediaRecorder!!.setOutputFile(path)
            mediaRecorder!!.setPreviewDisplay(surfaceView.holder.surface)
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }

        try {
            mediaRecorder!!.prepare()
        } catch (e: Exception) {
            e.printStackTrace()
            // A failed prepare frees the recorder, which also relocks the camera.
            release()
            return false
        }

        return true
    }

    //Запускает запись
    fun record() {
        // A recorder that stop has reset is freed and prepared again before it can start.
        if (!isPrepared && mediaRecorder != null) {
            release()
            isPrepared = prepareVideoRecorder()
        }
        if (isPrepared) {
            try {
                mediaRecorder!!.start()
            } catch (e: Exception) {
                // A failed start leaves isPrepared false, so the next record releases this
                // recorder and prepares a new one.
                isPrepared = false
            }

        }
    }

    //Освободить MediaRecorder
    fun release() {
        isPrepared = false
        if (mediaRecorder != null) {
            // сбрасываем настройки MediaRecorder
            mediaRecorder!!.reset()
            // освобождаем ресурсы
            mediaRecorder!!.release()
            mediaRecorder = null
            // возвращаем доступ к камере этому приложению
            camera!!.lock()
        }
    }

    fun stop() {
        if (isPrepared)
            try {
                // Cleared before stopping, so record sees the reset recorder as unprepared and
                // rebuilds it.
                isPrepared = false
                mediaRecorder!!.stop()
                mediaRecorder!!.reset()
            } catch (e: Exception) {
                e.printStackTrace()
            }

    }

    //Вспомогательные методы настройки ориентации камеры
    fun setCameraDisplayOrientation(cameraId: Int) {
        val activity: Activity = MainActivity.activity!!
        val rotation = activity.windowManager.defaultDisplay.rotation
        var degrees = 0
        when (rotation) {
            Surface.ROTATION_0 -> degrees = 0
            Surface.ROTATION_90 -> degrees = 90
            Surface.ROTATION_180 -> degrees = 180
            Surface.ROTATION_270 -> degrees = 270
        }

        val info = Camera.CameraInfo()
        Camera.getCameraInfo(cameraId, info)

        var result = 0
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
            // Example: a back camera mounted at 90 with the display at ROTATION_0 gives 450, and
            // 450 % 360 is 90.
            result = 360 - degrees + info.orientation
        } else if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // The extra 360 keeps the sum non-negative: a front camera at 270 with the display at
            // ROTATION_90 gives 720 - 90 - 270 = 360, which becomes 0.
            result = 360 - degrees - info.orientation + 360
        }

        camera!!.setDisplayOrientation(result % 360)
    }

    fun setOrientation() {
        // setOrientation sets a fixed 90 degrees whatever the display rotation is.
        val orientation = 90
        camera!!.setDisplayOrientation(orientation)
    }

    fun setPreviewSize(fullScreen: Boolean) {
    }
}
