/*
 * Shows the cropped face photo from the camera flow and lets the user retake it or accept it. The
 * fragment shares an activity-scoped CameraViewModel: it reads button visibility, the step title
 * and the crop result from it, and writes state flags into it as the user acts. Setup is spread
 * across the lifecycle. onCreate obtains the view model, onCreateView inflates and binds views,
 * onViewCreated tints the back controls, and onActivityCreated sets flags, applies fonts and
 * starts the observers. The crop-result observer then calls showFaceResult, which wires the
 * recreate button to recycle the photo and the next button to upload it and advance the step.
 */
package app.face

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.v4.content.ContextCompat
import android.support.v4.graphics.drawable.DrawableCompat
import android.support.v7.app.AppCompatDelegate
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaController
import com.gallaza.gallazaSdk.core.ui.view.CameraPreviewActivity
import com.gallaza.gallazaSdk.core.ui.viewmodel.CameraViewModel
import com.gallaza.gallazaSdk.liveness.LivenessesViewModel
import com.gallaza.idenfysdk.core.common.presentation.uiviewmodels.CurrentStepUIViewModel
import com.gallaza.idenfysdk.core.extensions.livedataextensions.ViewLifecycleFragment
import com.gallaza.idenfysdk.core.extensions.livedataextensions.observeOnce
import com.gallaza.idenfysdk.core.logging.LoggingHelper
import com.gallazaSdk.R
import app.crop.result.CropResult

class FacePhotoResultFragment : ViewLifecycleFragment() {

    interface FacePhotoResultListener {
    }
    /**
     * Set only when the host context implements the interface, and cleared again in onDetach.
     */
    private var listener: FacePhotoResultListener? = null

    /**
     * Assigned in onCreate from the host activity's scope, so reading it before onCreate throws
     * UninitializedPropertyAccessException.
     */
    lateinit var cameraViewModel: CameraViewModel
    lateinit var imageViewResultTitle: TextView

    /**
     * These nullable views are set in bindViews and nulled in onDestroyView; the !! uses elsewhere
     * assume the view is still alive.
     */
    private var rootView: View? = null
    private var faceImage: ImageView?  = null
    private var recreateButton: Button?  = null
    private var nextButton: Button?  = null
    lateinit var backImage: ImageView
    lateinit var backTextView: TextView

    private val primaryHandler = Handler()
    private val secondaryHandler = Handler()
    private val tertiaryHandler = Handler()
    private val quaternaryHandler = Handler()

    /**
     * Holds the latest crop result for the next button. The recreate path can recycle this bitmap,
     * which is why the next button checks isRecycled.
     */
    private var faceBitmap: Bitmap ? = null
    private var faceMirrored: Boolean = false

    /**
     * Must run before anything touches the lateinit views. It is called from onCreateView, so
     * applyTintColors and the observers find the views already set.
     */
    private fun bindViews(view: View) {
        imageViewResultTitle = view.findViewById(R.id.document_photo_result_text_view)
        backImage = view.findViewById(R.id.backImage)
        backTextView = view.findViewById(R.id.back_text_view)

        faceImage =  view.findViewById(R.id.gallaza_iv_face_photo_result)
        recreateButton = view.findViewById(R.id.recreateButton)
        nextButton = view.findViewById(R.id.nextButton);
    }



    private fun observeVisibility() {
        // Each observer is bound to the view lifecycle and ignores null values, leaving the
        // current visibility untouched. INVISIBLE keeps the widget's layout space, unlike GONE.
        cameraViewModel.shutterImageVisibility().observe(viewLifecycleOwner!!,object : Observer<Boolean?> {
            override fun onChanged(isShutterImageVisible: Boolean?) {
                if (isShutterImageVisible != null && faceImage != null) faceImage!!.visibility = if (isShutterImageVisible) View.VISIBLE else View.INVISIBLE
            }
        })
        cameraViewModel.recreateButtonVisibility().observe(viewLifecycleOwner!!, object : Observer<Boolean?> {
            override fun onChanged(isRecreateButtonEnabled: Boolean?) {
                if (isRecreateButtonEnabled != null) recreateButton!!.visibility = if (isRecreateButtonEnabled) View.VISIBLE else View.INVISIBLE
            }
        })
        cameraViewModel.nextButtonVisibility().observe(viewLifecycleOwner!!, object : Observer<Boolean?> {
            override fun onChanged(isNextButtonEnabled: Boolean?) {
                if (isNextButtonEnabled != null) nextButton!!.visibility = if (isNextButtonEnabled) View.VISIBLE else View.INVISIBLE
            }
        })
    }



    private fun observeTitle() {
        cameraViewModel.currentStepUi.observeOnce(viewLifecycleOwner!!, object:
            Observer<CurrentStepUIViewModel?> {
            override fun onChanged(currentStepViewModel: CurrentStepUIViewModel?) {
                if (currentStepViewModel != null) {
                    // getResultsInformationTitle yields a string resource id, resolved here; a
                    // null step leaves the layout's own title text.
                    imageViewResultTitle.text = resources.getString(currentStepViewModel.getResultsInformationTitle())
                }
            }
        })

    }

    private fun setUpNone(){

    }





    /**
     * The order is: mark the result shown, pick retake or resume, mark capture complete, recycle
     * the bitmap, then call onRetake. The isRecycled check skips a bitmap that was already freed.
     */
    private fun releaseBitmap( croppedBitmap: Bitmap?) {

        cameraViewModel.setResultShown(true);

        // If canRetryCapture is true, only setRetakeRequested(true) runs and the scanner pause
        // state is left alone; if it is false, only setScannerPaused(false) runs.
        if (cameraViewModel.canRetryCapture()) cameraViewModel.setRetakeRequested(true) else {cameraViewModel.setScannerPaused(false)}

        cameraViewModel.setCaptureCompleted(true)




        if (croppedBitmap != null && !croppedBitmap.isRecycled()) {
            croppedBitmap.recycle()
        }


        notifyCameraViewModel()
    }


    /**
     * The bitmap must be non-null here, or !! throws. Saving happens before nextStep so
     * the next step sees the stored photo.
     */
    private fun storeBitmap(bitmap: Bitmap?, isMirrored: Boolean) {
        cameraViewModel.uploadPhoto(bitmap!!, isMirrored)


        cameraViewModel.nextStep()
    }

    private fun notifyCameraViewModel() {
        cameraViewModel.onRetake()
    }




        override fun onCreate(savedInstanceState: Bundle?) {


            // This is a process-wide AppCompat switch, set before super.onCreate so vector
            // resources such as the back arrow can load on older API levels.
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
            super.onCreate(savedInstanceState)

            LoggingHelper.LogLifecycleInfo("onCreateFacePhotoResult");
            // view model
            val livenessesViewModel = ViewModelProviders.of(activity!!).get(LivenessesViewModel::class.java)
            // Because the view model is scoped to the activity, flags written here are visible to
            // every other holder of this activity's CameraViewModel; activity!! throws if the
            // fragment is not attached.
            cameraViewModel = ViewModelProviders.of(activity!!).get(CameraViewModel::class.java)
        }


        override
     fun onCreateView(inflater: LayoutInflater,container: ViewGroup?,savedInstanceState: Bundle?): View? {
            // Inflate the layout for this fragment
            rootView =  inflater.inflate(R.layout.gallaza_face_photo_result_fragment, container, false)
            // The fresh root is bound before it is returned and kept until onDestroyView clears
            // it.
            bindViews(rootView!!)

            return rootView
        }



    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs after onCreateView, so backImage, backTextView and the title are already bound for
        // tinting.
        applyTintColors()

    }



        override fun onSaveInstanceState(savedInstanceState: Bundle) {
            super.onSaveInstanceState(savedInstanceState)
        }

        override fun onAttach(context: Context?) {
            super.onAttach(context)
            if (context is FacePhotoResultListener) {
                listener = context
            }
        }

        override fun onDetach() {
            super.onDetach()
            if (listener != null) {
                listener = null
            }
        }



    /**
     * Runs after onViewCreated, so views are bound and viewLifecycleOwner exists for the observers
     * registered below.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        cameraViewModel.setResultShown(true);
        cameraViewModel.setCaptureCompleted(true)

        // When terminating, both buttons are hidden and none of the active flags are set; the
        // visibility observers can still change visibility later.
        if (cameraViewModel.isTerminating) {
            recreateButton!!.visibility = View.INVISIBLE
            nextButton!!.visibility = View.INVISIBLE
        }else {
            recreateButton!!.setEnabled(true)
            nextButton!!.setEnabled(true)
            cameraViewModel.setResultActive(true);
            cameraViewModel.setResultInProgress(true)
            cameraViewModel.setNextEnabled(true)
            cameraViewModel.setButtonsEnabled(true)

        }



        val gallazaController = GallazaController.getInstance()
        // With no settings, the fonts from the layout stay in place.
        if(gallazaController.settings != null){
            val gallazaSettings = GallazaController.getInstance().settings!!

            applyTypeface(gallazaSettings.getCustomRegularFont(), gallazaSettings.getCustomBoldTypeFace())
        }

        // The text and the arrow both route to navigateBack, so back behaviour is the same
        // whichever one is tapped.
        backTextView!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                navigateBack()
            }
        })
        backImage.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                navigateBack()
            }
        })

        observeVisibility()
        observeTitle()

        setUpNone()


        // Every non-null emission replaces faceBitmap and faceMirrored and rewires the buttons. A
        // null bound in the crop result throws at the !! before anything is shown.
        cameraViewModel.cropResult().observe(viewLifecycleOwner!!, object : Observer<CropResult> {
            override fun onChanged(cropResult: CropResult?) {
                if (cropResult != null) {

                    faceBitmap = cropResult.bitmap
                    // storeBitmap passes the crop's mirrored flag on as isMirrored.
                    faceMirrored = cropResult.isMirrored

                    showFaceResult(
                        cropResult.bitmap,
                        cropResult.left!!,
                        cropResult.top!!,
                        cropResult.bottom!!,
                        cropResult.right!!
                    )
                }
            }
        })


    }



    /**
     * Sets the displayed flag, shows the bitmap if the ImageView still exists, and then replaces
     * both click listeners, so each call leaves the buttons acting on the newest crop.
     */
    fun showFaceResult(bitmap: Bitmap?, left: Int, top: Int, bottom: Int, right: Int ){
        cameraViewModel.setResultDisplayed(true);
        if (faceImage != null) {
            cameraViewModel.setFaceImageSet(true);
            faceImage!!.setImageBitmap(bitmap)
        }
        if (cameraViewModel.isTerminating) {
            recreateButton!!.setEnabled(false);
            recreateButton!!.setEnabled(false);
        }

        recreateButton!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The order here is: flag the click, detach the image, recycle and trigger
                // onRetake through releaseBitmap, and only then mark the retake started.
                cameraViewModel.setRecreateClicked(true)

                // The recreate path recycles the bitmap this listener captured. The ImageView lets
                // go of it first, so a redraw does not draw a recycled bitmap, and the next button
                // then stores nothing.
                faceImage?.setImageDrawable(null)
                releaseBitmap(bitmap)
                cameraViewModel.setRetakeStarted(true)
            }
        })




        nextButton!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // After a recreate the photo is recycled and nothing is left to store.
                if (faceBitmap == null || faceBitmap!!.isRecycled) return
                // The flags are written before storeBitmap, so the view model already sees next
                // clicked and disabled when the upload and nextStep run.
                cameraViewModel.setNextClicked(true);
                cameraViewModel.setNextEnabled(false)

                cameraViewModel.setResultInProgress(false);

                cameraViewModel.setResultShown(true);

                cameraViewModel.setCaptureCompleted(true);

               storeBitmap(faceBitmap, faceMirrored)

            }
        })

    }

        override fun onDestroy() {
            super.onDestroy()

            LoggingHelper.LogLifecycleInfo("onDestroyFaceCameraSessionResults");
        }



        override fun onPause() {
            super.onPause()

            LoggingHelper.LogLifecycleInfo("onPauseFacePhotoResult");
        }

        override fun onStop() {
            super.onStop()
            LoggingHelper.LogLifecycleInfo("onStopFacePhotoResult");
        }

        override fun onStart() {
            super.onStart()
            LoggingHelper.LogLifecycleInfo("onStartFacePhotoResult");
        }

        override fun onResume() {
            super.onResume()
            LoggingHelper.LogLifecycleInfo("onResumeFacePhotoResult");
        }



        /**
         * Dropping the view references lets the destroyed view tree be collected; the observers
         * stop with the view lifecycle, so their !! uses do not run afterwards.
         */
        override fun onDestroyView() {
            super.onDestroyView()
            LoggingHelper.onDestroyView(FacePhotoResultFragment::class.java.simpleName)

            faceImage = null
            nextButton = null
            rootView = null


            recreateButton = null

            // The cast throws ClassCastException if the host is not a CameraPreviewActivity;
            // clearing the action bar detaches it from this fragment's views.
            val activity = activity as CameraPreviewActivity
            activity.setSupportActionBar(null)
            // A null token removes every pending callback and message on each handler.
            primaryHandler.removeCallbacksAndMessages(null)
            secondaryHandler.removeCallbacksAndMessages(null)
            tertiaryHandler.removeCallbacksAndMessages(null)
            quaternaryHandler.removeCallbacksAndMessages(null)


        }






            /**
             * Returns early when detached, since the color lookups need a context. From API 22 the
             * arrow is tinted through DrawableCompat. Below that, mutate() gives the drawable its
             * own state, so the SRC_IN color filter does not recolor other users of the same
             * resource.
             */
            private fun applyTintColors() {
                if (activity == null) {
                    return
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    val backArrowDrawable = backImage!!.drawable
                    DrawableCompat.setTint(
                        backArrowDrawable,
                        ContextCompat.getColor(
                            activity!!,
                            R.color.gallazaFaceResultsCameraBackArrowColor
                        )
                    )
                } else {
                    val backArrowDrawable = backImage!!.drawable.mutate()
                    backArrowDrawable.setColorFilter(
                        ContextCompat.getColor(
                            activity!!,
                            R.color.gallazaFaceResultsCameraBackArrowColor
                        ), PorterDuff.Mode.SRC_IN
                    )
                }

                backTextView!!.setTextColor(resources.getColor(R.color.gallazaFaceResultsBackTextViewColor))

                imageViewResultTitle!!.setTextColor(resources.getColor(R.color.gallazaFaceResultsInformationTextViewColor))
            }



            /**
             * When no bold typeface is given, nothing changes; otherwise the back text, both
             * buttons and the title all get the bold face.
             */
            fun applyTypeface(regularTypeFace: Typeface?, boldTypeFace: Typeface?) {
                if (boldTypeFace == null) {
                    return
                }
                backTextView!!.setTypeface(boldTypeFace)
                nextButton!!.setTypeface(boldTypeFace)
                recreateButton!!.setTypeface(boldTypeFace)
                imageViewResultTitle.setTypeface(boldTypeFace)

            }



            /**
             * Delegates to the host's onBackPressed, so what back does is defined by
             * CameraPreviewActivity; the cast throws if this fragment is hosted elsewhere.
             */
            fun navigateBack() {
                val cameraPreviewActivity = activity as CameraPreviewActivity

                cameraPreviewActivity.onBackPressed()
            }

}
