/*
 * Shows the outcome screen of an identification flow. It picks a layout, binds its views, then
 * watches activity-scoped view models for the authentication result, errors and photo upload
 * progress, and redraws the step icons, title, description and close button to match. Results come
 * in through resultObserver (LOADING, then SUCCESS polls). Once the server reports processing
 * FINISHED, handleResult branches on the identification status and either hands the result back to
 * CameraViewModel or shows an error screen or a manual review dialog. A shared finished flag, set
 * by the result and error observers, stops later upload updates from showing the info text.
 */
package app.authentication

import com.gallaza.idenfysdk.core.networking.Resource
import sdk.core.internal.results.domain.model.ResultData
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.DialogInterface
import android.os.Handler
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatDelegate
import android.support.v7.widget.AppCompatImageView
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.os.Bundle
import android.content.Context
import com.bumptech.glide.Glide
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaController
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaIdentificationResultsSettings
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaResultsSubtitleUISettings
import com.gallaza.gallazaSdk.SdkResponseModels.AutenticationResult.AuthenticationResultResponseInternal
import com.gallaza.gallazaSdk.SdkResponseModels.AutenticationResult.ErrorMessage
import com.gallaza.gallazaSdk.SdkResponseModels.GallazaError
import com.gallaza.gallazaSdk.SdkResponseModels.GallazaErrorResponse
import com.gallaza.gallazaSdk.core.ui.viewmodel.CameraViewModel
import com.gallaza.gallazaSdk.helpers.GallazaIdentificationStatus
import com.gallaza.gallazaSdk.helpers.enums.FontEnum
import com.gallaza.gallazaSdk.identificationresults.presentation.state.IdentificationResultsUploadedPhotosState
import com.gallaza.gallazaSdk.identificationresults.presentation.state.UploadState
import com.gallaza.gallazaSdk.identificationresults.ui.viewmodel.ResultViewModel
import com.gallaza.idenfysdk.core.domain.networkrepo.ErrorsHelper
import com.gallaza.idenfysdk.core.extensions.livedataextensions.ViewLifecycleFragment
import com.gallaza.idenfysdk.core.logging.LoggingHelper
import com.gallaza.idenfysdk.core.models.documentTypeData.Step
import com.gallaza.idenfysdk.core.networking.Status
import com.gallazaSdk.R
import java.util.Locale

/**
 * Both view models are fetched from the host activity, so the camera screens and this fragment
 * read and write the same state.
 */
class IdentificationResultsFragment : ViewLifecycleFragment() {
    /**
     * Supplies the auth result and error streams. It receives the outcome through
     * onAuthenticationResult, setError or finalAuthResultLiveData, depending on the branch taken
     * in handleResult.
     */
    private lateinit var cameraViewModel: CameraViewModel
    /**
     * Emits UploadState updates for the per-step photo uploads. It is told through
     * onStateChanged(true) once processing is finished.
     */
    private lateinit var resultViewModel: ResultViewModel

    /**
     * Set to true on every tap of the close button shown by showErrorState.
     */
    private var retryPending: Boolean = false

    /**
     * Every view reference stays null until bindViews runs in onCreateView. A host-supplied layout
     * may lack some ids, so every use goes through ?. and a missing view is simply skipped.
     */
    private var closeButton: Button? = null
    private var backPlaceholder: ImageView? = null
    private var frontPlaceholder: ImageView? = null
    private var facePlaceholder: ImageView? = null
    private var backProgress: ProgressBar? = null
    private var faceProgress: ProgressBar? = null
    private var frontProgress: ProgressBar? = null

    /**
     * Receives a host-provided spinner image through Glide in showLoadingState. It is hidden when
     * a success or error state is drawn.
     */
    private var loadingSpinner: ImageView? = null
    private var customResultsImage: AppCompatImageView? = null
    private var titleText: TextView? = null
    private var descriptionText: TextView? = null
    private var additionalInfoText: TextView? = null
    private var horizontalProgress: ProgressBar? = null
    private var additionalInfoProgress: ProgressBar? = null
    private var frontDocumentText: TextView? = null
    private var backPhotoText: TextView? = null
    private var facePhotoText: TextView? = null
    /**
     * Bound only when the custom identification layout is used. With the built-in step layouts it
     * stays null and updateSubtitle changes nothing.
     */
    private var subtitleText: TextView? = null
    /**
     * Holds the manual review dialog created in showManualReviewDialog.
     */
    private var dialog: AlertDialog? = null

    /**
     * Resource ids of host-provided drawables, looked up by name in onActivityCreated. A value of
     * 0 means the host app defines no such drawable, and each icon update then falls back to the
     * SDK's own drawable.
     */
    private var errorSpinnerRes: Int = 0
    private var successSpinnerRes: Int = 0
    private var loadingSpinnerRes: Int = 0

    /**
     * fadeOutUploadInfo waits fadeDelayMs (300 ms) and then fades the info text over
     * fadeDurationMs (900 ms). The text is therefore fully transparent about 1.2 s after uploads
     * finish.
     */
    private var fadeDurationMs: Long = 900L
    private var fadeDelayMs: Long = 300L

    /**
     * Becomes true once the server reports processing FINISHED or any error arrives. From then on
     * the upload observer only hides the info text and returns.
     */
    private var finished: Boolean = false

    /**
     * Taken from the attaching context when it implements ResultsHostListener. It is cleared in
     * both onStop and onDetach.
     */
    private var hostListener: ResultsHostListener? = null
    /**
     * Taken from the attaching context in onAttach. Retry taps in showErrorState call it; while it
     * is null such a tap does nothing.
     */
    private var retryListener: RetryListener? = null

    /**
     * Implemented by the host. The error state's close button calls onRetryRequested(true) only
     * when retrying is enabled and attempts remain.
     */
    interface RetryListener {
        fun onRetryRequested(retry: Boolean?)
    }

    /**
     * Declares no methods; onAttach only checks whether the context implements it.
     */
    interface ResultsHostListener

    /**
     * Looks up every view by id in the freshly inflated layout. Ids missing from a host layout
     * leave the field null.
     */
    private fun bindViews(view: View) {
        backPlaceholder = view.findViewById(R.id.back_pr_bar_place_holder)
        horizontalProgress = view.findViewById(R.id.horizontal_progress_bar)
        additionalInfoProgress = view.findViewById(R.id.gallaza_progress_bar_additional_information_progress)
        loadingSpinner = view.findViewById(R.id.custom_loading_spinner)
        customResultsImage = view.findViewById(R.id.custom_results_image_view)
        backPhotoText = view.findViewById(R.id.back_photo_text_view)
        frontDocumentText = view.findViewById(R.id.front_document_text_view)
        facePhotoText = view.findViewById(R.id.face_photo_text_view)
        frontPlaceholder = view.findViewById(R.id.front_pr_bar_place_holder)
        facePlaceholder = view.findViewById(R.id.face_pr_bar_place_holder)
        titleText = view.findViewById(R.id.titleTextView)
        descriptionText = view.findViewById(R.id.descriptionTextView)
        additionalInfoText = view.findViewById(R.id.gallaza_tv_identification_results_additional_information_description)
        backProgress = view.findViewById(R.id.progressBarBack)
        faceProgress = view.findViewById(R.id.progressBarFace)
        frontProgress = view.findViewById(R.id.progressBarFront)
        closeButton = view.findViewById(R.id.btnClose)

        // The close button starts hidden; only showErrorState makes it visible.
        closeButton?.visibility = View.INVISIBLE
    }

    private fun observeAuthResult() {
        // Must run after onCreateView, because the observer draws into the bound views. The !!
        // throws if viewLifecycleOwner is still null at this point.
        cameraViewModel.authResultLiveData.observe(viewLifecycleOwner!!, resultObserver)
    }

    private fun observeErrors() {
        // Registered alongside the result observer in onActivityCreated; the same
        // viewLifecycleOwner precondition applies.
        cameraViewModel.errorLiveData.observe(viewLifecycleOwner!!, errorObserver)
    }

    /**
     * Handles each auth result emission. LOADING shows the spinners and the loading subtitle.
     * Every SUCCESS emission refreshes the per-step icons, but only a processingStatus of FINISHED
     * (compared ignoring case) ends the flow. Null emissions and all other statuses are ignored.
     */
    private val resultObserver: Observer<Resource<AuthenticationResultResponseInternal>> =
        Observer { resource ->
            if (resource == null) return@Observer

            val status = resource.status

            // ERROR and any other status values fall through to the empty else branch; errors
            // reach the screen through errorObserver instead.
            when (status) {
                Status.LOADING -> {
                    updateSubtitle(
                        status,
                        GallazaController.getInstance()
                            .settings.gallazaUISettings.gallazaIdentificationResultsUISettings.gallazaResultsSubtitleUISettings
                    )
                    showLoadingState()
                }
                Status.SUCCESS -> {
                    val data = resource.data

                    if (data != null) {
                        // Runs for intermediate polls too, so steps that already have a verdict
                        // get their icon before processing finishes.
                        updateStepIcons(data)

                        // SUCCESS emissions with a null or different processing status only
                        // refresh the icons. Spinners for steps without a verdict keep running
                        // until a FINISHED emission arrives.
                        if ((resource.data.processingStatus != null)
                            && resource.data.processingStatus.equals("FINISHED", true)) {
                            // Setting finished here makes the upload observer stop touching the
                            // info text from now on.
                            finished = true
                            additionalInfoText?.visibility = View.INVISIBLE
                            // The final result is stored on the shared view model before the
                            // status is handled, so other screens can read it. The unknown-status
                            // branch of handleResult resets it to null.
                            cameraViewModel.authResult = resource.data
                            resultViewModel.onStateChanged(true)
                            // Clears the photo map in the repository's photo state once the result
                            // is final.
                            cameraViewModel.repository.photosState.photos.clear()

                            // Steps with no verdict (null in retakeSteps) get the error icon,
                            // except under REVIEWING, where the manual review dialog is shown
                            // instead.
                            if (!resource.data.identificationStatus.equals(GallazaIdentificationStatus.REVIEWING.status, true)) {
                                showErrorForMissingSteps(resource.data)
                            }

                            horizontalProgress?.visibility = View.INVISIBLE
                            // handleResult is reached only when identificationStatus is non-null.
                            // A FINISHED result with a null status leaves the screen with its
                            // current icons and hands nothing on.
                            resource.data.identificationStatus?.let { identificationStatus ->
                                handleResult(
                                    data,
                                    GallazaController.getInstance().settings.gallazaIdentificationResultsSettings,
                                    GallazaController.getInstance().settings.gallazaUISettings.gallazaIdentificationResultsUISettings.gallazaResultsSubtitleUISettings
                                )
                            }
                        }
                    }
                }
                else -> {}
            }
        }

    /**
     * Any non-null error ends the flow. The error view is drawn only when the host enabled it,
     * using a message looked up from the error's identifier. It throws NullPointerException if the
     * fragment has no activity at that moment.
     */
    private val errorObserver: Observer<GallazaError> =
        Observer { error ->
            if (error != null) {
                finished = true;

                if (GallazaController.getInstance().settings.gallazaIdentificationResultsSettings.isErrorResultsViewVisible) {
                    showError(
                        ErrorsHelper.getErrorMessageFromIdentifier(
                            activity ?: throw NullPointerException(),
                            error.gallazaErrorResponse.identifier
                        )
                    )
                }
            }
        }

    /**
     * Does nothing when cameraViewModel.gallazaSettings is null. When additional upload
     * information is disabled, the progress bar is removed from the layout and no observer is
     * registered. Otherwise each UploadState drives the info text and the progress bar.
     */
    private fun observeUploads() {
        cameraViewModel.gallazaSettings?.let {
            if (!it.gallazaUISettings.gallazaIdentificationResultsUISettings.isAdditionalUploadingInformationVisible) {
                additionalInfoProgress?.visibility = View.GONE
            } else {
                resultViewModel.resultLiveData.observe(viewLifecycleOwner!!, object : Observer<UploadState<ResultData>?> {
                    override fun onChanged(uploadState: UploadState<ResultData>?) {
                        // Ends the scan at the first step whose upload is still loading, so the
                        // text shown is that step's message.
                        var isStopped = false
                        if (uploadState == null) {
                            return
                        }

                        if (finished) {
                            additionalInfoText?.visibility = View.INVISIBLE
                            return
                        }

                        if (uploadState is UploadState.InProgress) {
                            // Walks the steps in the map's own iteration order and looks only at
                            // the six listed steps. A Success entry keeps the text visible, while
                            // a Loading entry sets the text to its message and stops the loop. For
                            // example, FRONT (Success) followed by BACK (Loading) shows BACK's
                            // message, and FACE after it is never checked.
                            for (step in uploadState.data.photos.keys) {
                                val individualRequest = uploadState.data.photos[step]
                                if (step == Step.PASSPORT_COVER.toString() || step == Step.FRONT.toString() || step == Step.BACK.toString() || step == Step.FACE.toString()
                                    || step == Step.LIVENESS.toString() || step == Step.UTILITY_BILL.toString()
                                ) {
                                    if (individualRequest is IdentificationResultsUploadedPhotosState.Success) {
                                        showInfoVisible()
                                    } else if (individualRequest is IdentificationResultsUploadedPhotosState.Loading) {
                                        // A Loading entry must carry a string resource id; a null
                                        // value throws here.
                                        showInfoText(individualRequest.data!!)
                                        isStopped = true
                                    }
                                }
                                if (isStopped) {
                                    break
                                }
                            }
                            // The overall progress is applied after the scan, whichever step
                            // stopped it.
                            showProgress(uploadState.data)
                        } else if (uploadState is UploadState.UploadsFinished) {
                            // Once all uploads are finished, the text fades out instead of being
                            // hidden at once.
                            fadeOutUploadInfo()
                        } else if (uploadState is UploadState.Reset) {
                            // On Reset, both the text and the bar are hidden without a fade.
                            additionalInfoText?.visibility = View.INVISIBLE
                            additionalInfoProgress?.visibility = View.INVISIBLE
                        }
                    }
                })
            }
        }
    }

    /**
     * Picks the message field by device language code. Any language other than ru, pl or lt falls
     * back to the English field.
     */
    private fun showLocalizedError(
        language: String, errorMessage: ErrorMessage,
        data: AuthenticationResultResponseInternal
    ) {
        when (language) {
            "ru" -> showErrorState(errorMessage.ru, data)
            "pl" -> showErrorState(errorMessage.pl, data)
            "lt" -> showErrorState(errorMessage.lt, data)
            else -> showErrorState(errorMessage.en, data)
        }
    }

    /**
     * Draws the retryable error state: the error image, a visible close button whose title the
     * host may override, and the localized message. What a tap on the button does depends on
     * settings and on the remaining attempts.
     */
    private fun showErrorState(msg: String?, data: AuthenticationResultResponseInternal) {
        additionalInfoText?.visibility = View.INVISIBLE
        customResultsImage?.setImageDrawable(
            ContextCompat.getDrawable(
                requireActivity(),
                R.drawable.gallaza_ic_identification_results_custom_error_spinner_state
            )
        )
        loadingSpinner?.visibility = View.GONE
        closeButton?.visibility = View.VISIBLE

        // The host app may override the button title by resource name
        val THANK_REPEAT = "thank_repeat"
        val STRING = "string"
        // getIdentifier returns 0 when the host app has no string with that name; the SDK's own
        // proceed title is used in that case.
        val buttonRepeat = resources.getIdentifier(THANK_REPEAT, STRING, context!!.packageName)

        if (buttonRepeat != 0) {
            closeButton?.text = resources.getString(buttonRepeat)
        } else {
            closeButton?.text = resources.getString(R.string.gallaza_identification_results_proceed_button_title)
        }

        titleText?.text =
            resources.getString(R.string.gallaza_identification_results_title_identification_status_error)
        descriptionText?.visibility = View.VISIBLE
        descriptionText?.alpha = 1f
        descriptionText?.text = msg
        additionalInfoProgress?.visibility = View.GONE

        // Each tap takes one of three paths. If retrying is disabled, the result is handed on as
        // is. If attemptsLeft is "0", a too-many-attempts error is raised instead. Otherwise the
        // host is asked to retry; for example, attemptsLeft "2" with retrying enabled calls
        // onRetryRequested(true).
        closeButton?.setOnClickListener {
            retryPending = true

            if (!GallazaController.getInstance().settings.gallazaIdentificationResultsSettings.isRetryingIdentificationAvailable) {
                cameraViewModel.onAuthenticationResult(data)
                return@setOnClickListener
            }

            // attemptsLeft is compared as text, so only "0" counts as exhausted.
            if (data.attemptsLeft.equals("0", true)) {
                // Without an activity no error is raised, but the tap still returns without asking
                // for a retry.
                if (activity != null) {
                    cameraViewModel.setError(
                        GallazaError(
                            GallazaErrorResponse(
                                ErrorsHelper.TOO_MANY_REATTEMPTS_IDENTIFIER,
                                ErrorsHelper.getErrorMessageFromIdentifier(
                                    activity ?: throw NullPointerException(),
                                    ErrorsHelper.TOO_MANY_REATTEMPTS_IDENTIFIER
                                )
                            ), false
                        )
                    )
                }
                return@setOnClickListener
            }

            retryListener?.onRetryRequested(true)
        }
    }

    /**
     * Stops all three per-step spinners without changing the placeholder icons.
     */
    private fun hideStepProgress() {
        backProgress?.visibility = View.INVISIBLE
        frontProgress?.visibility = View.INVISIBLE
        faceProgress?.visibility = View.INVISIBLE
    }

    /**
     * Finds the bar again through view by the same id as additionalInfoProgress, and does nothing
     * once the view is gone. data.progress is applied as is, against whatever max the bar has.
     */
    private fun showProgress(data: ResultData) {
        view?.findViewById<ProgressBar>(R.id.gallaza_progress_bar_additional_information_progress)
            ?.progress = data.progress
        additionalInfoText?.visibility = View.VISIBLE
        additionalInfoProgress?.visibility = View.VISIBLE
    }

    /**
     * Turns every step placeholder to the error icon, using the host's drawable when one was
     * found.
     */
    private fun showErrorStepIcons() {
        if (errorSpinnerRes != 0) {
            facePlaceholder?.setImageResource(errorSpinnerRes)
        } else {
            facePlaceholder?.setImageResource(R.drawable.gallaza_ic_identification_results_error_spinner_state)
        }
        if (errorSpinnerRes != 0) {
            backPlaceholder?.setImageResource(errorSpinnerRes)
        } else {
            backPlaceholder?.setImageResource(R.drawable.gallaza_ic_identification_results_error_spinner_state)
        }
        if (errorSpinnerRes != 0) {
            frontPlaceholder?.setImageResource(errorSpinnerRes)
        } else {
            frontPlaceholder?.setImageResource(R.drawable.gallaza_ic_identification_results_error_spinner_state)
        }
    }

    private fun fadeOutUploadInfo() {
        // Fade out the upload info once all uploads are done
        Handler().postDelayed({
            additionalInfoText?.animate()?.alpha(0f)?.setDuration(fadeDurationMs)
        }, fadeDelayMs)
    }

    /**
     * Alpha is reset to 1 because an earlier fade may have left the text transparent.
     */
    private fun showInfoText(messageRes: Int) {
        additionalInfoText?.visibility = View.VISIBLE
        additionalInfoText?.alpha = 1f
        additionalInfoText?.text = resources.getString(messageRes)
    }

    /**
     * Used when a step's upload succeeded: it undoes a fade without changing the message.
     */
    private fun showInfoVisible() {
        additionalInfoText?.visibility = View.VISIBLE
        additionalInfoText?.alpha = 1f
    }

    /**
     * Sets both visibility and alpha, so a later showInfoText or showInfoVisible must restore
     * both.
     */
    private fun hideInfo() {
        additionalInfoText?.visibility = View.INVISIBLE
        additionalInfoText?.alpha = 0f
    }

    /**
     * Terminal error state. Unlike showErrorState, the close button stays hidden and every step
     * icon turns to error. A null msg leaves the description empty.
     */
    private fun showError(msg: String?) {
        hideInfo()
        customResultsImage?.setImageDrawable(
            ContextCompat.getDrawable(
                requireActivity(),
                R.drawable.gallaza_ic_identification_results_custom_error_spinner_state
            )
        )
        showErrorStepIcons()
        loadingSpinner?.visibility = View.GONE
        hideStepProgress()
        closeButton?.visibility = View.INVISIBLE
        horizontalProgress?.visibility = View.INVISIBLE
        titleText?.text =
            resources.getString(R.string.gallaza_identification_results_title_identification_status_error)
        descriptionText?.visibility = View.VISIBLE
        descriptionText?.alpha = 1f
        descriptionText?.text = msg
        additionalInfoProgress?.visibility = View.GONE
    }

    /**
     * A null entry in retakeSteps means the server gave no verdict for that step; such steps stop
     * their spinner and show the error icon. Steps marked true or false were already drawn by
     * updateStepIcons and are left alone.
     */
    private fun showErrorForMissingSteps(data: AuthenticationResultResponseInternal) {
        if (data.retakeSteps.FRONT == null) {
            if (frontProgress != null && frontProgress!!.visibility == View.VISIBLE) {
                frontProgress?.visibility = View.INVISIBLE
            }
            if (errorSpinnerRes != 0) {
                frontPlaceholder?.setImageResource(errorSpinnerRes)
            } else {
                frontPlaceholder?.setImageResource(R.drawable.gallaza_ic_identification_results_error_spinner_state)
            }
        }

        if (data.retakeSteps.BACK == null) {
            if (backProgress != null && backProgress!!.visibility == View.VISIBLE) {
                backProgress?.visibility = View.INVISIBLE
            }
            if (errorSpinnerRes != 0) {
                backPlaceholder?.setImageResource(errorSpinnerRes)
            } else {
                backPlaceholder?.setImageResource(R.drawable.gallaza_ic_identification_results_error_spinner_state)
            }
        }

        if (data.retakeSteps.FACE == null) {
            if (faceProgress != null && faceProgress!!.visibility == View.VISIBLE) {
                faceProgress?.visibility = View.INVISIBLE
            }
            if (errorSpinnerRes != 0) {
                facePlaceholder?.setImageResource(errorSpinnerRes)
            } else {
                facePlaceholder?.setImageResource(R.drawable.gallaza_ic_identification_results_error_spinner_state)
            }
        }
    }

    /**
     * Branches on identificationStatus, ignoring case: APPROVED, DENIED, SUSPECTED and REVIEWING,
     * with anything else treated as a server error. Each branch either hands the result to
     * cameraViewModel at once or shows a screen that hands it on later.
     */
    private fun handleResult(
        result: AuthenticationResultResponseInternal,
        settings: GallazaIdentificationResultsSettings,
        resultSubtitle: GallazaResultsSubtitleUISettings
    ) {
        if (result.identificationStatus.equals(
                GallazaIdentificationStatus.APPROVED.status,
                ignoreCase = true
            )
        ) {
            // The success view is optional, but an APPROVED result is passed on in either case.
            if (settings.isSuccessResultsViewVisible) {
                updateSubtitle(Status.SUCCESS, resultSubtitle)
                this.showSuccess("")
            }
            cameraViewModel.onAuthenticationResult(result)
        } else if (result.identificationStatus.equals(
                GallazaIdentificationStatus.DENIED.status,
                ignoreCase = true
            )
        ) {
            // Only the language code is used, for example "lt" from a Lithuanian locale;
            // showLocalizedError maps it to a message field.
            val language = Locale.getDefault().language

            // A DENIED result without an error message returns here without being handed on.
            if (result.errorMessage == null) return

            if (settings.isRetryErrorResultsViewVisible) {
                // With the retry view enabled, attemptsLeft "0" and the error view disabled, the
                // message is replaced with fixed too-many-attempts texts and the result is passed
                // on directly.
                if (!settings.isErrorResultsViewVisible && result.attemptsLeft == "0") {
                    result.errorMessage =
                        ErrorMessage("Too many attempts!", "Per daug bandymų!", "Слишком много попыток!", "Zbyt wiele prób!")
                    cameraViewModel.onAuthenticationResult(result)
                    return
                }
                // Otherwise the localized error state with its retry button is shown; the button
                // decides later whether to pass the result on or retry.
                updateSubtitle(Status.ERROR, resultSubtitle)
                showLocalizedError(language, result.errorMessage, result)
            } else {
                // With the retry view disabled, the denied result is passed on without any error
                // screen.
                cameraViewModel.onAuthenticationResult(result)
            }
        } else if (result.identificationStatus.equals(
                GallazaIdentificationStatus.SUSPECTED.status,
                ignoreCase = true
            )
        ) {
            // SUSPECTED shows the error view with no message but with the success subtitle, then
            // passes the result on as APPROVED does.
            if (settings.isErrorResultsViewVisible) {
                showError(null)
                updateSubtitle(Status.SUCCESS, resultSubtitle)
            }
            cameraViewModel.onAuthenticationResult(result)
        } else if (result.identificationStatus.equals(
                GallazaIdentificationStatus.REVIEWING.status,
                ignoreCase = true
            )
        ) {
            // The flow waits for the user to confirm the dialog; the result is only handed on
            // through finalAuthResultLiveData.
            showManualReviewDialog(result)
        } else {
            // Unknown statuses clear the stored result and report a server error instead of
            // passing the result on.
            cameraViewModel.authResult = null
            if (settings.isErrorResultsViewVisible) {
                showError(null)
                updateSubtitle(Status.ERROR, resultSubtitle)
            }
            cameraViewModel.setError(
                GallazaError(
                    GallazaErrorResponse(
                        ErrorsHelper.GALLAZA_SERVER_ERROR_IDENTIFIER,
                        ErrorsHelper.getErrorMessageFromIdentifier(
                            activity,
                            ErrorsHelper.GALLAZA_SERVER_ERROR_IDENTIFIER
                        )
                    )
                )
            )
        }
    }

    /**
     * Shows a non-cancelable dialog; only its positive button publishes the result to
     * finalAuthResultLiveData. If the fragment has no activity, no dialog is shown and the result
     * is not published.
     */
    private fun showManualReviewDialog(
        data: AuthenticationResultResponseInternal
    ) {
        val activity =
            activity ?: return
        val builder = AlertDialog.Builder(activity)
        val title =
            activity.resources.getString(R.string.gallaza_alert_title_manual_reviewing_information)
        builder.setTitle(title)
        val message =
            activity.resources.getString(R.string.gallaza_alert_message_manual_reviewing_information)
        builder.setMessage(message)
        val positive =
            activity.resources.getString(R.string.gallaza_alert_positive_button_manual_reviewing_information)
        builder.setPositiveButton(positive) { dialog, which ->
            hideStepProgress()
            cameraViewModel.finalAuthResultLiveData.value = data
            dialog.dismiss()
        }
        dialog = builder.create()
        dialog?.show()
        // With cancelling turned off, back presses and outside taps do not close the dialog, so
        // the positive button is the only way forward.
        dialog?.setCancelable(false)

        // AlertDialog creates its buttons during show(), so the color can only be applied after
        // show().
        val manualReviewButton = dialog?.getButton(DialogInterface.BUTTON_POSITIVE)
        manualReviewButton?.setTextColor(resources.getColor(R.color.gallazaColorAccent))
    }

    /**
     * True only when FACE, FRONT and BACK all appear. For example, [FRONT, FACE] gives false,
     * which selects the passport layout in onCreateView.
     */
    private fun containsRequiredSteps(validSteps: List<String>): Boolean {
        return validSteps.contains("FACE")
                && validSteps.contains("FRONT")
                && validSteps.contains("BACK")
    }

    /**
     * Each step with a verdict stops its spinner: false shows the error icon and true shows the
     * success icon, each preferring the host drawable. A null entry leaves the step untouched. For
     * example, FRONT=true, BACK=null, FACE=false gives success on front, a still-running spinner
     * on back and error on face.
     */
    private fun updateStepIcons(data: AuthenticationResultResponseInternal) {
        if (data.retakeSteps.FRONT != null && !data.retakeSteps.FRONT!!) {
            frontProgress?.visibility = View.INVISIBLE
            if (errorSpinnerRes != 0) {
                frontPlaceholder?.setImageResource(errorSpinnerRes)
            } else {
                frontPlaceholder?.setImageResource(R.drawable.gallaza_ic_identification_results_error_spinner_state)
            }
        }

        if (data.retakeSteps.FRONT != null && data.retakeSteps.FRONT!!) {
            frontProgress?.visibility = View.INVISIBLE
            if (successSpinnerRes != 0) {
                frontPlaceholder?.setImageResource(successSpinnerRes)
            } else {
                frontPlaceholder?.setImageResource(R.drawable.gallaza_ic_identification_results_success_spinner_state)
            }
        }

        if (data.retakeSteps.FACE != null && !data.retakeSteps.FACE!!) {
            faceProgress?.visibility = View.INVISIBLE
            if (errorSpinnerRes != 0) {
                facePlaceholder?.setImageResource(errorSpinnerRes)
            } else {
                facePlaceholder?.setImageResource(R.drawable.gallaza_ic_identification_results_error_spinner_state)
            }
        }

        if (data.retakeSteps.FACE != null && data.retakeSteps.FACE!!) {
            faceProgress?.visibility = View.INVISIBLE
            if (successSpinnerRes != 0) {
                facePlaceholder?.setImageResource(successSpinnerRes)
            } else {
                facePlaceholder?.setImageResource(R.drawable.gallaza_ic_identification_results_success_spinner_state)
            }
        }

        if (data.retakeSteps.BACK != null && !data.retakeSteps.BACK!!) {
            backProgress?.visibility = View.INVISIBLE
            if (errorSpinnerRes != 0) {
                backPlaceholder?.setImageResource(errorSpinnerRes)
            } else {
                backPlaceholder?.setImageResource(R.drawable.gallaza_ic_identification_results_error_spinner_state)
            }
        }

        if (data.retakeSteps.BACK != null && data.retakeSteps.BACK!!) {
            backProgress?.visibility = View.INVISIBLE
            if (successSpinnerRes != 0) {
                backPlaceholder?.setImageResource(successSpinnerRes)
            } else {
                backPlaceholder?.setImageResource(R.drawable.gallaza_ic_identification_results_success_spinner_state)
            }
        }
    }

    /**
     * Sets the subtitle text for the status, then picks visibility by the first matching rule. The
     * status-specific visible flag wins over gone, which wins over invisible. When none is set,
     * the current visibility is kept.
     */
    private fun updateSubtitle(status: Status, settings: GallazaResultsSubtitleUISettings) {
        when (status) {
            Status.LOADING -> {
                subtitleText?.text = settings.loadingSubtitle
                when {
                    settings.isVisibleOnLoading -> subtitleText?.visibility = View.VISIBLE
                    settings.visibilitySetAsGone -> subtitleText?.visibility = View.GONE
                    settings.visibilitySetAsInvisible && subtitleText != null -> subtitleText?.visibility = View.INVISIBLE
                }
            }

            Status.ERROR -> {
                subtitleText?.text = settings.errorSubtitle
                when {
                    settings.isVisibleOnError -> subtitleText?.visibility = View.VISIBLE
                    settings.visibilitySetAsGone -> subtitleText?.visibility = View.GONE
                    settings.visibilitySetAsInvisible && subtitleText != null -> subtitleText?.visibility = View.INVISIBLE
                }
            }

            Status.SUCCESS -> {
                subtitleText?.text = settings.successSubtitle
                when {
                    settings.isVisibleOnSuccess -> subtitleText?.visibility = View.VISIBLE
                    settings.visibilitySetAsGone -> subtitleText?.visibility = View.GONE
                    settings.visibilitySetAsInvisible && subtitleText != null -> subtitleText?.visibility = View.INVISIBLE
                }
            }
            else -> {}
        }
    }

    /**
     * Loads the host's custom spinner with Glide when one is configured; exceptions are printed
     * and ignored. All three step spinners are made visible, and the placeholders switch to the
     * host's loading drawable only if one was found.
     */
    private fun showLoadingState() {
        if (loadingSpinner != null
            && GallazaController.getInstance().settings.customResultsViewSpinner != null) {
            try {
                Glide.with(requireActivity())
                    .load(GallazaController.getInstance().settings.customResultsViewSpinner)
                    .into(loadingSpinner!!)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        backProgress?.visibility = View.VISIBLE
        frontProgress?.visibility = View.VISIBLE
        faceProgress?.visibility = View.VISIBLE
        if (loadingSpinnerRes != 0) {
            frontPlaceholder?.setImageResource(loadingSpinnerRes)
            backPlaceholder?.setImageResource(loadingSpinnerRes)
            facePlaceholder?.setImageResource(loadingSpinnerRes)
        }
    }

    /**
     * Sets the success title and reports to cameraViewModel that success was shown. The success
     * image is applied as the view's background, and the spinner hidden, only when both views
     * exist in the layout.
     */
    private fun showSuccess(msg: String) {
        titleText?.text =
            resources.getString(R.string.gallaza_identification_results_title_identification_status_success)
        cameraViewModel.setSuccessResultShown(true)
        if (customResultsImage != null && loadingSpinner != null) {
            loadingSpinner?.visibility = View.GONE
            customResultsImage?.background = ContextCompat.getDrawable(
                requireActivity(),
                R.drawable.gallaza_ic_identification_results_custom_success_spinner_state
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Turned on before super.onCreate, so vector drawables referenced from resources load on
        // older platforms.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        super.onCreate(savedInstanceState)
        // The view models come from the activity; activity!! throws if the fragment is not
        // attached yet.
        cameraViewModel = ViewModelProviders.of(activity!!).get(CameraViewModel::class.java)
        resultViewModel = ViewModelProviders.of(activity!!).get(ResultViewModel::class.java)
    }

    /**
     * Chooses a layout by resource name so the host app can override it. It uses the custom layout
     * when enabled. Otherwise it uses the passport layout when the current document lacks any of
     * FRONT, BACK or FACE, and the full steps layout in all other cases, including when no
     * document is set. A name with no matching resource resolves to 0 and falls back to the SDK's
     * own layout.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view: View
        // The host app may supply its own layouts under these resource names
        if (!GallazaController.getInstance().settings.isCustomIdentificationLayout) {
            if (cameraViewModel.currentDocument == null) {
                val layoutId = context!!.resources.getIdentifier("authentication_resut_with_steps_id", "layout", context!!.packageName)
                view = if (layoutId != 0) {
                    inflater.inflate(layoutId, container, false)
                } else {
                    inflater.inflate(R.layout.gallaza_identification_resuts_with_steps_for_all_types_fragment_layout, container, false)
                }
            } else if (!containsRequiredSteps(cameraViewModel.currentDocument!!.originalStepList)) {
                val layoutId = context!!.resources.getIdentifier("authentication_resut_with_steps_passport", "layout", context!!.packageName)
                view = if (layoutId == 0) {
                    inflater.inflate(R.layout.gallaza_identification_results_with_steps_for_passport_fragment_layout, container, false)
                } else {
                    inflater.inflate(layoutId, container, false)
                }
            } else {
                val layoutId = context!!.resources.getIdentifier("authentication_resut_with_steps_id", "layout", context!!.packageName)
                view = if (layoutId != 0) {
                    inflater.inflate(layoutId, container, false)
                } else {
                    inflater.inflate(R.layout.gallaza_identification_resuts_with_steps_for_all_types_fragment_layout, container, false)
                }
            }
        } else {
            val layoutId = context!!.resources.getIdentifier("fragment_identification_results_custom_view", "layout", context!!.packageName)
            view = if (layoutId == 0) {
                inflater.inflate(R.layout.gallaza_identification_results_custom_fragment_layout, container, false)
            } else {
                inflater.inflate(layoutId, container, false)
            }
            // Only the custom layout binds the subtitle view; for the built-in layouts it stays
            // null.
            subtitleText = view.findViewById(R.id.gallaza_identification_results_subtitle)
        }
        bindViews(view)
        return view
    }

    /**
     * Looks up the host's spinner drawables before registering the observers that use them. Views
     * are already bound by onCreateView at this point.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        errorSpinnerRes = context!!.resources.getIdentifier("ic_gallaza_spinner_error", "drawable", context!!.packageName)
        loadingSpinnerRes = context!!.resources.getIdentifier("ic_gallaza_spinner_loading", "drawable", context!!.packageName)
        successSpinnerRes = context!!.resources.getIdentifier("ic_gallaza_spinner_success", "drawable", context!!.packageName)
        observeAuthResult()
        observeErrors()
        observeUploads()
        // Reports to the shared view model that the results screen is showing.
        cameraViewModel.setResultsScreenVisible(true)
        // Stretches the upload progress bar vertically to four times its height.
        additionalInfoProgress?.scaleY = 4f
        if (GallazaController.getInstance().settings != null) {
            val settings = GallazaController.getInstance().settings
            // Fonts come from the SDK settings. The title uses getGallazaBold, while the other
            // texts use getGallazaFont with the same enum value.
            descriptionText?.typeface = settings.getGallazaFont(FontEnum.DEFAULT_BOLD)
            titleText?.typeface = settings.getGallazaBold(FontEnum.DEFAULT_BOLD)
            backPhotoText?.typeface = settings.getGallazaFont(FontEnum.DEFAULT_BOLD)
            frontDocumentText?.typeface = settings.getGallazaFont(FontEnum.DEFAULT_BOLD)
            facePhotoText?.typeface = settings.getGallazaFont(FontEnum.DEFAULT_BOLD)
        }
    }

    override fun onStart() {
        super.onStart()
        LoggingHelper.LogLifecycleInfo("onStartAuthenticationResults")
    }

    override fun onResume() {
        super.onResume()
        LoggingHelper.LogLifecycleInfo("onResumeAuthenticationResults")
    }

    override fun onStop() {
        super.onStop()
        LoggingHelper.LogLifecycleInfo("onStoptAuthenticationResults")
        // hostListener is dropped on stop as well as on detach. onAttach does not run again on
        // restart, so it stays null after the screen returns from the background.
        if (hostListener != null) {
            hostListener = null
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        LoggingHelper.LogLifecycleInfo("onDestroyidentificationResultsFragment")
    }

    override fun onPause() {
        super.onPause()
        LoggingHelper.LogLifecycleInfo("onPauseAuthenticationResults")
    }

    /**
     * Each listener is picked up only when the context implements that interface. A context
     * implementing neither leaves both null.
     */
    override fun onAttach(context: Context?) {
        if (context is ResultsHostListener) {
            hostListener = context
        }
        if (context is RetryListener) {
            retryListener = context
        }
        super.onAttach(context)
    }

    /**
     * Clears only hostListener; retryListener keeps its reference from onAttach.
     */
    override fun onDetach() {
        super.onDetach()
        hostListener = null
    }
}
