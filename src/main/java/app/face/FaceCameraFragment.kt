package app.face

import android.arch.lifecycle.Observer
import android.graphics.Bitmap
import android.graphics.RectF
import android.os.Handler
import android.support.v7.widget.AppCompatImageButton
import android.util.Log
import android.util.Pair
import app.crop.result.CropResult
import app.frame.scaling.ScaledFrameProcessor
import app.image.utils.ImageUtils
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaSDKLoggingSettings
import com.gallaza.gallazaSdk.SdkResponseModels.GallazaError
import com.gallaza.gallazaSdk.SdkResponseModels.GallazaErrorResponse
import com.gallaza.gallazaSdk.core.ui.viewmodel.CameraViewModel
import com.gallaza.gallazaSdk.instructions.ui.viewmodel.InstructionViewModel
import com.gallaza.gallazaSdk.liveness.state.LivenessFailedState
import com.gallaza.gallazaSdk.liveness.state.LivenessFinishedState
import com.gallaza.gallazaSdk.liveness.state.LivenessIdleState
import com.gallaza.gallazaSdk.liveness.state.LivenessStatus
import com.gallaza.gallazaSdk.liveness.state.LivenessUIState
import com.gallaza.idenfyliveness.Result
import com.gallaza.idenfysdk.core.domain.networkrepo.ErrorsHelper
import com.gallaza.idenfysdk.core.extensions.livedataextensions.ViewLifecycleFragment
import com.gallaza.idenfysdk.core.extensions.livedataextensions.observeOnce
import com.gallaza.idenfysdk.core.common.presentation.uiviewmodels.CurrentStepUIViewModel
import com.gallaza.idenfysdk.core.models.InstructionModel
import io.fotoapparat.result.BitmapPhoto

/**
 * Fragment used for displaying camera view for face capture
 */
class FaceCameraFragment : ViewLifecycleFragment() {

    private var uiHandler: Handler = Handler()
    private var captureButton: AppCompatImageButton? = null

    private var instructionViewModel: InstructionViewModel? = null
    private lateinit var cameraViewModel: CameraViewModel
    private var previewHandler = Handler()


    private lateinit var livenessViewModel: LivenessViewModel

    private var busy: Boolean = false

    /**
     * Scaled frame processor used for preview and capture frames
     */
    private var scaledFrameProcessor: ScaledFrameProcessor? = null


    fun screenScale(): Float {

        // Returns 0 unless the processor, cameraRef and the camera resolution are all present.
        // Callers then receive a scale of 0 rather than a null.
        if (scaledFrameProcessor != null && cameraRef != null && scaledFrameProcessor!!.cameraResolution != null) {

            return SdkUtils.getScreenToCameraScale(
                cameraRef!!.pictureResolution,
                scaledFrameProcessor!!.cameraResolution!!
            )

        }

        return 0F
    }


    /**
     * Requests a preview frame and schedules itself again every 250 ms
     */
    val previewRunnable = object : Runnable {

        override fun run() {

            // The !! throws if the runnable runs before scaledFrameProcessor is set. The frame
            // width and height values are ignored and only the bytes are forwarded.
            scaledFrameProcessor!!.requestPreviewFrame(object : ScaledFrameProcessor.ByteFrameCallback {

                override fun onPreviewFrame(frameBytes: ByteArray, frameWidth: Int, frameHeight: String?) {

                    cameraViewModel.processPreviewFrame(frameBytes)

                }

            })

            // Reposts itself every 250 ms until previewHandler's callbacks are removed. Nothing in
            // this runnable stops the loop.
            previewHandler.postDelayed(this, 250L)
        }
    }

    /**
     * Capture callback
     */
    val photoCaptureCallback = object : ScaledFrameProcessor.BitmapFrameCallback {

        override fun onPhotoCaptured(frameBitmap: Bitmap, cameraResolution: Int, frameRotation: String?) {

            val bitmapPhoto = BitmapPhoto(frameBitmap, cameraResolution)

            // Bitmap captures are always passed as not mirrored.
            processCapture(bitmapPhoto, false)

        }

    }


    /**
     * Observer for instructions list
     */
    class InstructionListObserver(private val fragment: FaceCameraFragment) : Observer<List<InstructionModel>> {
        override fun onChanged(instructionsList: List<InstructionModel>?) {

            fragment.setInstructions(instructionsList)

            // The list is stored first so that updateInstructions works on the new data. A null
            // list is passed through unchanged.
            fragment.updateInstructions()

        }
    }

    /**
     * Observer for current step
     */
    class InstructionStepObserver(private val fragment: FaceCameraFragment) : Observer<CurrentStepUIViewModel> {
        override fun onChanged(stepViewModel: CurrentStepUIViewModel?) {

            if (stepViewModel != null) {

                fragment.setSessionTitle(stepViewModel.sessionInformationTitle)

                fragment.setDocumentCameraFrameRatio(stepViewModel.documentCameraFrameRatio)

                fragment.instructionViewModel?.setInstructionEnum(stepViewModel.instrcutionEnum)

                // Instructions are loaded and observed only when the fragment asks for them and is
                // still attached. Each step change adds another InstructionListObserver.
                if (fragment.shouldObserveInstructions() && fragment.context != null) {

                    /**
                     * Get instructions list for current step from view model
                     */
                    fragment.instructionViewModel?.loadInstructions(fragment.context!!)

                    /**
                     * Observe instructions list
                     */
                    fragment.instructionViewModel
                        ?.getInstructions()!!
                        .observe(fragment.viewLifecycleOwner!!, InstructionListObserver(fragment))
                }

            }


        }
    }

    /**
     * Observer for anti-fraud check result of the captured image
     */
    class CaptureResultObserver(private val fragment: FaceCameraFragment) : Observer<Result<Pair<Boolean, String>>> {
        override fun onChanged(t: Result<Pair<Boolean, String>>?) {

            // A null result is ignored. Only Result.Success is acted on, and any other result is
            // dropped with no feedback.
            if (t == null) {
                return
            }

            if (t is Result.Success) {

                // first is treated as the pass flag. True accepts the capture and false rejects it
                // with a liveness error.
                val isEmpty: Boolean = t.data.first

                if (isEmpty) {

                    /*
                        Accept capture
                     */
                    fragment.onCaptureVerified()

                } else {

                    /*
                       Capture rejected
                     */
                    if (fragment.activity != null) {

                        // The error is only posted while the fragment has an activity, because the
                        // message lookup needs one. A rejection that arrives after detach is
                        // dropped.
                        fragment.cameraViewModel.postError(
                            GallazaError(
                                GallazaErrorResponse(
                                    ErrorsHelper.FACE_LIVENESSS_ERROR_IDENTIFIER,
                                    ErrorsHelper.getErrorMessageFromIdentifier(
                                        fragment.activity!!,
                                        ErrorsHelper.FACE_LIVENESSS_ERROR_IDENTIFIER
                                    )
                                ),
                                true,
                                1200
                            )
                        )
                    }

                }

            }

        }

    }

    /**
     * Observer for liveness UI state
     */
    class LivenessStateObserver(private val fragment: FaceCameraFragment) : Observer<LivenessUIState> {

        override fun onChanged(t: LivenessUIState?) {

            if (t != null) {

                val logLevel = fragment.cameraViewModel.getSettings()

                if (logLevel?.sdkLogging == GallazaSDKLoggingSettings.GallazaSDKLoggingEnum.FULL) {

                    Log.d(
                        GallazaSDKLoggingSettings.GallazaSDKLoggingConstants.gallazaLivenessFeatureLogging,
                        "liveness UI state: $t"
                    )

                }

                // The finished and failed states both set busy, but only the finished state stops
                // the camera. The failed state posts the same liveness error as a rejected
                // capture.
                if (t is LivenessFinishedState) {

                    /*
                        Stop camera and move to the next step
                     */
                    fragment.busy = true

                    // busy is set before the camera stops so that any frame or capture still in
                    // flight sees the fragment as occupied.
                    fragment.fotoapparat?.stop()


                    /*
                        Stop camera again after a short delay
                     */
                    Handler().postDelayed({
                        // Calls stop a second time 400 ms later, on a new main-thread Handler. It
                        // runs even if the fragment has since been detached. The safe call means a
                        // null fotoapparat is skipped.
                        fragment.fotoapparat?.stop()
                    }, 400L)

                    /*
                        Open next step after a delay
                     */
                    fragment.uiHandler.postDelayed({
                        // Posted on uiHandler 1000 ms after the state arrives, which is after the
                        // 400 ms second stop. If the fragment is gone by then, activity may be
                        // null and is passed through as is.
                        fragment.livenessViewModel.openNextStep(fragment.activity, true)
                    }, 1000L)

                    // Resets the shared status to idle so a later observer or capture does not see
                    // this run as still active. The first argument is false, the second null and
                    // the third false.
                    fragment.livenessViewModel.getLivenessStatus().value = LivenessStatus(false, null, false)

                } else if (t is LivenessFailedState) {

                    /*
                        Liveness failed, report error
                     */
                    fragment.busy = true

                    if (fragment.activity != null) {

                        fragment.cameraViewModel.postError(
                            GallazaError(
                                GallazaErrorResponse(
                                    ErrorsHelper.FACE_LIVENESSS_ERROR_IDENTIFIER,
                                    ErrorsHelper.getErrorMessageFromIdentifier(
                                        fragment.activity!!,
                                        ErrorsHelper.FACE_LIVENESSS_ERROR_IDENTIFIER
                                    )
                                ),
                                true,
                                1200
                            )
                        )
                    }

                } else if (t is LivenessIdleState) {

                    /*
                        Enable capture again
                     */
                    fragment.captureButton?.isEnabled = true
                    // Idle clears busy and re-enables the capture button, then reports the pass.
                    // The status is reset afterwards, the same way as in the finished state.
                    fragment.busy = false

                    fragment.onLivenessPassed()

                    fragment.livenessViewModel.getLivenessStatus().value = LivenessStatus(false, null, false)

                }

            }

        }
    }

    /**
     * Crops the captured photo and forwards it to liveness processing or as a crop result
     */
    private fun processCapture(photo: BitmapPhoto, isMirrored: Boolean) {

        activity?.let { safeActivity ->

            cameraRef?.let {

                // Nothing happens at all if activity, cameraRef or the crop frame is null. No
                // error is posted and the capture is not marked processed.
                cameraViewModel.getCropFrame()?.let { cropFrame ->

                    val bitmap = ImageUtils.rotateAndCrop(
                        bitmapPhoto = photo,
                        viewSize = cameraViewSize,
                        boundingBoxPercentages = RectF(cropLeft, cropTop, cropRight, cropBottom),
                        screenScale = screenScale()
                    )


                    val cropResult =
                        CropResult(
                            bitmap = bitmap, success = cameraViewModel.getCropSuccess(),
                            left = resultLeft,
                            top = resultTop,
                            right = resultRight,
                            bottom = resultBottom,
                            isMirrored = isMirrored
                        )

                    // With liveness on, the crop result is built but never stored. The outcome
                    // comes from the anti-fraud observer instead.
                    if (cameraViewModel.isLivenessEnabled()) {

                        /*
                            Transmit bitmap for liveness processing
                         */
                        cameraViewModel.processLivenessBitmap(bitmap)


                        /*
                            Callback result for anti-fraud purposes
                         */
                        val data = livenessViewModel.getAntiFraudResult()

                        val lifecycleOwner = viewLifecycleOwner!!

                        // Observe AntiFraud result
                        observeOnce(data, lifecycleOwner, CaptureResultObserver(this@FaceCameraFragment))


                    } else {


                        // A null partner info skips this check and the crop result is stored
                        // normally.
                        cameraViewModel.getPartnerInfo()?.let { gallazaCameraObject ->

                            if (gallazaCameraObject.zoomLiveliness == true) {

                                cameraViewModel.postError(
                                    GallazaError(
                                        GallazaErrorResponse(
                                            ErrorsHelper.LIVENESS_SDK_NOT_INTEGRATED,
                                            "Liveness SDK module not integrated in the app module. Check documentation for integrating liveness SDK"
                                        ),
                                        true,
                                        1200
                                    )
                                )

                                // Returns from processCapture with no crop result and without
                                // marking the capture processed. The error is the only outcome.
                                return

                            }

                        }


                        cameraViewModel.setCropResult(
                            cropResult
                        )

                        /*
                            Mark capture as processed
                         */
                        cameraViewModel.setCaptureProcessed(true)
                    }


                }


            }


        }

    }

}
