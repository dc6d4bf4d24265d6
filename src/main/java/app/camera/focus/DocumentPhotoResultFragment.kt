/*
 * Shows the cropped document photo and lets the user either retake it or confirm it. The fragment
 * shares an activity-scoped CameraViewModel with the camera screens: it sets the result-screen
 * flags when views are bound, observes crop results to store the bitmap and draw it under a
 * rectangle overlay, and observes button visibility and the step title. Retake clears the image
 * view, recycles the bitmap and asks the view model to restart capture. Next hides the result,
 * requests camera and preview resets and hands the bitmap to the view model to confirm. Call order
 * matters: onCreate must obtain cameraViewModel before onCreateView binds views, and listeners and
 * observers are attached only in onActivityCreated, once the view exists.
 */
package app.camera.focus

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.FragmentActivity
import android.support.v4.content.ContextCompat
import android.support.v4.graphics.drawable.DrawableCompat
import android.support.v7.app.AppCompatDelegate
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaController
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaSettings
import com.gallaza.gallazaSdk.core.ui.view.CameraPreviewActivity
import com.gallaza.gallazaSdk.core.ui.viewmodel.CameraViewModel
import com.gallaza.gallazaSdk.liveness.LivenessesViewModel
import com.gallaza.idenfysdk.core.common.presentation.uiviewmodels.CurrentStepUIViewModel
import com.gallaza.idenfysdk.core.extensions.livedataextensions.observeOnce
import com.gallaza.idenfysdk.core.extensions.livedataextensions.ViewLifecycleFragment
import com.gallaza.idenfysdk.core.logging.LoggingHelper
import com.gallaza.idenfysdk.core.ui.customviews.CustomViewHolder
import com.gallazaSdk.R
import app.crop.result.CropResult

import java.util.Objects

/**
 * Back navigation and action bar clearing cast the host to CameraPreviewActivity, so any other
 * host activity makes those calls throw ClassCastException.
 */
class DocumentPhotoResultFragment : ViewLifecycleFragment() {

    /**
     * Obtained through ViewModelProviders.of(activity) in onCreate and used by every later
     * callback, so no method that touches it may run before onCreate.
     */
    private lateinit var cameraViewModel: CameraViewModel
    private var fragmentView: View? = null

    /**
     * Nullable because onDestroyView clears it; showResultBitmap and the retake handler skip the
     * image work when it is null.
     */
    private var resultImage: ImageView? = null

    private lateinit var retakeButton : Button
    private lateinit var nextButton : Button

    private lateinit var backImage : ImageView

    private lateinit var backTextView : TextView
    private lateinit var imageViewResultTitle : TextView

    /**
     * Set only when the attached context implements ResultListener, and otherwise left null.
     */
    private var listener : ResultListener? = null




    private val uiHandler: Handler = Handler()
    private val retryHandler: Handler = Handler()
    private val timeoutHandler: Handler = Handler()
    private val resetHandler: Handler = Handler()

    private var customShapesLayout: RelativeLayout? = null

    /**
     * Returns the first child of the custom shapes layout, or null when the layout is missing or
     * has no children; the crop observer draws the crop rectangle on this view.
     */
    private fun findCustomShapeView(): View? {
        return if(this.customShapesLayout?.getChildAt(0) != null) {
            this.customShapesLayout?.getChildAt(0)
        } else  null
    }

    /**
     * Runs from onCreateView, so cameraViewModel must already have been set in onCreate; the four
     * flags tell other observers of the shared view model that the result screen is open.
     */
    private fun bindViews(view: View) {

        imageViewResultTitle = view.findViewById(R.id.document_photo_result_text_view)

        customShapesLayout = view.findViewById(R.id.custom_shapes)
        // The !! throws if the inflated layout has no custom_shapes view.
        customShapesLayout!!.visibility = View.VISIBLE

        backImage = view.findViewById(R.id.backImage)

        backTextView = view.findViewById(R.id.back_text_view)

        retakeButton = view.findViewById(R.id.recreateButton)

        resultImage = view.findViewById(R.id.gallaza_iv_document_photo_result)

        nextButton = view.findViewById(R.id.nextButton)

        cameraViewModel.setResultsShown(true)
        cameraViewModel.setResultsVisible(true)
        cameraViewModel.setPhotoResultVisible(true)
        cameraViewModel.setResultsOpened(true)

    }

    private fun observeButtonVisibility() {
        // viewLifecycleOwner!! needs an existing view, which onActivityCreated guarantees. Null
        // values are ignored, so a button keeps its current visibility until a definite true or
        // false arrives; INVISIBLE keeps the button's layout space.
        cameraViewModel.retakeButtonVisible().observe(viewLifecycleOwner!!, Observer<Boolean> { isRetryVisible ->
            if (isRetryVisible == null) return@Observer
            retakeButton.visibility =
                    if (isRetryVisible) View.VISIBLE else View.INVISIBLE
        })
        cameraViewModel.nextButtonVisible().observe(viewLifecycleOwner!!, Observer<Boolean> { isNextVisible ->
            if (isNextVisible == null) return@Observer
            nextButton.visibility =
                    if (isNextVisible) View.VISIBLE else View.INVISIBLE
        })
    }

    private fun setupHooks() {
    }

    private fun observeResultTitle() {
        // With observeOnce only the first current step sets the title, so later step changes do
        // not update it; resultsInformationTitle is used as a string resource id.
        cameraViewModel.currentStepUi.observeOnce(viewLifecycleOwner!!, Observer<CurrentStepUIViewModel> { step ->
            if (step != null) {
                imageViewResultTitle.text = resources.getString(step.resultsInformationTitle)
            }
        })
    }

    private fun setupPlaceholder() {
    }

    /**
     * Filled by the crop observer, recycled by retake, and checked by the next button before
     * submitting.
     */
    private var resultBitmap : Bitmap? = null
    private var isCropped: Boolean = false

    /**
     * Marks the result hidden, requests a camera and preview reset, then recycles the bitmap only
     * if it exists and is not already recycled, so a second retake on the same bitmap does not
     * recycle it twice. Capture is restarted last.
     */
    private fun discardBitmap(bitmap: Bitmap?) {
        cameraViewModel.setPhotoResultVisible(false)
        cameraViewModel.setResultsVisible(false)
        cameraViewModel.setCameraReset(true)
        cameraViewModel.setPreviewReset(true)
        cameraViewModel.photoResultShown().value = false
        if (bitmap != null && !bitmap.isRecycled) {
            bitmap.recycle()
        }
        restartCapture()
    }

    /**
     * Hands the result bitmap to the view model and confirms it.
     */
    private fun submitResult(bitmap: Bitmap?, isCropped: Boolean) {
        // The !! throws for a null bitmap; the next handler rules out null and recycled bitmaps
        // before calling. The photo is stored before confirmPhoto is called.
        cameraViewModel.setConfirmedPhoto(bitmap!!, isCropped)
        cameraViewModel.confirmPhoto()
    }

    /**
     * Asks the view model to restart the capture.
     */
    private fun restartCapture() {
        cameraViewModel.restartCapture()
    }

    private fun goBack() {
        (activity as CameraPreviewActivity).onBackPressed()
    }

    private fun applyTypeface(
            regularTypeFace: Typeface?,
            customBoldTypeFace: Typeface?
    ) {
        // Returns without changes when no bold typeface is configured, leaving the layout fonts in
        // place.
        if (customBoldTypeFace == null) return
        backTextView.typeface = customBoldTypeFace
        nextButton.typeface = customBoldTypeFace
        retakeButton.typeface = customBoldTypeFace
        imageViewResultTitle.typeface = customBoldTypeFace
    }

    private fun applyColors() {
        // Returns early while the fragment is detached, because the arrow tint below looks up
        // colors through the activity.
        if (activity == null) return

        backTextView.setTextColor(
                resources.getColor(R.color.gallazaDocumentsResultsBackTextViewColor)
        )

        // back arrow tint
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            // Below API 22 the drawable is mutated first, so the color filter changes only this
            // image's drawable and not other users of the same drawable state; newer versions tint
            // through DrawableCompat.
            backImage.drawable.mutate().setColorFilter(
                    ContextCompat.getColor(
                            activity!!, R.color.gallazaDocumentsResultsCameraBackArrowColor
                    ),
                    PorterDuff.Mode.SRC_IN
            )
        } else {
            DrawableCompat.setTint(
                    backImage.drawable,
                    ContextCompat.getColor(
                            activity!!, R.color.gallazaDocumentsResultsCameraBackArrowColor
                    )
            )
        }

        // result title text color
        imageViewResultTitle.setTextColor(
                resources.getColor(R.color.gallazaDocumentsResultsInformationTextViewColor)
        )
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        // Enabled before super.onCreate so vector drawables referenced from resources can load on
        // older platforms when the layout is inflated.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        super.onCreate(savedInstanceState)
        LoggingHelper.LogLifecycleInfo("onCreateDocumentPhotoResult")
        ViewModelProviders.of(activity!!).get(LivenessesViewModel::class.java)
        // Scoped to the activity, so this fragment reads and writes the same instance as the
        // camera screens; requireNonNull throws if the fragment is not attached.
        cameraViewModel =
                ViewModelProviders.of(Objects.requireNonNull<FragmentActivity>(activity)).get(CameraViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        fragmentView = inflater.inflate(R.layout.gallaza_document_photo_result_fragment, container, false)
        bindViews(fragmentView!!)
        return fragmentView
    }

    /**
     * Once we have a created view, process it and setup hooks
     *
     * @param view               inflated fragment view
     * @param savedInstanceState saved state bundle
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupHooks()
        // Colors are applied here because the views they change were bound in onCreateView.
        applyColors()
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        if (context is ResultListener) {
            listener = context
        }
    }

    override fun onDetach() {
        super.onDetach()
        if (listener != null) {
            listener = null
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Both buttons are enabled again whenever the activity is created.
        retakeButton.setEnabled(true)
        nextButton.setEnabled(true)

        retakeButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {

                cameraViewModel.setRetakeClicked(true)

                // The image view lets go of the bitmap before it is recycled, so a redraw does not
                // draw a recycled bitmap. The retake flag is set both before and after discarding,
                // so observers see it true across the reset.
                resultImage?.setImageDrawable(null)
                discardBitmap(resultBitmap)

                cameraViewModel.setRetakeClicked(true)

            }
        })

        nextButton.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                // After a retake the photo is recycled and nothing is left to confirm.
                if (resultBitmap == null || resultBitmap!!.isRecycled) return

                // Hides the result and requests camera and preview resets like discardBitmap does,
                // but without recycling, because the bitmap is handed on to the view model.
                cameraViewModel.setNextClicked(true)

                cameraViewModel.setPhotoResultVisible(false)
                cameraViewModel.setResultsVisible(false)
                cameraViewModel.setCameraReset(true)
                cameraViewModel.setPreviewReset(true)
                submitResult(resultBitmap, isCropped)
            }
        })

        // Custom typefaces apply only when the controller has settings; otherwise the fonts from
        // the layout stay.
        if(GallazaController.getInstance().settings!= null) {

            var appSettings : GallazaSettings = GallazaController.getInstance().settings!!

            applyTypeface(
                    appSettings.customRegularFont,
                    appSettings.customBoldTypeFace
            )

        }

        backTextView.setOnClickListener {
            goBack()
        }

        backImage.setOnClickListener{
            goBack()
        }

        observeButtonVisibility()
        setupPlaceholder()
        observeResultTitle()

        // Each crop result replaces the stored bitmap and flag, redraws the overlay rectangle and
        // shows the bitmap. A null result or a null edge throws through !!. When the shape layout
        // has no child, the observer returns before showResultBitmap, so the bitmap is stored and
        // can be confirmed but is not displayed.
        cameraViewModel.cropResult().observe(viewLifecycleOwner!!, Observer<CropResult> { result ->

            this@DocumentPhotoResultFragment.resultBitmap = result!!.bitmap
            this@DocumentPhotoResultFragment.isCropped = result.isMirrored

            // update the custom shape overlay
            val shapeView = findCustomShapeView()
            if (shapeView == null) {
                return@Observer
            }

            // Only a CustomViewHolder receives the rectangle; any other view is left unchanged,
            // and the bitmap is still shown.
            when (shapeView) {
                is CustomViewHolder -> {
                    shapeView.changeTransparentBackgroundVisibility(false)
                    shapeView.setValuesForRectangle(result.top!!, result.right!!, result.left!!, result.bottom!!)
                    shapeView.invalidate()
                }
            }

            showResultBitmap(result.bitmap, result.left!!, result.top!!, result.bottom!!, result.right!!)
        })
    }

    /**
     * Marks the result image as shown in the view model even when the image view has already been
     * cleared, then makes the view visible, sizes it from the given edges and sets the bitmap.
     */
    fun showResultBitmap(bitmap: Bitmap?, left: Int, top: Int, bottom: Int, right: Int) {

        cameraViewModel.setResultImageShown(true)

        val imageView = resultImage ?: return

        imageView.visibility = View.VISIBLE

        val params = imageView.layoutParams
        params.width = left - top
        params.height = bottom - right
        imageView.layoutParams = params

        imageView.setImageBitmap(bitmap)
    }

    override fun onDestroy() {
        super.onDestroy()
        LoggingHelper.LogLifecycleInfo("onDestroyDocumentCameraSessionResults")
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onStop() {
        super.onStop()
        LoggingHelper.onStop(DocumentPhotoResultFragment::class.java.simpleName)
    }

    override fun onStart() {
        super.onStart()
        LoggingHelper.LogLifecycleInfo("onStartDocumentCameraSessionResults")
    }

    override fun onDestroyView() {
        super.onDestroyView()
        LoggingHelper.onDestroyView(DocumentPhotoResultFragment::class.java.simpleName)
        // Cleared so that callbacks arriving after the view is gone, such as showResultBitmap,
        // return early and do not touch a destroyed view.
        resultImage = null
        (activity as CameraPreviewActivity).setSupportActionBar(null)
        // Drops pending posts on all four handlers so none of them runs against the destroyed
        // view.
        uiHandler.removeCallbacksAndMessages(null)
        retryHandler.removeCallbacksAndMessages(null)
        timeoutHandler.removeCallbacksAndMessages(null)
        resetHandler.removeCallbacksAndMessages(null)
        clearCachedViews()
    }

    /**
     * A marker interface with no methods; a host activity that implements it is stored in listener
     * on attach.
     */
    interface ResultListener

    private var cachedViews: HashMap<*, *>? = null

    fun clearCachedViews() { cachedViews?.clear() }

}
