/*
 * Runs a back-camera document capture screen. It binds views from one layout, builds a Fotoapparat
 * session with a frame processor, and mirrors CameraViewModel LiveData onto the capture and upload
 * buttons. When setAspectRatio supplies the preview ratio, a one-shot pre-draw listener sizes the
 * document overlay and derives a guide rectangle and a crop frame. handlePhoto later applies those
 * to a captured or gallery-picked bitmap and publishes a CropResult. An optional top sheet with a
 * ViewPager shows instruction pages. Lifecycle order matters: views are bound in onCreateView,
 * listeners are wired in onActivityCreated, the camera is built in onStart, started 100 ms after
 * onResume and stopped in onPause.
 */
package app.camera.focus

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.support.constraint.ConstraintLayout
import android.support.design.widget.TabLayout
import android.support.v4.app.FragmentActivity
import android.support.v4.content.ContextCompat
import android.support.v4.graphics.drawable.DrawableCompat
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatDelegate
import android.support.v7.widget.AppCompatButton
import android.support.v7.widget.AppCompatImageButton
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaController
import com.gallaza.gallazaSdk.core.ui.view.CameraPreviewActivity
import com.gallaza.gallazaSdk.core.ui.viewmodel.CameraViewModel
import com.gallaza.gallazaSdk.instructions.ui.utils.InstructionsLayoutHelper
import com.gallaza.gallazaSdk.instructions.ui.utils.TopSheetBehavior
import com.gallaza.gallazaSdk.instructions.ui.viewmodel.InstructionViewModel
import com.gallaza.idenfysdk.core.common.presentation.models.InstructionEnum
import com.gallaza.idenfysdk.core.common.presentation.uiviewmodels.CurrentStepUIViewModel
import com.gallaza.idenfysdk.core.extensions.livedataextensions.ViewLifecycleFragment
import com.gallaza.idenfysdk.core.logging.LoggingHelper
import com.gallaza.idenfysdk.core.models.InstructionModel
import com.gallaza.idenfysdk.core.ui.customviews.CustomViewHolder
import com.gallaza.idenfysdk.core.ui.uihelpers.CameraDisplayHelpers
import com.gallaza.idenfysdk.core.ui.uihelpers.CameraViewSize
import com.gallaza.idenfysdk.core.utils.ui.DpToPixelConverter
import com.gallazaSdk.R

import app.frame.processing.ImageFrameProcessor
import app.image.utils.ImageUtils
import app.crop.result.CropResult
import app.sdk.internal.instruction.pager.adapter.InstructionPagerAdapter

import io.fotoapparat.Fotoapparat
import io.fotoapparat.exception.camera.CameraException
import io.fotoapparat.parameter.ScaleType
import io.fotoapparat.result.BitmapPhoto
import io.fotoapparat.selector.autoFocus
import io.fotoapparat.selector.back
import io.fotoapparat.selector.continuousFocusPicture
import io.fotoapparat.selector.continuousFocusVideo
import io.fotoapparat.selector.fixed
import io.fotoapparat.selector.firstAvailable
import io.fotoapparat.selector.highestResolution
import io.fotoapparat.view.CameraView
import io.fotoapparat.view.FocusView

import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.math.abs

/**
 * Most view fields are nullable because they are bound in onCreateView and set back to null in
 * onDestroyView. Code that runs from a delayed handler or a camera callback has to re-check them
 * rather than assume the view still exists.
 */
class DocumentCameraSessionFragment : ViewLifecycleFragment() {
    /**
     * Built by initFotoapparat only while the fragment is added and both the focus and camera
     * views are bound. It is started by the delayed task in onResume, stopped in onPause and set
     * to null in onDestroyView.
     */
    internal var fotoapparat: Fotoapparat? = null

    /**
     * Instruction pager controls come from bindViews. The adapter is attached later by setupPager,
     * and page changes drive the visibility of the next, previous and done buttons.
     */
    private var instructionsPager: ViewPager? = null
    private var expandButton: ImageView? = null
    /**
     * Created in setupTopSheet from topSheetRoot, so it stays null until onActivityCreated runs.
     * Calls made before then must use safe access.
     */
    private var topSheetBehavior : TopSheetBehavior<*>? = null
    private var topSheetRoot: ConstraintLayout? = null
    private var instructionsAdapter: InstructionPagerAdapter? = null
    private var nextPageButton: ImageView? = null
    private var previousPageButton: ImageView? = null
    private var doneButton: ImageView? = null
    private var currentTitleView: TextView? = null
    private var currentContentView: TextView? = null

    /**
     * Receives the camera preview, and its on-screen width and height become cameraViewSize when a
     * photo is cropped.
     */
    private var cameraView: CameraView? = null
    /**
     * Both view models are fetched with the activity as scope in onCreate, so their state is
     * shared with whatever else uses the same activity scope. Touching them before onCreate throws
     * because they are lateinit.
     */
    internal lateinit var cameraViewModel: CameraViewModel
    internal lateinit var instructionViewModel: InstructionViewModel

    /**
     * onCreateView and setupInstructions may rebind this to the text view with the instructions
     * suffix. Later text, colour and typeface writes then go to whichever view was bound last.
     */
    internal var cameraSessionInfoText : TextView? = null
    private var focusView: FocusView? = null
    private var takePictureButton : AppCompatImageButton? = null

    /**
     * Created in onCreate when an activity is present. It is handed to Fotoapparat as the frame
     * processor, and takePicture asks it for a bitmap.
     */
    internal var photoProcessor: ImageFrameProcessor? = null

    private var instructionsHelper : InstructionsLayoutHelper? = null

    /**
     * Request code for the gallery pick. It is sent with the startActivityForResult call in the
     * upload handler.
     */
    private val pickImageRequestCode = 101

    /**
     * The overlay image gets its margins from the visible preview area in updateOverlayMargins.
     * Its visibility follows overlayVisibility.
     */
    private var overlayImage : ImageView? = null
    private var overlayTitle  : TextView? = null

    private var rootView : View? = null

    private var backImage : ImageView? = null
    private var backArrow : ImageView? = null
    private var backText : TextView? = null
    private var backTextSecond : TextView? = null

    private var uploadButton : AppCompatButton? = null

    /**
     * Indexed by pager position in onPageSelected. Its size sets the adapter page count and the
     * offscreen page limit, so every page position must have an entry.
     */
    internal var instructionList : List<InstructionModel>? = null
    /**
     * Set to true in onCreateView only when the current step needs instructions. It then selects
     * colours, message spans, back-button wiring and sheet-callback behaviour.
     */
    private var withInstructions : Boolean = false

    //holds information text message ids
    internal var instructionMessageIds : IntArray? = null

    /**
     * Its first child, when that child is a CustomViewHolder, draws the guide rectangle. Any first
     * child at all triggers the crop-offset computation.
     */
    private var customShapesLayout : RelativeLayout? = null

    //event interface
    private var listener: CloseListener?= null

    //Handlers
    private val resultHandler = Handler()
    private val timeoutHandler = Handler()
    private val focusHandler = Handler()
    private val overlayHandler = Handler()
    /**
     * photoHandler runs FrameCaptureTask and is emptied when a picture is taken, when upload
     * starts and in onPause. instructionHandler holds the delayed sheet expansions.
     */
    internal val sessionHandler = Handler()
    internal val photoHandler = Handler()
    private val instructionHandler = Handler()

    /**
     * A focus tap starts enabled. While it is enabled, the listener below returns false so the
     * event falls through to the focus view's click listener. Once it is cleared, returning true
     * consumes the touch.
     */
    internal val focusTapEnabled = AtomicBoolean(true)

    /**
     * The guide rectangle in parent pixels, written by computeRect. It is pushed to the
     * CustomViewHolder and copied into every CropResult.
     */
    private var rectLeft= 0
    private var rectTop = 0
    private var rectRight = 0
    private var rectBottom= 0

    /**
     * The crop fields stay 0 until updateOverlayMargins runs while customShapesLayout has a child.
     * A photo taken before that is cropped with an all-zero frame.
     */
    private var cropHeight = 0
    private var cropTop = 0

    private var cropWidth = 0

    private var cropLeft = 0
    /**
     * Extra padding in dp that computeRect adds on each side, so the drawn guide sits just outside
     * the overlay margins.
     */
    private val marginDp = 5

    internal var currentStep : CurrentStepUIViewModel? = null

    /**
     * setAspectRatio overwrites this before it registers the pre-draw listener. If the stored
     * value is -1.0, the listener stays registered and does no layout work.
     */
    private var previewAspectRatio: Double = 1.4367816f.toDouble()

    /**
     * Holds a ContinuousFocusTask built around this fragment. Because it is a var, another
     * runnable can replace it.
     */
    internal var deferredAction: Runnable = ContinuousFocusTask(this)

    //listeners
    private var preDrawListener : ViewTreeObserver.OnPreDrawListener? = object : ViewTreeObserver.OnPreDrawListener {
        override fun onPreDraw(): Boolean {
            if (previewAspectRatio != -1.0) {
                val viewWidth = rootView!!.width
                val viewHeight = rootView!!.height
                // The non-null assertion means a null result from getVisibleArea throws during
                // drawing.
                val visibleArea: RectF = CameraDisplayHelpers.getVisibleArea(viewWidth, viewHeight, previewAspectRatio)!!
                val offsetLeft = (visibleArea.left / viewWidth).toDouble()
                val offsetTop = (visibleArea.top / viewHeight).toDouble()
                if (overlayImage != null) {
                    updateOverlayMargins(offsetLeft, offsetTop, previewAspectRatio)
                }
                // The listener removes itself after one successful pass, so margins, the guide
                // rectangle and the crop frame are not recomputed and redrawn on every frame.
                rootView!!.viewTreeObserver.removeOnPreDrawListener(this)
            }
            return true
        }
    }

    /**
     * Returns the first child of customShapesLayout, or null when the layout is unbound or has no
     * children.
     */
    private val customShapeView: View?
        get() = if (customShapesLayout != null && customShapesLayout!!.getChildAt(0) != null) {
            customShapesLayout!!.getChildAt(0)
        } else null

    /**
     * Read when a photo is cropped, so cameraView must still be bound at that moment. handlePhoto
     * checks it before cropping.
     */
    private val cameraViewSize: CameraViewSize
        get() {
            return CameraViewSize(cameraView!!.width, cameraView!!.height)
        }

    /**
     * Builds a session only when the fragment is added and both target views exist; otherwise
     * fotoapparat keeps its previous value. firstAvailable tries the focus modes in the listed
     * order and uses the first one the device supports. The error callback ignores the exception
     * itself and only sets photo-preview visibility to the camera's readiness.
     */
    private fun initFotoapparat(){
        val activity: FragmentActivity? = activity
        if(isAdded && activity != null) {
            if ((focusView != null && cameraView != null)) {
                val builder = Fotoapparat
                .with(activity)
                .into(cameraView!!)           // view which will draw the camera preview
                .previewScaleType(ScaleType.CenterCrop)  // we want the preview to fill the view
                .previewResolution(highestResolution())
                .lensPosition(back())         // we want back camera
                .focusMode(
                    firstAvailable(  // (optional) use the first focus mode which is supported by device
                        continuousFocusPicture(),
                        continuousFocusVideo(),
                        autoFocus(),        // in case if continuous focus is not available on device, auto focus will be used
                        fixed()                 // if even auto focus is not available - fixed focus mode will be used
                    )
                )
             // The focus view shows focus feedback, and photoProcessor receives preview frames.
             // photoProcessor can be null if onCreate ran without an activity.
             fotoapparat = builder.focusView(focusView!!)
                .photoResolution(highestResolution())
                .frameProcessor(photoProcessor)
                .cameraErrorCallback({ e: CameraException ->
                    if (cameraViewModel.isCameraReady()) {
                        cameraViewModel.setPhotoPreviewVisible(true)
                    } else {
                        cameraViewModel.setPhotoPreviewVisible(false)
                    }
                })
                .build()
            }
        }
    }

    /**
     * Looks up every view in the inflated layout, and ids missing from the layout yield null.
     * customShapesLayout is dereferenced with !!, so the layout must contain it. The focus view is
     * forced visible whenever it exists.
     */
    private fun bindViews(rootView : View){
        instructionsPager = rootView.findViewById(R.id.gallaza_view_pager_instructions)
        expandButton = rootView.findViewById(R.id.gallaza_iv_instructions_expand_top_layout)
        nextPageButton = rootView.findViewById(R.id.gallaza_iv_instructions_next_page_button)
        previousPageButton = rootView.findViewById(R.id.gallaza_iv_instructions_previous_page_button)
        doneButton = rootView.findViewById(R.id.gallaza_iv_instructions_done_button)

        topSheetRoot = rootView.findViewById(R.id.gallaza_constraintLayout_instructions_top_sheet_root)
        val topSheetLayout = rootView.findViewById<ConstraintLayout>(R.id.gallaza_instructions_top_sheet_layout)

        currentTitleView = rootView.findViewById(R.id.gallaza_tv_instructions_current_instruction_title)
        currentContentView = rootView.findViewById(R.id.gallaza_tv_instructions_current_instruction_content)

        cameraView = rootView.findViewById(R.id.gallaza_camera_view_document_camera_preview_session)
        cameraSessionInfoText = rootView.findViewById(R.id.camera_session_information_text_view)
        takePictureButton = rootView.findViewById(R.id.takePictureButton)
        uploadButton = rootView.findViewById(R.id.uploadButton)

        // Only the first pair of back controls is bound here. backImage and backTextSecond are
        // found later, in setupInstructions.
        backArrow = rootView.findViewById(R.id.backImage_instructions)
        backText = rootView.findViewById(R.id.back_text_view_instructions)

        customShapesLayout = rootView.findViewById(R.id.custom_shapes)
        customShapesLayout!!.visibility = View.VISIBLE
        focusView = rootView.findViewById(R.id.gallaza_focus_view_document_camera_session)

        overlayImage = rootView.findViewById(R.id.imageView)
        overlayTitle = rootView.findViewById(R.id.document_overlay_title)

        if(focusView != null){
            focusView!!.visibility = View.VISIBLE
        }
    }

    /**
     * InstructionStepObserver receives every currentStepUi value together with this fragment. It
     * is tied to viewLifecycleOwner rather than to the fragment itself.
     */
    private fun observeCameraStatus(){
        cameraViewModel.currentStepUi.observe(viewLifecycleOwner!!, InstructionStepObserver(this))
    }

    /**
     * A non-null second element is shown as ready text. Otherwise the first element is used as a
     * string resource id. For five specific default ids, the method then looks up a named string
     * in the host package and uses it when it exists.
     */
    internal fun setOverlayTitle(title: Pair<Int, String?>) {
        if (overlayTitle == null) return
        if (title.second != null) {
            overlayTitle?.text = title.second
        } else {
            overlayTitle?.text = resources.getString(title.first)
            // a string resource found by name replaces the default title
            if (title.first == R.string.gallaza_document_and_face_camera_preview_session_information_overlay_title_document_step_passport_front) {
                // getIdentifier returns 0 when no string of that name exists in the package, and
                // the default text then stays.
                val identifier = resources.getIdentifier("gallaza_overlay_title_passport", "string", context!!.packageName)
                if (identifier != 0) {
                    overlayTitle?.text = resources.getString(identifier)
                }
            }
            if (title.first == R.string.gallaza_document_and_face_camera_preview_session_information_overlay_title_document_step_passport_cover) {
                val identifier = resources.getIdentifier("gallaza_overlay_title_passport_cover", "string", context!!.packageName)
                if (identifier != 0) {
                    overlayTitle?.text = resources.getString(identifier)
                }
            }
            if (title.first == R.string.gallaza_document_and_face_camera_preview_session_information_overlay_title_document_step_utility_bill) {
                val identifier = resources.getIdentifier("gallaza_overlay_title_utility_bill", "string", context!!.packageName)
                if (identifier != 0) {
                    overlayTitle?.text = resources.getString(identifier)
                }
            }
            if (title.first == R.string.gallaza_document_and_face_camera_preview_session_information_overlay_title_document_step_default_front) {
                val identifier = resources.getIdentifier("front_document_element_text", "string", context!!.packageName)
                if (identifier != 0) {
                    overlayTitle?.text = resources.getString(identifier)
                }
            }
            if (title.first == R.string.gallaza_document_and_face_camera_preview_session_information_overlay_title_document_step_default_back) {
                val identifier = resources.getIdentifier("back_document_element_text", "string", context!!.packageName)
                if (identifier != 0) {
                    overlayTitle?.text = resources.getString(identifier)
                }
            }
        }
    }

    /**
     * The array needs at least two entries. If index 1 is 0, index 0 is shown as plain text.
     * Otherwise index 1 is resolved and wrapped by buildMessage; for example, a document name such
     * as Passport becomes part 0, then " Passport ", then part 2.
     */
    internal fun updateInformationText(resIdArray: IntArray) {
        if (resIdArray[1] == 0) {
            cameraSessionInfoText!!.text = resources.getString(resIdArray[0])
        } else {
            val text = resources.getString(resIdArray[1])
            cameraSessionInfoText!!.text = buildMessage(text)
        }
    }

    /**
     * Makes the information text and overlay title visible, then mirrors two LiveData flags.
     * Hiding uses INVISIBLE, so the capture button and overlay keep their layout space. Null
     * emissions are ignored.
     */
    private fun observeButtonVisibility(){
        if(cameraSessionInfoText != null) cameraSessionInfoText!!.visibility = View.VISIBLE
        if(overlayTitle != null) overlayTitle!!.visibility = View.VISIBLE

        cameraViewModel.buttonVisibility().observe(viewLifecycleOwner!!, Observer<Boolean>{
            buttonVisible ->
            if(buttonVisible != null){
                takePictureButton!!.visibility = if(buttonVisible){
                    View.VISIBLE
                }else{
                    View.INVISIBLE
                }
            }
        })
        cameraViewModel.overlayVisibility().observe(viewLifecycleOwner!!, Observer<Boolean>{
            overlayVisible ->
            if(overlayVisible != null){
                overlayImage!!.visibility = if(overlayVisible){
                    View.VISIBLE
                }else{
                    View.INVISIBLE
                }
            }
        })
    }

    /**
     * Stores the ratio, then defers the overlay layout to the next pre-draw pass, when the root
     * has been measured.
     */
    internal fun setAspectRatio(aspectRatio: Float) {
        if (focusView != null) {
            focusView!!.visibility = View.VISIBLE
        }
        previewAspectRatio = aspectRatio.toDouble()
        rootView!!.viewTreeObserver.addOnPreDrawListener(preDrawListener)
    }

    /**
     * The offsets are fractions of the root size; multiplying them by the overlay parent's size
     * gives pixel margins. For example, 0.1 and 0.1 on a 1080x1920 parent give 108 px on the sides
     * and 192 px top and bottom. The same margins on opposite edges centre the overlay in the
     * visible area.
     */
    private fun updateOverlayMargins(horizontalOffset: Double, verticalOffset : Double, previewAspectRatio: Double){
        val params = overlayImage!!.layoutParams as ConstraintLayout.LayoutParams
        val parent : ConstraintLayout
        parent = overlayImage!!.parent as ConstraintLayout
        val parentWidth : Int = parent.width
        val parentHeight : Int = parent.height
        val sideMargin = (parent.width * horizontalOffset).toInt()
        val topBottomMargin = (parent.height * verticalOffset).toInt()
        params.setMargins(sideMargin, topBottomMargin, sideMargin, topBottomMargin)
        overlayImage!!.layoutParams = params
        val shape = customShapeView
        if(shape != null){
            if(shape is CustomViewHolder){
                // The guide rectangle is drawn only when the child is a CustomViewHolder. The crop
                // offsets below are computed for any child view.
                computeRect(parentWidth, parentHeight, sideMargin, topBottomMargin)
                shape.setValuesForRectangle(rectLeft, rectTop, rectRight, rectBottom)
                shape.invalidate()
            }
            // Compute variables needed to transfer the bitmap to be cropped.

            computeOffsets(topBottomMargin, sideMargin, parentHeight, parentWidth)
        }
    }

    /**
     * These fields become the crop frame in handlePhoto: cropLeft and cropTop, then cropWidth and
     * cropHeight in the right and bottom places, as ImageUtils.rotateAndCrop reads them. For
     * example, with topMargin 192, sideMargin 108 and a 1080x1920 parent, the frame is
     * (0, 84, 1080, 1752). The crop spans the full width and is vertically inset by the
     * difference between the two margins.
     */
    private fun computeOffsets(topMargin: Int, sideMargin: Int, parentHeight: Int, parentWidth: Int) {
        cropTop = topMargin - sideMargin
        cropHeight = parentHeight - 2 * topMargin + 2 * sideMargin
        cropWidth = parentWidth
        cropLeft = 0
    }

    /**
     * If the 5 dp converts to 15 px, a 1080x1920 parent with margins 108 and 192 gives left 987
     * and right 93 before the swap. After the swap the rectangle is (93, 177, 987, 1743): the
     * overlay area grown by 15 px on every side. The swap keeps rectLeft no greater than
     * rectRight.
     */
    private fun computeRect(parentWidth: Int, parentHeight: Int, sideMargin: Int, topMargin: Int) {
        rectLeft  = parentWidth - sideMargin + DpToPixelConverter.dpToPx(marginDp)
        rectRight = sideMargin - DpToPixelConverter.dpToPx(marginDp)
        rectBottom = parentHeight - topMargin + DpToPixelConverter.dpToPx(marginDp)
        rectTop = topMargin - DpToPixelConverter.dpToPx(marginDp)

        if(rectLeft > rectRight){
            val tmp : Int
            tmp = rectLeft
            rectLeft = rectRight
            rectRight = tmp
        }
    }

    /**
     * The back text and arrow always close the screen. The second text and image close it only in
     * the mode without instructions, and only when the second text is visible. In that mode
     * backTextSecond must already have been bound by setupInstructions.
     */
    internal fun setupBackButtons() {
        backText!!.setOnClickListener { close() }
        if (!withInstructions) {
            if (backTextSecond!!.visibility == View.VISIBLE) {
                backTextSecond!!.setOnClickListener { close() }
            }
        }
        backArrow!!.setOnClickListener { close() }
        if (!withInstructions) {
            if (backTextSecond!!.visibility == View.VISIBLE) {
                backImage!!.setOnClickListener { close() }
            }
        }
    }

    /**
     * The observers act only on a true value. The enabled flag may start frame capture and resets
     * navigation to its enabled layout. A reset returns the pager to page 0, rebuilds the
     * instructions layout and then empties instructionHandler; because that comes after
     * setupInstructions, any expansion it just posted is cancelled too.
     */
    private fun setupListeners(){
        cameraViewModel.takePictureEnabledLiveData().observe(viewLifecycleOwner!!, Observer<Boolean> {
            enabled ->
            if(enabled != null && enabled){
                recordIdentificationIfNeeded()
                updateNavigationButtons(true)
            }
        })
        cameraViewModel.pageResetData().observe(viewLifecycleOwner!!, Observer<Boolean> {
            pagerReset ->
            if(pagerReset != null && pagerReset){
                recordIdentificationIfNeeded()
                instructionsPager!!.currentItem = 0
                updateNavigationButtons(false)
                setupInstructions(instructionMessageIds)
                instructionHandler.removeCallbacksAndMessages(null)
            }
        })
        // Registration works here because onActivityCreated runs setupTopSheet before
        // setupListeners.
        topSheetBehavior?.setBottomSheetCallback(sheetCallback)

        // Button visibility is decided from the page the pager is on before it moves. With 4
        // pages, a click on page 2 hides next, shows done and then moves to page 3. onPageSelected
        // applies the same visibility rules again after the move.
        nextPageButton!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (instructionsPager!!.currentItem == 0) {
                    previousPageButton!!.visibility = View.INVISIBLE
                } else {
                    previousPageButton!!.visibility = View.VISIBLE
                }
                if (instructionsPager!!.currentItem == instructionsAdapter!!.count - 2) {
                    nextPageButton!!.visibility = View.GONE
                    doneButton!!.visibility = View.VISIBLE
                } else {
                    nextPageButton!!.visibility = View.VISIBLE
                    doneButton!!.visibility = View.GONE
                }
                instructionsPager!!.setCurrentItem(wrapPageIndex(1), true)
            }
        })

        // Moves back one page. wrapPageIndex keeps the index at 0 rather than going negative. The
        // previous button is then shown only when the new page is not the first, and next is
        // always shown.
        previousPageButton!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                instructionsPager!!.setCurrentItem(wrapPageIndex(-1), true)
                if (instructionsPager!!.currentItem == 0) {
                    previousPageButton!!.visibility = View.INVISIBLE
                } else {
                    previousPageButton!!.visibility = View.VISIBLE
                }
                nextPageButton!!.visibility = View.VISIBLE
            }
        })

        doneButton!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                topSheetBehavior!!.state = TopSheetBehavior.STATE_COLLAPSED
            }
        })

        // The position indexes instructionList directly, so the list must match the adapter count.
        // That holds as long as the list is not replaced after setupPager.
        instructionsPager!!.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageSelected(position: Int) {
                currentTitleView!!.text = instructionList!![position].instructionTitle
                currentContentView!!.text = instructionList!![position].instructionText
                if (position == 0) {
                    previousPageButton!!.visibility = View.INVISIBLE
                } else {
                    previousPageButton!!.visibility = View.VISIBLE
                }
                if (position == instructionsAdapter!!.count - 1) {
                    nextPageButton!!.visibility = View.GONE
                    doneButton!!.visibility = View.VISIBLE
                } else {
                    nextPageButton!!.visibility = View.VISIBLE
                    doneButton!!.visibility = View.GONE
                }
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })

        // Toggles between expanded and collapsed. Every other state also leads to expanded.
        expandButton!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (topSheetBehavior!!.state == TopSheetBehavior.STATE_EXPANDED) {
                    topSheetBehavior!!.state = TopSheetBehavior.STATE_COLLAPSED
                } else {
                    topSheetBehavior!!.state = TopSheetBehavior.STATE_EXPANDED
                }
            }
        })

        // Tapping the expanded sheet collapses it. sheetCallback makes the root clickable only
        // while the sheet is expanded.
        topSheetRoot!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                topSheetBehavior!!.state = TopSheetBehavior.STATE_COLLAPSED
            }
        })
    }

    /**
     * The LiveData values are copied onto isEnabled for the capture and upload buttons. The upload
     * button may be missing from the layout, so it is null-checked.
     */
    private fun observeEnabledState(){
        cameraViewModel.takePictureEnabled().observe(viewLifecycleOwner!!, Observer<Boolean> {
            takePictureEnabled ->
            if(takePictureEnabled != null){
                takePictureButton!!.isEnabled = takePictureEnabled
            }
        })
        cameraViewModel.uploadEnabled().observe(viewLifecycleOwner!!, Observer<Boolean> {
            uploadEnabled ->
            if(uploadEnabled != null && uploadButton != null){
                uploadButton!!.isEnabled = uploadEnabled
            }
        })
    }

    /**
     * Attached only when a focus view was bound. The touch listener set in onActivityCreated
     * decides whether a touch ever reaches it.
     */
    private fun setFocusClickListener(){
        if(focusView != null){
            focusView!!.setOnClickListener(FocusClickListener(this))
        }
    }

    /**
     * Both buttons cancel pending frame-capture tasks and stop the running and focus-lock flags
     * before acting. Capture also hides the instructions and asks the processor for a bitmap.
     * Upload marks the camera not ready and upload as selected, then opens the system image
     * picker.
     */
    private fun setupButtons(){
        takePictureButton!!.setOnClickListener {
            photoHandler.removeCallbacksAndMessages(null)
            cameraViewModel.setCameraRunning(false)
            cameraViewModel.setFocusLocked(false)
            cameraViewModel.setInstructionsVisible(false)
            if (activity != null) {
                takePicture()
            }

        }
        if(uploadButton != null) {
            uploadButton!!.setOnClickListener {
                if (activity != null) {
                    photoHandler.removeCallbacksAndMessages(null)
                    cameraViewModel.setCameraRunning(false)
                    cameraViewModel.setFocusLocked(false)
                    cameraViewModel.setReady(false)
                    cameraViewModel.setUploadSelected(true)
                    //open upload gallery
                    val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                    // The pick is started from the activity, not from this fragment.
                    activity?.startActivityForResult(intent, pickImageRequestCode)
                }
            }
        }
    }

    /**
     * Starts frame capture when the partner has identification recording enabled.
     */
    private fun recordIdentificationIfNeeded(){
        val partnerInfo = cameraViewModel.partnerInfo
        // recordIdentification is compared with true, so null counts as off. Each call posts one
        // more FrameCaptureTask, and the capture, upload and pause paths remove the pending ones.
        if(partnerInfo != null && partnerInfo.recordIdentification == true) {
            val frameCaptureTask = FrameCaptureTask(this)
            photoHandler.post(frameCaptureTask)
        }
    }

    /**
     * The bitmap is requested only while a camera session exists. photoProcessor must be non-null
     * because of the !! assertion.
     */
    private fun takePicture(){
        if(fotoapparat != null){
            photoProcessor!!.requestBitmap(PhotoCaptureCallback(this))
        }
    }

    /**
     * May be called off the main thread, so the work is moved to the UI thread. The views, the
     * activity and the current step are checked again inside the runnable because the fragment can
     * lose them between posting and running.
     */
    internal fun handlePhoto(photo: BitmapPhoto, isPreview: Boolean?) {
        if (cameraView == null || activity == null) return
        activity!!.runOnUiThread(Runnable {
            if(activity == null || cameraView == null || cameraViewModel.currentStepUi.value == null) return@Runnable
            // The crop fields go into the RectF constructor's left, top, right and bottom slots.
            // The crop frame is interpreted against cameraViewSize and the stored preview ratio.
            val cropped : Bitmap   = ImageUtils.rotateAndCrop(photo,
                    cameraViewSize,
                    RectF(
                            cropLeft.toFloat(),
                            cropTop.toFloat(),
                            cropWidth.toFloat(),
                            cropHeight.toFloat()),
                    previewAspectRatio)

            // isPreview must not be null here: the camera path passes whatever its callback
            // supplies, and the gallery path passes true.
            val cropResult = CropResult(
                    cropped,
                    cameraViewModel.selectedDocumentName(),
                    rectRight,
                    rectLeft,
                    rectTop,
                    rectBottom,
                    isPreview!!)
            cameraViewModel.setCropResult(cropResult)
            // The crop result is stored before resultFragmentVisible is set to true, so observers
            // reacting to the flag can read the result.
            cameraViewModel.resultFragmentVisible.value = true

        })

    }

    /**
     * Without an activity it returns an empty builder. Otherwise it joins three spans: message
     * part 0, the document name padded with one space on each side, and message part 2. With
     * instructions all three spans are white; without them the outer parts are black and only the
     * document name is white.
     */
    private fun buildMessage(selectedDocument: String): SpannableStringBuilder {
        val sb = SpannableStringBuilder()
        if (activity == null) {
            sb.append("")
            return sb
        }
        if(withInstructions) {
            //part 1 message
            val partThemeColor = ForegroundColorSpan(ContextCompat.getColor(activity!!, R.color.gallazaWhite))
            sb.append(spanText(partThemeColor, resources.getString(R.string.gallaza_document_camera_preview_session_message_part_0_document_type_default)))
            //part 2 message
            val documentTypeColor = ForegroundColorSpan(ContextCompat.getColor(activity!!, R.color.gallazaWhite))
            sb.append(spanText(documentTypeColor, " $selectedDocument "))

            //part 3 message
            val partTwoColor = ForegroundColorSpan(ContextCompat.getColor(activity!!, R.color.gallazaWhite))
            sb.append(spanText(partTwoColor, resources.getString(R.string.gallaza_document_camera_preview_session_message_part_2_document_type_default)))
        }else{
            // part 1 message
            val partOneColor = ForegroundColorSpan(ContextCompat.getColor(activity!!, R.color.gallazaBlack))
            sb.append(spanText(partOneColor, resources.getString(R.string.gallaza_document_camera_preview_session_message_part_0_document_type_default)))

            // part 2 message
            val documentTypeColor = ForegroundColorSpan(ContextCompat.getColor(activity!!, R.color.gallazaWhite))
            sb.append(spanText(documentTypeColor, " $selectedDocument "))

            // part 3 message
            val partTwoColor = ForegroundColorSpan(ContextCompat.getColor(activity!!, R.color.gallazaBlack))
            sb.append(spanText(partTwoColor, resources.getString(R.string.gallaza_document_camera_preview_session_message_part_2_document_type_default)))
        }
        return sb
    }

    /**
     * The colour span covers the whole string. SPAN_EXCLUSIVE_EXCLUSIVE keeps it from spreading to
     * text appended right next to it in the builder.
     */
    private fun spanText(span: ForegroundColorSpan, text: String): SpannableString {
        val spannableString = SpannableString(text)
        spannableString.setSpan(span, 0, spannableString.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return spannableString
    }

    /**
     * Applies the bold typeface to the back text, the overlay title and the information text, and
     * changes nothing when that typeface is null. All three views must be bound when this is
     * called.
     */
    private fun applyTypeface(typeface: Typeface?, customBoldTypeface: Typeface?){
        if(customBoldTypeface == null) return
        backText!!.typeface = customBoldTypeface
        overlayTitle!!.typeface = customBoldTypeface
        cameraSessionInfoText!!.typeface = customBoldTypeface
    }

    @Suppress("DEPRECATION")
    private fun applyColors(){
        val activity : FragmentActivity? = activity
        if(activity == null) return
        if(cameraViewModel.partnerInfo != null) {
            if (cameraViewModel.partnerInfo!!.canUpload!!) {
                uploadButton?.visibility = View.VISIBLE
            } else {
                uploadButton?.visibility = View.GONE
            }
        }else{
            uploadButton?.visibility = View.GONE
        }
        if(withInstructions){
            cameraSessionInfoText!!.setTextColor(ContextCompat.getColor(activity, R.color.gallazaWhite))
        }else {
            cameraSessionInfoText!!.setTextColor(ContextCompat.getColor(activity, R.color.gallazaDocumentsCameraSessionInformationTextViewColor))
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (withInstructions) {
                val drawable = backArrow!!.drawable
                DrawableCompat.setTint(drawable,
                        ContextCompat.getColor(activity, R.color.gallazaWhite))

            } else {
                val drawable = backArrow!!.drawable
                DrawableCompat.setTint(drawable,
                        ContextCompat.getColor(activity, R.color.gallazaDocumentsCameraSessionBackArrowColor))
            }
        } else {
            // Before API 22, mutate gives this drawable its own state. The colour filter therefore
            // does not change other views that share the same resource drawable.
            if(withInstructions){
                val drawable = backArrow!!.drawable
                val mutatedDrawable = drawable.mutate()
                mutatedDrawable.setColorFilter(ContextCompat.getColor(activity, R.color.gallazaWhite), PorterDuff.Mode.SRC_IN)
            }else{
                val drawable = backArrow!!.drawable
                val mutatedDrawable = drawable.mutate()
                mutatedDrawable.setColorFilter(ContextCompat.getColor(activity, R.color.gallazaDocumentsCameraSessionBackArrowColor), PorterDuff.Mode.SRC_IN)
            }
        }
        if(withInstructions) {
            backText!!.setTextColor(resources.getColor(R.color.gallazaWhite))
        } else {
            backText!!.setTextColor(resources.getColor(R.color.gallazaDocumentsCameraSessionBackTextViewColor))
        }

    }

    /**
     * The behaviour is attached to topSheetRoot. The helper adjusts the instruction text and pager
     * layout only in instructions mode.
     */
    private fun setupTopSheet(){
        topSheetBehavior = TopSheetBehavior.from(topSheetRoot!!)

        if(withInstructions && instructionsHelper != null){
            instructionsHelper!!.adjustLayout(this.context!!, currentContentView!!, currentTitleView!!, instructionsPager!!)
        }
    }

    /**
     * The offscreen limit is one more than the page count, so the pager keeps every page alive.
     * Dot tabs follow the pager. The sheet is expanded 500 ms later unless the step needs no
     * instructions.
     */
    internal fun setupPager(){
        val tabLayout : TabLayout = rootView!!.findViewById(R.id.gallaza_tabLayout_instructions_viewpager_dots)
        instructionsAdapter =
                InstructionPagerAdapter(childFragmentManager,
                instructionList!!,
                currentTitleView!!,
                currentContentView!!,
                instructionList!!.size)
        instructionsPager!!.offscreenPageLimit = instructionList!!.size + 1
        val pageMargin = dpToPx(20)
        instructionsPager!!.pageMargin = pageMargin
        instructionsPager!!.adapter = instructionsAdapter
        tabLayout.setupWithViewPager(instructionsPager, true)

        if(instructionViewModel.instructionEnum() != InstructionEnum.INSTRUCTION_NOT_NEEDED){
            instructionHandler.postDelayed({
                topSheetBehavior?.state = TopSheetBehavior.STATE_EXPANDED }, 500)
        }

    }

    /**
     * Binds the second back controls and shows them only in the mode without instructions, where
     * the top sheet is hidden. A PASSPORT step overrides both modes: it shows the sheet, swaps to
     * the information text view with the instructions suffix, fills and whitens it, and expands
     * the sheet after 500 ms. cameraInfo must be non-null for that step.
     */
    internal fun setupInstructions(cameraInfo : IntArray?) {
        if (withInstructions) {
            backImage = rootView!!.findViewById(R.id.backImage)
            backTextSecond = rootView!!.findViewById(R.id.back_text_view)
            backImage!!.visibility = View.GONE
            backTextSecond!!.visibility = View.GONE
        } else {
            topSheetRoot!!.visibility = View.GONE
            backImage = rootView!!.findViewById(R.id.backImage)
            backTextSecond = rootView!!.findViewById(R.id.back_text_view)
            backImage!!.visibility = View.VISIBLE
            backTextSecond!!.visibility = View.VISIBLE
        }
        if (instructionViewModel.instructionEnum() == InstructionEnum.PASSPORT) {
            backImage!!.visibility = View.GONE
            backTextSecond!!.visibility = View.GONE
            topSheetRoot!!.visibility = View.VISIBLE
            cameraSessionInfoText!!.visibility = View.GONE
            // From here on, every use of cameraSessionInfoText targets the instructions variant,
            // and the original view stays hidden.
            cameraSessionInfoText = rootView!!.findViewById(R.id.camera_session_information_text_view_with_instructions)
            cameraSessionInfoText!!.visibility = View.VISIBLE
            if (cameraInfo!![1] == 0) {
                cameraSessionInfoText!!.text = resources.getString(cameraInfo[0])
            } else {
                val text = resources.getString(cameraInfo[1])
                cameraSessionInfoText!!.text = buildMessage(text)
            }
            cameraSessionInfoText!!.setTextColor(Color.WHITE)
            backText!!.setTextColor(Color.WHITE)
            val drawable = backArrow!!.drawable
            DrawableCompat.setTint(drawable,
                    ContextCompat.getColor(activity!!, R.color.gallazaWhite))
            instructionHandler.postDelayed({
                    topSheetBehavior!!.state = TopSheetBehavior.STATE_EXPANDED
            }, 500)
        }
    }

    /**
     * Returns early when no list is set. Enabled mode shows next and hides previous. Otherwise,
     * with 3 pages, page 2 hides next and shows previous, page 0 shows next and hides previous,
     * and page 1 shows both.
     */
    private fun updateNavigationButtons(takePictureEnabled : Boolean){
        if(instructionList == null) return
        if (takePictureEnabled) {
            nextPageButton!!.visibility = View.VISIBLE
            previousPageButton!!.visibility = View.INVISIBLE
        } else {
            if (instructionsPager!!.currentItem == instructionList!!.size - 1) {
                nextPageButton!!.visibility = View.INVISIBLE
            } else if (instructionsPager!!.currentItem == 0) {
                nextPageButton!!.visibility = View.VISIBLE
                previousPageButton!!.visibility = View.INVISIBLE
                return
            } else {
                nextPageButton!!.visibility = View.VISIBLE
            }
            previousPageButton!!.visibility = View.VISIBLE
        }
    }

    /**
     * Adds delta to the current page, clamps negative results to 0 and wraps results at or past
     * the count. With 4 pages, moving +1 from page 3 gives 0, and -1 from page 0 gives 0. The
     * adapter count must be positive.
     */
    private fun wrapPageIndex(delta: Int): Int {
        val current = instructionsPager!!.currentItem
        val size = instructionsPager!!.adapter!!.count
        val next = current + delta
        return if (next < 0) 0
        else abs(next % size)
    }

    /**
     * Scales by the screen's physical horizontal dpi over the 160 dpi baseline. At an xdpi of 480,
     * 20 dp becomes 60 px.
     */
    private fun dpToPx(dp: Int): Int {
        return Math.round(dp * (activity!!.resources.displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT))
    }

    /**
     * onStateChanged acts only in instructions mode, and it looks up the instructions title view
     * by id on every call. Collapsed restores the back controls, capture button, rounded
     * background and, when allowed, upload, and makes the root non-clickable. Expanded hides those
     * controls and makes the root clickable so a tap collapses it.
     */
    private var sheetCallback : TopSheetBehavior.TopSheetCallback? = object : TopSheetBehavior.TopSheetCallback() {
        override fun onStateChanged(bottomSheet: View, newState: Int) {
            if(rootView == null) return
            if(withInstructions) {
                val cameraSessionTitle =
                    rootView!!.findViewById<TextView>(R.id.camera_session_information_text_view_with_instructions)
                when (newState) {
                    TopSheetBehavior.STATE_COLLAPSED -> {
                        expandButton!!.setImageResource(R.drawable.gallaza_ic_instructions_arrow_expand_more)
                        cameraSessionTitle.visibility = View.VISIBLE
                        currentContentView!!.visibility = View.INVISIBLE
                        backText!!.visibility = View.VISIBLE
                        backArrow!!.visibility = View.VISIBLE

                        takePictureButton!!.visibility = View.VISIBLE
                        topSheetRoot?.setBackgroundResource(R.drawable.gallaza_custom_drawable_instructions_background_rounded_corners)
                        if(cameraViewModel.partnerInfo != null){
                            val canUpload: Boolean = cameraViewModel.partnerInfo!!.canUpload
                            if (canUpload && uploadButton != null) {
                                uploadButton!!.visibility = View.VISIBLE
                            }
                        }
                        topSheetRoot?.isClickable = false
                    }

                    TopSheetBehavior.STATE_EXPANDED -> {
                        topSheetBehavior!!.state = TopSheetBehavior.STATE_EXPANDED
                        expandButton!!.setImageResource(R.drawable.gallaza_ic_instructions_arrow_expand_less)
                        cameraSessionTitle.visibility = View.GONE
                        currentContentView!!.visibility = View.VISIBLE
                        doneButton!!.visibility = View.GONE

                        backText!!.visibility = View.GONE
                        backArrow!!.visibility = View.GONE

                        takePictureButton!!.visibility = View.INVISIBLE
                        uploadButton?.visibility = View.INVISIBLE

                        topSheetRoot?.setBackgroundResource(R.drawable.gallaza_custom_drawable_instructions_background_without_rounded_corners)

                        topSheetRoot?.isClickable = true

                    }
                }
            }
        }

        // A drag from expanded that passes 0.7 applies the expanded layout. A drag from collapsed
        // at or below 0.3 applies the collapsed layout. A null direction does nothing. Unlike
        // onStateChanged, this is not limited to instructions mode.
        override fun onSlide(bottomSheet: View, slideOffset: Float, fromExpanded: Boolean?) {
            if(fromExpanded != null) {
                if (fromExpanded) {
                    if (slideOffset > 0.7) {
                        topSheetBehavior!!.state = TopSheetBehavior.STATE_EXPANDED
                        expandButton!!.setImageResource(R.drawable.gallaza_ic_instructions_arrow_expand_less)
                        cameraSessionInfoText!!.visibility = View.GONE

                        currentContentView!!.visibility = View.VISIBLE
                        doneButton!!.visibility = View.GONE

                        backText!!.visibility = View.GONE
                        backArrow!!.visibility = View.GONE

                        takePictureButton!!.visibility = View.INVISIBLE
                        uploadButton?.visibility = View.INVISIBLE

                        topSheetRoot!!.setBackgroundResource(R.drawable.gallaza_custom_drawable_instructions_background_without_rounded_corners)

                        topSheetRoot!!.isClickable = true
                    }
                } else {
                    if (slideOffset <= 0.3) {
                        topSheetBehavior!!.state = TopSheetBehavior.STATE_COLLAPSED
                        expandButton!!.setImageResource(R.drawable.gallaza_ic_instructions_arrow_expand_more)
                        cameraSessionInfoText!!.visibility = View.VISIBLE
                        currentContentView!!.visibility = View.INVISIBLE
                        backText!!.visibility = View.VISIBLE
                        backArrow!!.visibility = View.VISIBLE

                        takePictureButton!!.visibility = View.VISIBLE

                        topSheetRoot!!.setBackgroundResource(R.drawable.gallaza_custom_drawable_instructions_background_rounded_corners)

                        if(cameraViewModel.partnerInfo != null){
                            if (cameraViewModel.partnerInfo!!.canUpload!! && uploadButton != null) {
                                uploadButton!!.visibility = View.VISIBLE
                            }
                        }

                        topSheetRoot!!.isClickable = false
                    }
                }
            }
        }

    }

    /**
     * The delayed start in onResume goes through this getter, so it reads the field when the task
     * runs and sees null after onDestroyView.
     */
    fun getFotoapparat(): Fotoapparat?{
        return fotoapparat
    }

    /**
     * The listener is set only when the host context implements CloseListener, and onDetach clears
     * it. A call outside that window throws.
     */
    fun close(){
        listener!!.onCloseRequested(true)
    }

    interface CloseListener{
        fun onCloseRequested(onCloseRequested : Boolean)
    }

    /**
     * Vector support is switched on before super.onCreate so vector drawables loaded from
     * resources inflate on older API levels. The activity must be present: the view models are
     * obtained with the !! assertion.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        super.onCreate(savedInstanceState)

        // The frame processor is created on every creation, a restore from saved state included, so
        // initFotoapparat and takePicture always have one.
        if (activity != null) {
            photoProcessor = ImageFrameProcessor(activity)
        }
        cameraViewModel = ViewModelProviders.of(activity!!).get(CameraViewModel::class.java)
        instructionViewModel = ViewModelProviders.of(activity!!).get(InstructionViewModel::class.java)
        instructionsHelper = InstructionsLayoutHelper()
    }

    /**
     * The same layout is always inflated. Instructions mode is chosen only when a current step
     * exists and needs instructions; bindViews then runs first, and the information text is
     * rebound to the instructions variant.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.gallaza_document_camera_preview_session_fragment_with_instructions, container, false)
        if(cameraViewModel.currentStepUi.value != null){
            if(cameraViewModel.currentStepUi.value!!.instructionEnum != InstructionEnum.INSTRUCTION_NOT_NEEDED){
                withInstructions = true
                bindViews(rootView!!)
                cameraSessionInfoText = rootView!!.findViewById(R.id.camera_session_information_text_view_with_instructions)
            }else{
                bindViews(rootView!!)
            }
        }else{
            bindViews(rootView!!)
        }
        return rootView
    }

    /**
     * applyColors runs after onCreateView, so withInstructions is already settled.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        cameraViewModel.setInstructionsVisible(true)
        cameraViewModel.setReady(true)
        applyColors()
    }


    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    /**
     * A host that does not implement CloseListener leaves listener null.
     */
    override fun onAttach(context: Context?) {
        super.onAttach(context)
        if(context is DocumentCameraSessionFragment.CloseListener){
            this.listener = context
        }
    }

    override fun onDetach(){
        super.onDetach()
        if(listener != null){
            listener = null
        }
    }

    /**
     * The top sheet is created before setupListeners registers its callback. The capture icon is
     * replaced by a named drawable when the package defines one. Typefaces come from the
     * controller's global settings when they exist.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setupTopSheet()
        setupButtons()
        val identifier : Int = this.context!!.resources.getIdentifier("gallaza_make_photo", "drawable", this.context!!.packageName)
        if(identifier != 0){
            if(takePictureButton != null){
                takePictureButton!!.setImageDrawable(ContextCompat.getDrawable(activity!!, identifier))
            }
        }

        if (GallazaController.getInstance().settings != null) {
            val gallazaSettings = GallazaController.getInstance().settings
            applyTypeface(gallazaSettings.customRegularFont, gallazaSettings.customBoldTypeFace)
        }

        // When focusTapEnabled is set, the touch listener returns false, so the click listener
        // added next still fires.
        focusView?.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View, event: MotionEvent): Boolean {
                if (focusTapEnabled.get()) {
                    if (event.action == MotionEvent.ACTION_DOWN && cameraViewModel.touchLocked().value != null) {
                        if (!(cameraViewModel.touchLocked().value!!) && focusTapEnabled.get()) {
                            return false
                        }
                    }
                    return false
                }
                return true
            }

        })
        setFocusClickListener()


        // All observers are registered after the view exists, so they can touch bound views.
        observeButtonVisibility()
        observeEnabledState()
        observeCameraStatus()

        setupListeners()
    }

    /**
     * Only logs the destroy event.
     */
    override fun onDestroy() {
        super.onDestroy()
        LoggingHelper.LogLifecycleInfo("onDestroyDocumentCameraSession")
        LoggingHelper.LogLifecycleInfo("onDocumentCameraDestroy")
    }

    /**
     * Stops the preview, drops pending frame-capture tasks and marks the camera as neither running
     * nor active.
     */
    override fun onPause() {
        super.onPause()
        fotoapparat!!.stop()
        photoHandler.removeCallbacksAndMessages(null)
        cameraViewModel.setCameraRunning(false)
        cameraViewModel.setActive(false)
        LoggingHelper.LogLifecycleInfo("onDocumentCameraPause")
    }

    override fun onStop() {
        super.onStop()
        LoggingHelper.LogLifecycleInfo("onDocumentCameraStop")
        LoggingHelper.onStop(DocumentCameraSessionFragment::class.java.simpleName)
    }

    /**
     * A new session is built on every start and replaces the previous reference.
     */
    override fun onStart() {
        super.onStart()
        initFotoapparat()
        LoggingHelper.LogLifecycleInfo("onDocumentCameraStart")
        LoggingHelper.onStart(DocumentCameraSessionFragment::class.java.simpleName)
    }

    /**
     * Navigation is reset to its disabled layout. The camera starts 100 ms later on a fresh
     * Handler, which onDestroyView does not clear, and frame capture may begin with it.
     */
    override fun onResume() {
        super.onResume()
        updateNavigationButtons(false)

        LoggingHelper.LogLifecycleInfo("onDocumentCameraResume")

        Handler().postDelayed({
            if(getFotoapparat() != null){
                getFotoapparat()!!.start()
                recordIdentificationIfNeeded()
            }
        }, 100)
    }

    /**
     * The pre-draw listener is removed and dropped, the sheet callback is detached, and view and
     * camera references are released. The host activity must be a CameraPreviewActivity or the
     * cast throws. Custom shape children are removed, and four handlers are emptied.
     */
    override fun onDestroyView() {
        if(preDrawListener != null){
            rootView!!.viewTreeObserver.removeOnPreDrawListener(preDrawListener)
        }
        LoggingHelper.onDestroyView(DocumentCameraSessionFragment::class.java.simpleName)
        preDrawListener = null
        super.onDestroyView()

        topSheetBehavior?.setBottomSheetCallback(null)
        focusView = null
        cameraView = null
        fotoapparat = null
        backText = null
        backTextSecond = null
        backArrow = null
        backImage = null

        if(preDrawListener != null){
            rootView!!.viewTreeObserver.removeOnPreDrawListener(preDrawListener)
        }
        preDrawListener = null
        if(cameraSessionInfoText != null){
            cameraSessionInfoText = null
        }
        if(takePictureButton != null){
            takePictureButton = null
        }
        if(uploadButton != null){
            uploadButton = null
        }

        (activity as CameraPreviewActivity).setSupportActionBar(null)
        if(customShapesLayout != null){
            val childCount = customShapesLayout!!.childCount
            // The child count is read once, and children are removed from the last one down, so
            // each removal leaves the lower indices in place.
            for(index in childCount - 1 downTo 0){
                if(customShapesLayout!!.getChildAt(index) != null){
                    customShapesLayout!!.removeViewAt(index)
                }
            }
            customShapesLayout = null
        }
        resultHandler.removeCallbacksAndMessages(null)
        timeoutHandler.removeCallbacksAndMessages(null)
        focusHandler.removeCallbacksAndMessages(null)
        overlayHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Any result that carries a data URI is decoded as a gallery image and handed on with rotation
     * 0 and isPreview true. A result without data returns immediately. A decoding failure that
     * throws IOException is printed and handled like a cancelled pick.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val uri = data?.data ?: return
        if (activity != null) {
            try {
                // The full-size image is loaded and then cropped by handlePhoto with the current
                // crop fields and preview ratio, just like a camera capture.
                val bitmap : Bitmap = MediaStore.Images.Media.getBitmap(
                        activity!!.contentResolver, uri)
                handlePhoto(BitmapPhoto(bitmap, 0), true)

            } catch (e: IOException) {
                e.printStackTrace()
                // An unreadable image counts as a cancelled pick: the camera is ready again.
                cameraViewModel.setCameraCancelled(true)
            }
        }
    }
}
