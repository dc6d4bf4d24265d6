/*
 * Runs a front-camera face capture screen and sends each capture either to liveness checking or,
 * as a crop result, to the shared camera view model. Fotoapparat draws the preview and passes
 * frames to a ScaledFrameProcessor. If recording is on, byte frames go to CameraViewModel about
 * every 250 ms, and the capture button requests a bitmap that processCapture crops to the whole
 * preview. Observers on the current step, the instruction list, the liveness UI state and the
 * anti-fraud result update texts, report errors, gate the button through the busy flag and open
 * the next step. Lifecycle order matters: view models and the frame processor are made in
 * onCreate, views are bound in onCreateView, observers are attached in onActivityCreated, the
 * camera is built in onStart, started in onResume, stopped in onPause, and references are dropped
 * in onDestroyView.
 */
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
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaController
import com.gallaza.gallazaSdk.core.ui.view.CameraPreviewActivity
import com.gallaza.gallazaSdk.liveness.LivenessesViewModel
import com.gallaza.idenfysdk.core.common.presentation.models.InstructionEnum
import com.gallaza.idenfysdk.core.logging.LoggingHelper
import com.gallaza.idenfysdk.core.ui.uihelpers.CameraViewSize
import com.gallazaSdk.R
import io.fotoapparat.Fotoapparat
import io.fotoapparat.parameter.ScaleType
import io.fotoapparat.parameter.camera.CameraParameters
import io.fotoapparat.selector.autoFocus
import io.fotoapparat.selector.continuousFocusPicture
import io.fotoapparat.selector.firstAvailable
import io.fotoapparat.selector.fixed
import io.fotoapparat.selector.front
import io.fotoapparat.selector.highestResolution
import io.fotoapparat.view.CameraView
import io.fotoapparat.view.FocusView

/**
 * Fragment used for displaying camera view for face capture
 */
class FaceCameraFragment : ViewLifecycleFragment() {

    /**
     * Carries the delayed next-step opening and the posted crop refresh; onDestroyView clears its
     * whole queue, so a pending openNextStep is dropped if the view goes first.
     */
    private var uiHandler: Handler = Handler()
    /**
     * Nullable because it is found in bindViews and cleared in onDestroyView; every use goes
     * through ?.
     */
    private var captureButton: AppCompatImageButton? = null

    /**
     * Activity-scoped, so it is shared with other fragments of the same activity.
     */
    private var instructionViewModel: InstructionViewModel? = null
    /**
     * Assigned in onCreate; any observer, runnable or callback that reads it earlier throws.
     */
    private lateinit var cameraViewModel: CameraViewModel
    /**
     * Holds only the recording loop; removeCallbacksAndMessages(null) here in onPause or on a
     * capture click is what stops that loop.
     */
    private var previewHandler = Handler()


    private lateinit var livenessViewModel: LivenessesViewModel

    /**
     * Set true on a finished or failed liveness state and false on the idle state or in onResume;
     * while true, capture clicks are ignored.
     */
    private var busy: Boolean = false

    /**
     * Scaled frame processor used for preview and capture frames
     */
    private var scaledFrameProcessor: ScaledFrameProcessor? = null


    /**
     * Returns the scale from SdkUtils for the picture resolution against the processor's camera
     * resolution, or 0 while either is still unknown. That 0 is passed on to rotateAndCrop
     * unchanged.
     */
    fun screenScale(): Float {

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

        // Each run asks for exactly one byte frame and then reposts itself, so frames keep flowing
        // until previewHandler's queue is cleared. onResume posts it only when
        // recordIdentification is true.
        override fun run() {

            // The !! throws if the runnable runs before scaledFrameProcessor is set. The angle and
            // position values are ignored and only the bytes are forwarded.
            scaledFrameProcessor!!.requestBytes(object : ScaledFrameProcessor.ByteFrameCallback {

                override fun onByteFrame(frameBytes: ByteArray, angle: Int, position: String?) {

                    // Frames are appended in arrival order, so the recording holds at most about
                    // four frames per second of preview.
                    cameraViewModel.addRecordingFrame(frameBytes)

                }

            })

            // A 250 ms delay gives at most four frame requests per second; a slow requestBytes
            // does not pile up runs, because the repost happens after the request is made.
            previewHandler.postDelayed(this, 250L)
        }
    }

    /**
     * Capture callback
     */
    val photoCaptureCallback = object : ScaledFrameProcessor.BitmapFrameCallback {

        // The frame's rotation angle travels with the bitmap in BitmapPhoto, so rotateAndCrop
        // receives both together. If the fragment is detached, activity is null and the capture is
        // dropped with no error.
        override fun onBitmapFrame(frameBitmap: Bitmap, angle: Int, position: String?) {

            val bitmapPhoto = BitmapPhoto(frameBitmap, angle)

            // Bitmap captures are always passed as not mirrored. The frame arrives on the camera's
            // thread, and the capture is processed on the UI thread.
            activity?.runOnUiThread { processCapture(bitmapPhoto, false) }

        }

    }


    /**
     * Observer for instructions list
     */
    class InstructionListObserver(private val fragment: FaceCameraFragment) : Observer<List<InstructionModel>> {
        /**
         * A null list is stored as is, and updateInstructions then returns early, leaving the
         * current texts on screen.
         */
        override fun onChanged(instructionsList: List<InstructionModel>?) {

            fragment.setInstructions(instructionsList)

            fragment.updateInstructions()

        }
    }

    /**
     * Observer for current step
     */
    class InstructionStepObserver(private val fragment: FaceCameraFragment) : Observer<CurrentStepUIViewModel> {
        /**
         * Null step values are ignored. The instruction enum is set before
         * shouldObserveInstructions reads it, so the check always sees the current step's enum and
         * not the previous one.
         */
        override fun onChanged(stepViewModel: CurrentStepUIViewModel?) {

            if (stepViewModel != null) {

                // Shows the step's session title first; a later instruction list can overwrite the
                // same text view with the first instruction's text.
                fragment.setSessionTitle(stepViewModel.sessionInformationTitle)

                fragment.setDocumentCameraFrameRatio(stepViewModel.documentCameraFrameRatio)

                fragment.instructionViewModel?.setInstructionEnum(stepViewModel.instructionEnum)

                // Each step change that passes this check loads instructions again and adds
                // another InstructionListObserver, bound to the view lifecycle.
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
        /**
         * Registered through observeOnce for each liveness capture. Null and non-Success results
         * return with no error shown, so the user simply gets no outcome for that capture.
         */
        override fun onChanged(result: Result<Pair<Boolean, String>>?) {

            if (result == null) {
                return
            }

            if (result is Result.Success) {

                val passed: Boolean = result.data.first

                if (passed) {

                    /*
                        Accept capture
                     */
                    fragment.onCaptureVerified()

                } else {

                    /*
                       Capture rejected
                     */
                    if (fragment.activity != null) {

                        // Shows the face-liveness error, with its message looked up through the
                        // activity. The true and 1200 arguments are passed through unchanged.
                        // Nothing is shown if the fragment has already been detached.
                        fragment.cameraViewModel.setError(
                            GallazaError(
                                GallazaErrorResponse(
                                    ErrorsHelper.FACE_LIVENESS_ERROR_IDENTIFIER,
                                    ErrorsHelper.getErrorMessageFromIdentifier(
                                        fragment.activity!!,
                                        ErrorsHelper.FACE_LIVENESS_ERROR_IDENTIFIER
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

        /**
         * Logs every non-null state when logging is FULL, then acts only on finished, failed and
         * idle states. Any other state is only logged.
         */
        override fun onChanged(state: LivenessUIState?) {

            if (state != null) {

                val settings = fragment.cameraViewModel.gallazaSettings

                if (settings?.sdkLogging == GallazaSDKLoggingSettings.GallazaSDKLoggingEnum.FULL) {

                    Log.d(
                        GallazaSDKLoggingSettings.GallazaSDKLoggingConstants.gallazaLivenessFeatureLogging,
                        "liveness UI state: $state"
                    )

                }

                // On finish, capture is blocked, the camera is stopped at once and again 400 ms
                // later, the next step opens after 1000 ms, and the liveness status is reset right
                // away.
                if (state is LivenessFinishedState) {

                    /*
                        Stop camera and move to the next step
                     */
                    fragment.busy = true

                    // The fotoapparat field is internal, which is what lets this nested observer
                    // stop the camera.
                    fragment.fotoapparat?.stop()


                    /*
                        Stop camera again after a short delay
                     */
                    Handler().postDelayed({
                        // This uses a fresh Handler rather than uiHandler, so onDestroyView does
                        // not cancel it. If the view is destroyed first, fotoapparat is null and
                        // the ?. makes the call do nothing.
                        fragment.fotoapparat?.stop()
                    }, 400L)

                    /*
                        Open next step after a delay
                     */
                    fragment.uiHandler.postDelayed({
                        // The activity is read when the delay ends, not when it is posted, so it
                        // may be null by then.
                        fragment.livenessViewModel.openNextStep(fragment.activity, true)
                    }, 1000L)

                    fragment.livenessViewModel.getLivenessStatus().value = LivenessStatus(false, null, false)

                } else if (state is LivenessFailedState) {

                    /*
                        Liveness failed, report error
                     */
                    fragment.busy = true

                    // busy stays true after a failure until an idle state arrives or onResume
                    // runs, so the button does nothing meanwhile.
                    if (fragment.activity != null) {

                        fragment.cameraViewModel.setError(
                            GallazaError(
                                GallazaErrorResponse(
                                    ErrorsHelper.FACE_LIVENESS_ERROR_IDENTIFIER,
                                    ErrorsHelper.getErrorMessageFromIdentifier(
                                        fragment.activity!!,
                                        ErrorsHelper.FACE_LIVENESS_ERROR_IDENTIFIER
                                    )
                                ),
                                true,
                                1200
                            )
                        )
                    }

                } else if (state is LivenessIdleState) {

                    /*
                        Enable capture again
                     */
                    fragment.captureButton?.isEnabled = true
                    // Clearing busy here is what lets the next capture click reach requestBitmap.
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

        // The nested lets make this a silent no-op if the fragment is detached, if camera
        // parameters have not arrived from initFotoapparat yet, or if the current step UI value is
        // null. cameraViewSize uses cameraView!!, so a call after onDestroyView throws.
        activity?.let { safeActivity ->

            cameraRef?.let {

                cameraViewModel.currentStepUi.value?.let { cropFrame ->

                    val bitmap = ImageUtils.rotateAndCrop(
                        photo,
                        cameraViewSize,
                        RectF(cropLeft, cropTop, cropRight, cropBottom),
                        screenScale().toDouble()
                    )


                    // The edges come from setDocumentCameraFrameRatio. For a 1080x1920 view, this
                    // gives a bitmap crop of (0,0,1080,1920) and result edges 0, 0, 1080 and 1920.
                    val cropResult =
                        CropResult(
                            bitmap, cameraViewModel.selectedDocumentName(),
                            resultLeft,
                            resultTop,
                            resultRight,
                            resultBottom,
                            isMirrored
                        )

                    // With liveness on, the bitmap goes to the liveness pipeline. The outcome
                    // arrives later through the anti-fraud result and the liveness UI state, not
                    // through a crop result.
                    if (cameraViewModel.isLivenessEnabled()) {

                        /*
                            Transmit bitmap for liveness processing
                         */
                        cameraViewModel.processLivenessBitmap(bitmap)


                        /*
                            Callback result for anti-fraud purposes
                         */
                        val data = livenessViewModel.getAntiFraudResult()

                        // This throws if called while no view lifecycle exists; observeOnce ties
                        // the one-shot observer to it.
                        val lifecycleOwner = viewLifecycleOwner!!

                        // Observe AntiFraud result
                        observeOnce(data, lifecycleOwner, CaptureResultObserver(this@FaceCameraFragment))


                    } else {


                        // The == true treats a null zoomLiveliness flag as false. When it is true,
                        // an error is set and the method returns before the crop result is stored,
                        // so the capture is never marked processed.
                        cameraViewModel.partnerInfo?.let { gallazaCameraObject ->

                            if (gallazaCameraObject.zoomLiveliness == true) {

                                cameraViewModel.setError(
                                    GallazaError(
                                        GallazaErrorResponse(
                                            ErrorsHelper.LIVENESS_SDK_NOT_INTEGRATED,
                                            "Liveness SDK module not integrated in the app module. Check documentation for integrating liveness SDK"
                                        ),
                                        true,
                                        1200
                                    )
                                )

                                return

                            }

                        }


                        // The crop result is stored before the processed flag is set, so anything
                        // reacting to the flag can already read the result.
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

    /**
     * Rebuilt in each onStart and set to null in onDestroyView; the delayed stop and the
     * finished-state stop both tolerate null.
     */
    internal var fotoapparat: Fotoapparat? = null
    /**
     * Filled asynchronously once Fotoapparat reports its current parameters; until then
     * processCapture returns early.
     */
    private var cameraRef: CameraParameters? = null
    private var rootView: View? = null
    private var cameraView: CameraView? = null
    private var focusView: FocusView? = null
    private var sessionInfoText: TextView? = null
    private var overlayTitle: TextView? = null
    private var backImage: ImageView? = null
    private var backText: TextView? = null
    private var instructionList: List<InstructionModel>? = null

    // The crop covers the whole preview: the bounding box in view pixels, and the result edges.
    private var cropLeft = 0f
    private var cropTop = 0f
    private var cropRight = 0f
    private var cropBottom = 0f
    /**
     * Result edges are whole view pixels, unlike the float crop box above them.
     */
    private var resultLeft = 0
    private var resultTop = 0
    private var resultRight = 0
    private var resultBottom = 0

    /**
     * Recomputed from the live view size on every read, so it reflects the latest layout. It
     * throws once cameraView has been cleared.
     */
    private val cameraViewSize: CameraViewSize
        get() = CameraViewSize(cameraView!!.width, cameraView!!.height)

    private fun bindViews(rootView: View) {
        cameraView = rootView.findViewById(R.id.gallaza_camera_view_face_camera_preview_session)
        focusView = rootView.findViewById(R.id.gallaza_focus_view_face_camera_session)
        captureButton = rootView.findViewById(R.id.takePictureButton)
        sessionInfoText = rootView.findViewById(R.id.camera_session_information_text_view)
        overlayTitle = rootView.findViewById(R.id.document_overlay_title)
        backImage = rootView.findViewById(R.id.backImage)
        backText = rootView.findViewById(R.id.back_text_view)
    }

    /**
     * Builds the camera only when the fragment is added and both views are bound: front lens,
     * highest preview and photo resolution, and focus trying continuous-picture, then auto, then
     * fixed. The frame processor made in onCreate receives the frames.
     */
    private fun initFotoapparat() {
        val activity = activity
        if (isAdded && activity != null && cameraView != null && focusView != null) {
            fotoapparat = Fotoapparat
                .with(activity)
                .into(cameraView!!)
                .previewScaleType(ScaleType.CenterCrop)
                .previewResolution(highestResolution())
                .lensPosition(front())
                .focusMode(firstAvailable(continuousFocusPicture(), autoFocus(), fixed()))
                .focusView(focusView!!)
                .photoResolution(highestResolution())
                .frameProcessor(scaledFrameProcessor)
                .build()
            // This callback fills cameraRef later; screenScale and processCapture depend on it
            // having run.
            fotoapparat!!.getCurrentParameters().whenAvailable { parameters -> cameraRef = parameters }
        }
    }

    /**
     * Only the first id is shown, and an empty array throws.
     */
    fun setSessionTitle(messageIds: IntArray) {
        sessionInfoText?.text = resources.getString(messageIds[0])
    }

    fun setDocumentCameraFrameRatio(ratio: Float) {
        // Returns early if the view is not bound. Before the first layout, width and height read
        // 0, which would give an empty crop box.
        val view = cameraView ?: return
        cropLeft = 0f
        cropTop = 0f
        cropRight = view.width.toFloat()
        cropBottom = view.height.toFloat()
        resultLeft = 0
        resultTop = 0
        resultRight = view.width
        resultBottom = view.height
    }

    fun setInstructions(instructions: List<InstructionModel>?) {
        instructionList = instructions
    }

    /**
     * The face screen has no pager: the first instruction's title and text stand over the camera.
     */
    fun updateInstructions() {
        // A null or empty list leaves both texts as they are.
        val first = instructionList?.firstOrNull() ?: return
        overlayTitle?.text = first.instructionTitle
        sessionInfoText?.text = first.instructionText
    }

    /**
     * If instructionViewModel is null, the comparison is null against the enum, which is true, so
     * instructions are considered needed.
     */
    fun shouldObserveInstructions() =
        instructionViewModel?.instructionEnum() != InstructionEnum.INSTRUCTION_NOT_NEEDED

    /**
     * The liveness engine accepted the face: its check goes to the liveness view model.
     */
    fun onCaptureVerified() {
        // Passes the controller's session token and a null second argument to the liveness view
        // model.
        livenessViewModel.handleVerificationResult(GallazaController.getInstance().settings.token, null)
    }

    fun onLivenessPassed() {
        captureButton?.isEnabled = true
    }

    /**
     * All three view models come from the activity scope, so state such as the current step and
     * liveness UI state is shared across the activity. activity!! throws if the fragment is not
     * attached. The frame processor must exist before onStart, because initFotoapparat passes it
     * to the builder.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        cameraViewModel = ViewModelProviders.of(activity!!).get(CameraViewModel::class.java)
        instructionViewModel = ViewModelProviders.of(activity!!).get(InstructionViewModel::class.java)
        livenessViewModel = ViewModelProviders.of(activity!!).get(LivenessesViewModel::class.java)
        scaledFrameProcessor = ScaledFrameProcessor(activity)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.gallaza_face_camera_preview_session_fragment, container, false)
        bindViews(rootView!!)
        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The step observer follows the view lifecycle, so it is removed with the view and added
        // again when a new view is created.
        cameraViewModel.currentStepUi.observe(viewLifecycleOwner!!, InstructionStepObserver(this))
        // Each face step starts its liveness session from a clean state, not the last one's.
        livenessViewModel.livenessUIState.value = LivenessIdleState
        // Because the idle value is set before this observer is attached, its first dispatch is
        // the idle branch, which enables the button and clears busy.
        livenessViewModel.livenessUIState.observe(viewLifecycleOwner!!, LivenessStateObserver(this))
        // The recording loop is stopped before the bitmap request so that no further byte frames
        // are requested after a capture click.
        captureButton?.setOnClickListener {
            if (!busy) {
                previewHandler.removeCallbacksAndMessages(null)
                scaledFrameProcessor?.requestBitmap(photoCaptureCallback)
            }
        }
        // Both back controls cast the host to CameraPreviewActivity, and the cast throws if the
        // fragment sits in any other activity.
        backImage?.setOnClickListener { (activity as CameraPreviewActivity).onBackPressed() }
        backText?.setOnClickListener { (activity as CameraPreviewActivity).onBackPressed() }
    }

    override fun onStart() {
        super.onStart()
        // A new Fotoapparat instance is built on every start and replaces the previous reference.
        initFotoapparat()
        LoggingHelper.onStart(FaceCameraFragment::class.java.simpleName)
    }

    /**
     * Starts the camera, clears busy, starts the recording loop if requested, and refreshes the
     * crop box. The refresh is posted so that it runs in a later main-thread message instead of
     * during onResume itself.
     */
    override fun onResume() {
        super.onResume()
        fotoapparat?.start()
        busy = false
        if (cameraViewModel.partnerInfo?.recordIdentification == true) {
            previewHandler.post(previewRunnable)
        }
        uiHandler.post { setDocumentCameraFrameRatio(1f) }
    }

    /**
     * Stops the camera and the recording loop. uiHandler is not cleared here, so a pending
     * next-step opening still fires while the fragment is paused.
     */
    override fun onPause() {
        super.onPause()
        fotoapparat?.stop()
        previewHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Clears uiHandler and drops the view and camera references. previewHandler was already
     * emptied in onPause, so no frame request outlives the view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        LoggingHelper.onDestroyView(FaceCameraFragment::class.java.simpleName)
        uiHandler.removeCallbacksAndMessages(null)
        fotoapparat = null
        cameraView = null
        focusView = null
        captureButton = null
        rootView = null
    }
}
