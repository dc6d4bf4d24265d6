/*
 * Runs an identification flow on one screen. It builds three view models, restores settings and
 * results when the activity is recreated, and turns LiveData flags on cameraViewModel into show
 * and hide calls on router. User input arrives here from fragments, the document type list,
 * permission and activity results, and dialog buttons, and is passed on as view-model calls such
 * as restartIdentification, selectDocument and nextStep. The flow ends through errorLiveData and
 * finalAuthResultLiveData, which finish the activity either with an Intent result or by storing
 * the outcome on static fields of GallazaController, often after a delay posted on a Handler.
 * onCreate must create the view models and restore state before it attaches the views and
 * observers, because the observers read that state.
 */
package com.gallaza.gallazaSdk.core.ui.view

import agreement.data.AgreementDataHolder
import agreement.countryselection.InitialAgreementFragment
import app.camera.focus.DocumentCameraSessionFragment
import app.initialloading.model.InitialLoadingData
import app.documenttype.adapter.DocumentTypeAdapter
import app.navigation.FragmentNavigator
import app.authentication.IdentificationResultsFragment
import app.gallaza.splash.SplashFragment
import android.Manifest
import android.app.Activity
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ProcessLifecycleOwner
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Parcelable
import android.support.design.widget.AppBarLayout
import android.support.design.widget.Snackbar
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.app.AppCompatDelegate
import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import com.gallaza.docscanning.DocScanningModule
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaController
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaSDKLoggingSettings
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaSettings
import com.gallaza.gallazaSdk.SdkResponseModels.AutenticationResult.AuthenticationResultResponseInternal
import com.gallaza.gallazaSdk.SdkResponseModels.ExitCode
import com.gallaza.gallazaSdk.SdkResponseModels.GallazaError
import com.gallaza.gallazaSdk.SdkResponseModels.GallazaErrorResponse
import com.gallaza.gallazaSdk.core.ui.viewmodel.CameraViewModel
import com.gallaza.gallazaSdk.helpers.GallazaIdentificationStatus
import com.gallaza.gallazaSdk.helpers.ResultMapper
import com.gallaza.gallazaSdk.helpers.enums.FontEnum
import com.gallaza.gallazaSdk.identificationresults.ui.viewmodel.ResultViewModel
import com.gallaza.gallazaSdk.liveness.LivenessesViewModel
import com.gallaza.gallazaSdk.liveness.model.LivenessResult
import com.gallaza.gallazaSdk.liveness.model.LivenessResults
import com.gallaza.idenfysdk.core.domain.networkrepo.ErrorsHelper
import com.gallaza.idenfysdk.core.features.DocScanningFeatureResult
import com.gallaza.idenfysdk.core.features.OnDocumentScanningFeatureListener
import com.gallaza.idenfysdk.core.internal.settings.GallazaInternalSettings
import com.gallaza.idenfysdk.core.logging.LoggingHelper
import com.gallaza.idenfysdk.core.models.documentTypeData.DocumentTypeClass
import com.gallaza.idenfysdk.core.models.documentTypeData.DocumentTypeEnum
import com.gallaza.idenfysdk.core.networking.Resource
import com.gallaza.idenfysdk.core.networking.Status
import com.gallazaSdk.R
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

/**
 * Serves as the callback target for the hosted fragments and the document type adapter, so all of
 * their events arrive here and are passed on to cameraViewModel or to this activity's own dialogs.
 */
class CameraPreviewActivity : AppCompatActivity(),
        IdentificationResultsFragment.ResultsHostListener,
        DocumentCameraSessionFragment.CloseListener,
        InitialAgreementFragment.OnDocumentScanningFeatureListener,
        IdentificationResultsFragment.RetryListener,
        SplashFragment.OnDocumentScanningFeatureListener,
        DocumentTypeAdapter.OnDocumentTypeSelectedListener,
        OnDocumentScanningFeatureListener {

    /**
     * These Bundle keys are shared by onSaveInstanceState and restoreState, so a key renamed in
     * one place and not the other silently loses that value on recreation.
     */
    private val authenticationResultKey = "authenticationResultResponseLiveData"
    private val errorResponseKey = "gallazaErrorResponse"
    private val settingsKey = "settings"
    private val internalSettingsKey = "internalSettings"
    /**
     * Turns the internal authentication response into the object placed in the result Intent or in
     * the static result field.
     */
    private val resultMapper = ResultMapper()

    /**
     * Assigned in onCreate before any lifecycle callback reads them; onStop and
     * onSaveInstanceState use cameraViewModel directly.
     */
    private lateinit var cameraViewModel: CameraViewModel
    private lateinit var resultViewModel: ResultViewModel
    private var livenessesViewModel: LivenessesViewModel? = null

    /**
     * Three separate handlers hold the delayed success finish, the delayed error finish and the
     * delayed splash removal. onDestroy clears all three, so no pending finish or fragment
     * transaction runs after the activity is gone.
     */
    private val handler = Handler()
    private val errorHandler = Handler()
    private val splashHandler = Handler()
    private var errorDelayMillis = 1000
    /**
     * Delay in milliseconds before a success result is returned while the success results view is
     * visible.
     */
    private val resultDelayMillis = 1200
    /**
     * Kept so that onDocScanningDismiss can close a restart dialog that is still open.
     */
    private var restartDialog: AlertDialog? = null
    /**
     * The document chosen most recently. onPostResume reuses it when camera permission is granted
     * after the tap.
     */
    private var selectedDocument: DocumentTypeClass? = null
    /**
     * Set by a granted camera permission and consumed once in onPostResume.
     */
    private var pendingDocumentStart = false
    /**
     * Assigned each time showAbortDialog runs; reading it earlier throws.
     */
    lateinit var closeAppAlertDialog: AlertDialog
    private val cameraPermissionRequestCode = 0x0000AD9C
    /**
     * Becomes true after the first camera permission denial; from then on, startDocumentSession
     * shows a snackbar asking the user to grant the permission by hand.
     */
    private var cameraPermissionDenied = false
    /**
     * Blocks repeated document taps while a selection is in progress. It is cleared by
     * onDocumentTypeChosen, or by startDocumentSession when permission is missing.
     */
    private var documentSelectionPending = false

    lateinit var toolbar: Toolbar
    private var backImageView: AppCompatImageView? = null
    var toolbarTitle: TextView? = null
        private set
    lateinit var appBarLayout: AppBarLayout
    private var documentsRecyclerView: RecyclerView? = null
    private var selectDocumentTypeView: TextView? = null

    /**
     * Created in onCreate. Every fragment show and hide call goes through it.
     */
    lateinit var router: FragmentNavigator

    override fun onStart() {
        super.onStart()
        LoggingHelper.onStart(this.javaClass.simpleName)
    }

    override fun onStop() {
        super.onStop()
        LoggingHelper.onStop(this.javaClass.simpleName)
        // Pairs with onResume, which sets the flag back to true.
        cameraViewModel.setActivityVisible(false)
    }

    /**
     * Saves either a finished authentication result or, if there is none, the current error, never
     * both. For example, processingStatus "finished" in any case is saved as a result, while
     * "PROCESSING" falls through to the error check. Settings and internal settings are always
     * saved so that restoreState can initialize cameraViewModel again.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        val authenticationResultItem = cameraViewModel.authResult
        if (authenticationResultItem != null && authenticationResultItem.processingStatus.equals("FINISHED", ignoreCase = true)) {
            outState.putParcelable(authenticationResultKey, authenticationResultItem)
        } else {
            if (cameraViewModel.errorLiveData.value != null) {
                outState.putParcelable(errorResponseKey, cameraViewModel.errorLiveData.value)
            }
        }
        outState.putParcelable(settingsKey, GallazaController.getInstance().settings)
        outState.putParcelable(internalSettingsKey, cameraViewModel.repository.internalSettings)
        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        // Detaches the adapter and layout manager from the list. Inside apply the receiver is
        // still the view, so setting the field to null does not stop the two lines above it.
        documentsRecyclerView?.apply {
            adapter = null
            layoutManager = null
            documentsRecyclerView = null
        }
        errorHandler.removeCallbacksAndMessages(null)
        splashHandler.removeCallbacksAndMessages(null)
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /**
     * Always returns true: Home is routed to onBackPressed and any other item is consumed without
     * action.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> onBackPressed()
        }
        return true
    }

    /**
     * Applies the custom locale again on every configuration change, so a system locale change
     * cannot replace it; without a custom locale the new configuration is applied as it is.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (GallazaController.getInstance().settings.customLocale != null) {
            val conf = resources.configuration
            val locale = Locale(GallazaController.getInstance().settings.customLocale)
            Locale.setDefault(locale)
            conf.locale = locale
            baseContext.resources.updateConfiguration(conf, baseContext.resources.displayMetrics)
        } else {
            baseContext.resources.updateConfiguration(newConfig, baseContext.resources.displayMetrics)
        }
    }

    /**
     * Works in two independent stages. First, a RESULT_OK matching the liveness helper's request
     * code is handed to the liveness view model, but only when a token is set. Then any non-cancel
     * result is checked again: only RESULT_OK with request code 101 or 102 is forwarded to a
     * fragment.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if(resultCode == Activity.RESULT_OK) {

            if (livenessesViewModel!!.livenessHelper?.REQUEST_CODE_VERIFICATION == requestCode) {
                if(GallazaController.getInstance().settings.token != null) {
                    livenessesViewModel!!.handleVerificationResult(GallazaController.getInstance().settings.token, data)
                }
            }
        }

        if (resultCode != Activity.RESULT_CANCELED) {
            var fragment: Fragment? = null
            // 101 goes to the document camera fragment and 102 to the face camera fragment, each
            // found by its tag. Other codes leave fragment null, so nothing is forwarded.
            if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
                fragment = supportFragmentManager.findFragmentByTag(DOCUMENT_CAMERA_FRAGMENT_TAG)
            } else if (requestCode == 102 && resultCode == Activity.RESULT_OK) {
                fragment = supportFragmentManager.findFragmentByTag(FACE_FRAGMENT_TAG)
            }

            fragment?.onActivityResult(requestCode, resultCode, data)
        } else {
            // A cancelled result never reaches a fragment; it only marks the camera as cancelled
            // on the view model.
            cameraViewModel.setCameraCancelled(true)
        }
    }

    /**
     * Only the first entry is checked, because requestCameraPermission asks for the camera alone.
     * An empty array, as after an interrupted request, changes nothing. A grant defers the
     * document start to onPostResume. A denial records the fact and, on API 23 and up, asks again
     * at once if the system says a rationale should be shown.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {

        if (requestCode == cameraPermissionRequestCode) {
            if (permissions.isNotEmpty()) {
                if (permissions[0] == Manifest.permission.CAMERA && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pendingDocumentStart = true
                } else {
                    cameraPermissionDenied = true

                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.CAMERA)) {
                            ActivityCompat.requestPermissions(this, arrayOf<String>(Manifest.permission.CAMERA), cameraPermissionRequestCode)
                        }
                    }
                }
            }
        }
    }

    /**
     * closeApp is not read; every close request takes the same path as the back key, with the same
     * dialogs.
     */
    override fun onCloseRequested(closeApp: Boolean) {
        onBackPressed()
    }

    override fun onRetryRequested(frontPage: Boolean?) {
        // The retry path has a fixed order: restart without the flag onCreate passes on
        // recreation, then set the retake steps, then enter retake mode, then advance.
        // authResult must be non-null here, or the !! throws.
        cameraViewModel.restartIdentification(false)
        // The retake steps returned by stepsToRetake are converted to strings, because
        // setRetakeSteps receives a list of strings.
        val retakeSteps = cameraViewModel.stepsToRetake(cameraViewModel.authResult!!.retakeSteps).map {
            it.toString()
        }
        cameraViewModel.setRetakeSteps(retakeSteps)
        cameraViewModel.startRetake()
        cameraViewModel.nextStep()
    }

    /**
     * A tap does nothing when selection is disabled, when router reports that a fragment is
     * already shown, or while an earlier selection is still pending.
     */
    override fun onDocumentTypeSelected(type: DocumentTypeClass) {
        if (cameraViewModel.isDocumentSelectionEnabled()) {
            if (router.hasAnyFragment(supportFragmentManager)) return
            if (documentSelectionPending) return
            documentSelectionPending = true
            startDocumentSession(type)
        }
    }

    /**
     * Stores the document so it can be used again later, then selects it only if camera permission
     * is already held. Otherwise checkCameraPermission has already asked for permission, and the
     * pending flag is released so the next tap works after the user answers.
     */
    fun startDocumentSession(document: DocumentTypeClass) {
        selectedDocument = document
        resultViewModel.onStateChanged(false)
        if (checkCameraPermission()) {
            cameraViewModel.selectDocument(document)
        } else {
            documentSelectionPending = false
            if (cameraPermissionDenied) {
                showSnackbar(resources.getString(R.string.gallaza_permission_asks_to_provide_camera_permission_manually))
            }
        }
    }

    /**
     * Has a side effect: when permission is missing, it starts the permission request before
     * returning false.
     */
    private fun checkCameraPermission(): Boolean {
        return if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestCameraPermission()
            false
        } else {
            true
        }
    }

    /**
     * Builds metadata shaped as {"data":{"templateData":…, "mrzData":…, "documentSide":…}},
     * leaving out null fields and upper-casing the side, so "front" becomes "FRONT". The put of
     * "data" comes last, so a JSONException leaves metadata as the empty object {}, and that is
     * what gets logged and uploaded.
     */
    override fun OnProvideDocScanningResults(docScanningFeatureResult: DocScanningFeatureResult) {
        val templateData = docScanningFeatureResult.templatesFieldsData
        val mrzData = docScanningFeatureResult.mrzFieldsData
        val documentPhoto = docScanningFeatureResult.photo

        val metadata = JSONObject()
        try {
            val data = JSONObject()
            if (templateData != null) {
                data.put("templateData", templateData)
            }
            if (mrzData != null) {
                data.put("mrzData", mrzData)
            }
            data.put("documentSide", cameraViewModel.documentSide!!.toUpperCase())
            metadata.put("data", data)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        // The same JSON string is logged here and then uploaded below.
        LoggingHelper.logDocScanning(DocScanningModule.TAG, metadata.toString())

        val callbackToken = "YOUR_DOC_SCANNING_KEY"

        val metadataJson = metadata.toString()
        // Sends the metadata, the token and the scanned photo to the view model to upload.
        cameraViewModel.uploadOcrData(metadataJson, callbackToken, documentPhoto)
    }

    override fun onDocScanningBackPressed(shouldExit: Boolean) {
        if (shouldExit) {
            onBackPressed()
        }
    }

    /**
     * Runs the same reset as the restart dialog's confirm button: clear the authentication result
     * to idle, reset the screen flags, restart, then close any restart dialog still on screen.
     */
    override fun onDocScanningDismiss(restart: Boolean) {
        cameraViewModel.authResultLiveData.value = Resource.idle(null)
        resetScreenStates()
        cameraViewModel.restartIdentification(true)
        restartDialog?.dismiss()
    }

    /**
     * Asks for the camera under cameraPermissionRequestCode, the code onRequestPermissionsResult
     * checks.
     */
    private fun requestCameraPermission() {

        if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(this, arrayOf<String>(Manifest.permission.CAMERA), cameraPermissionRequestCode)
        } else {
            ActivityCompat.requestPermissions(this, arrayOf<String>(Manifest.permission.CAMERA), cameraPermissionRequestCode)
        }
    }

    override fun fragmentShouldBeSwitched() {
        cameraViewModel.setFragmentShouldBeSwitched(true)
    }

    /**
     * Picks an action by looking up fragments by tag, in priority order. With the authentication
     * fragment, it shows the restart dialog only once authentication is finished and otherwise
     * ignores the key. With a result, camera or scanning fragment, it shows the restart dialog.
     * With the splash, it does nothing. With the agreement, it shows the abort dialog. With none
     * of these, it returns to the agreement if that is configured, else shows the abort dialog.
     * super.onBackPressed is never called, so the back key never closes the activity directly.
     */
    override fun onBackPressed() {
        val authenticationFragment = supportFragmentManager.findFragmentByTag("AuthenticationFragment")
        val cameraFragment = supportFragmentManager.findFragmentByTag(DOCUMENT_CAMERA_FRAGMENT_TAG)
        val splashFragment = supportFragmentManager.findFragmentByTag("SplashScreenFragment")
        val documentResultFragment = supportFragmentManager.findFragmentByTag("DOCUMENT_PHOTO_RESULT_FRAGMENT")
        val faceResultFragment = supportFragmentManager.findFragmentByTag(FACE_RESULT_FRAGMENT_TAG)
        val faceSessionFragment = supportFragmentManager.findFragmentByTag(FACE_FRAGMENT_TAG)
        val docScanningFragment = supportFragmentManager.findFragmentByTag("DocumentScanningFragment")
        val initialAgreementFragment = supportFragmentManager.findFragmentByTag("InitialAgreementFragment")
        if (authenticationFragment != null) {
            if (isAuthenticationFinished) {
                showRestartDialog()
            }
        } else if (documentResultFragment != null || faceResultFragment != null || faceSessionFragment != null || cameraFragment != null || docScanningFragment != null) {
            showRestartDialog()
        } else if (splashFragment != null) {
        } else if (initialAgreementFragment != null) {
            showAbortDialog()
        } else {
            if (GallazaController.getInstance().settings.setupAgreementFragment) {
                cameraViewModel.setShowAgreement(true)
            } else {
                showAbortDialog()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Enabled before super.onCreate so vector resources load correctly during inflation.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        super.onCreate(savedInstanceState)
        router = FragmentNavigator()
        // The view models must exist before restoreState, because restoreState initializes them.
        livenessesViewModel = ViewModelProviders.of(this).get(LivenessesViewModel::class.java)
        cameraViewModel = ViewModelProviders.of(this).get(CameraViewModel::class.java)
        resultViewModel = ViewModelProviders.of(this).get(ResultViewModel::class.java)
        restoreState(savedInstanceState)
        // A fresh view model starts the flow, passing whether a saved Bundle exists, which
        // restoreState has just used.
        if (cameraViewModel.isNewlyInitialized) {
            cameraViewModel.restartIdentification(savedInstanceState != null)
            resetScreenStates()
        } else {
            cameraViewModel.resultFragmentVisible.value = false
            cameraViewModel.setFaceCameraShown(false)
            if (!cameraViewModel.isDocScanningEnabled()) {
                cameraViewModel.setDocumentCameraShown(false)
            } else {
                if (!cameraViewModel.docScanningActive) cameraViewModel.setDocumentCameraShown(false)
            }
            cameraViewModel.setFragmentShouldBeSwitched(false)
            cameraViewModel.setDocumentResultShown(false)
        }
        // Attached before the views exist because these observers only call view-model methods.
        observeResultEvents()
        // Must come before setContentView so the inflated layout uses this theme.
        setTheme(R.style.GallazaTheme)
        setContentView(R.layout.gallaza_activity_main_layout)
        // Views must exist before the observers below, which use router, the toolbar and
        // documentsRecyclerView.
        initViews(savedInstanceState)
        observeDocumentFragment()
        observeDocScanningFragment()
        observeAuthenticationFragment()
        observeFaceFragment()
        observeAgreementFragment()
        observeFragmentVisibility()
        observeResultFragment()
        observeFaceResultFragment()
        observeTerminationEvents()
        observeDocumentTypes()
        observeSelectedDocument()
        // Errors from observeErrors are posted again into errorLiveData, which
        // observeTerminationEvents watches. postValue delivers the error on the main thread later,
        // not inline.
        cameraViewModel.observeErrors().observe(this, Observer { error ->
            if (error != null) {
                cameraViewModel.errorLiveData.postValue(error)
            }
        })
        // The liveness observers are attached only when a liveness helper exists; without one,
        // observeZoomLiveliness is never set up and zoom liveness never starts.
        if (livenessesViewModel!!.livenessHelper != null) {
            observeLivenessResult()
            observeZoomLiveliness()
            observeLivenessSuccess()
            observeZoomError()
        }
        // The process-wide lifecycle lets the view model notice the app going to the background
        // and returning. A true value on backToAppLiveData then resumes the flow.
        ProcessLifecycleOwner.get().lifecycle.addObserver(cameraViewModel.appLifecycleObserver)
        cameraViewModel.backToAppLiveData.observe(this, Observer { backToApp ->
            if (backToApp != null && backToApp) {
                LoggingHelper.logInfo("onPause", CameraPreviewActivity::class.java.simpleName)
                resumeIdentification()
            }
        })
    }

    /**
     * Does nothing while a document scan is active, so returning to the app never interrupts the
     * scanning screen.
     */
    fun resumeIdentification() {
        if (cameraViewModel.isDocScanningEnabled()) {
            if (cameraViewModel.docScanningActive) return
            else {
                showAuthenticationFragment()
            }
        } else {
            showAuthenticationFragment()
        }
    }

    override fun onResume() {
        super.onResume()
        cameraViewModel.setActivityVisible(true)
    }

    override fun onPostResume() {
        super.onPostResume()
        // Needs both the pending flag and a stored document. The flag is cleared after use, so a
        // grant starts at most one selection.
        if (pendingDocumentStart && selectedDocument != null) {
            cameraViewModel.selectDocument(selectedDocument!!)
            pendingDocumentStart = false
        }
    }

    /**
     * With a Bundle, the saved settings replace the controller's settings, and both view models
     * are initialized in recreation mode. A saved result with status APPROVED, compared ignoring
     * case, is fed back through onAuthenticationResult; any other saved result is only stored.
     * Without a Bundle, the controller's current settings are used.
     */
    private fun restoreState(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {
            var settings: GallazaSettings? = null
            var internalSettings: GallazaInternalSettings? = null
            if (savedInstanceState.getParcelable<Parcelable?>(settingsKey) != null) {
                settings = savedInstanceState.getParcelable(settingsKey)
                GallazaController.getInstance().settings = settings
            }
            if (savedInstanceState.getParcelable<Parcelable?>(internalSettingsKey) != null) {
                internalSettings = savedInstanceState.getParcelable(internalSettingsKey)
            }
            cameraViewModel.initialize(settings!!, internalSettings, true)
            resultViewModel.initialize()
            applyCustomLocale(settings)
            applySettings(true, savedInstanceState)
            if (savedInstanceState.getParcelable<Parcelable?>(authenticationResultKey) != null) {
                val authenticationResultResponse = savedInstanceState.getParcelable(authenticationResultKey) as AuthenticationResultResponseInternal?
                if (authenticationResultResponse != null && authenticationResultResponse.identificationStatus.equals(GallazaIdentificationStatus.APPROVED.status, ignoreCase = true)) {
                    cameraViewModel.onAuthenticationResult(authenticationResultResponse)
                } else {
                    cameraViewModel.authResult = authenticationResultResponse

                }
            }
            // A saved error ends the activity at once, without the delay used by finishWithError.
            // If neither activity results nor the static listener are enabled, the activity stays
            // open.
            if (savedInstanceState.getParcelable<Parcelable?>(errorResponseKey) != null) {
                val gallazaError = savedInstanceState.getParcelable(errorResponseKey) as GallazaError?
                if (gallazaError != null) {
                    if (GallazaController.getInstance().settings.isWithActivityResults) {
                        val returnIntent = Intent()
                        returnIntent.putExtra("ON_ERROR", gallazaError.gallazaErrorResponse)
                        setResult(GallazaController.ERROR_CODE, returnIntent)
                        finish()
                    } else {
                        if (isWithStaticListener()) {
                            GallazaController.gallazaError = gallazaError.gallazaErrorResponse
                            finish()
                        }
                    }
                }
            }
        } else {
            resultViewModel.initialize()
            cameraViewModel.initialize(GallazaController.getInstance().settings, null, false)
            applyCustomLocale(GallazaController.getInstance().settings)
            applySettings(false, savedInstanceState)
        }
    }

    /**
     * Only the custom font is loaded; both parameters go unused in the body.
     */
    private fun applySettings(isFromRecreation: Boolean, savedInstanceState: Bundle?) {
        loadCustomFont(GallazaController.getInstance().settings)
    }

    /**
     * All the visibility observers below follow one pattern: true shows the fragment, false hides
     * it, and null is ignored. Hiding the splash goes through removeSplashFragment, which waits
     * 300 ms first.
     */
    private fun observeFragmentVisibility() {
        cameraViewModel.splashScreenVisible.observe(this, Observer { shouldBeVisible ->
            if (shouldBeVisible != null) {
                if (shouldBeVisible) {
                    router.showSplash(supportFragmentManager)
                } else {
                    removeSplashFragment(supportFragmentManager)
                }
            }
        })
    }

    private fun observeDocumentFragment() {
        cameraViewModel.documentFragmentVisible.observe(this, Observer { shouldBeVisible ->
            if (shouldBeVisible != null) {
                if (shouldBeVisible) {
                    router.showDocumentCamera(supportFragmentManager)
                } else {
                    router.hideDocumentCamera(supportFragmentManager)
                }
            }
        })
    }

    private fun observeFaceResultFragment() {
        cameraViewModel.faceResultFragmentVisible.observe(this, Observer { shouldBeVisible ->
            if (shouldBeVisible != null) {
                if (shouldBeVisible) {
                    // The router also receives whether document scanning is enabled when it shows
                    // the face result.
                    router.showFaceResult(supportFragmentManager, cameraViewModel.isDocScanningEnabled())
                } else {
                    router.hideFaceResult(supportFragmentManager)
                }
            }
        })
    }

    private fun observeAuthenticationFragment() {
        cameraViewModel.authenticationFragmentVisible.observe(this, Observer { shouldBeVisible ->
            if (shouldBeVisible != null) {
                if (shouldBeVisible) {
                    router.showAuthentication(supportFragmentManager, null)
                } else {
                    router.hideAuthentication(supportFragmentManager)
                }
            }
        })
    }

    /**
     * Clears zoomErrorOccured on the helper first, so the same error is not raised twice. It then
     * reports a face liveness error, with the arguments true and 1200, through setError; that
     * error reaches finishWithError through errorLiveData.
     */
    private fun observeZoomError() {
        livenessesViewModel!!.zoomError.observe(this, Observer { isZoomError ->
            if (isZoomError != null && isZoomError) {
                livenessesViewModel?.livenessHelper?.zoomErrorOccured?.value = false
                cameraViewModel.setError(GallazaError(GallazaErrorResponse(ErrorsHelper.FACE_LIVENESS_ERROR_IDENTIFIER, ErrorsHelper.getErrorMessageFromIdentifier(this, ErrorsHelper.FACE_LIVENESS_ERROR_IDENTIFIER)), true, 1200))
            }
        })
    }

    private fun observeResultFragment() {
        cameraViewModel.resultFragmentVisible.observe(this, Observer { shouldBeVisible ->
            if (shouldBeVisible != null) {
                if (shouldBeVisible) {
                    router.showDocumentResult(supportFragmentManager)
                } else {
                    router.hideDocumentResult(supportFragmentManager)
                }
            }
        })
    }

    /**
     * Ignored while no liveness session exists. After the results are applied, the value is
     * replaced with an empty LivenessResult, so a later redelivery does not apply the same results
     * again.
     */
    private fun observeLivenessResult() {
        livenessesViewModel!!.livenessResult.observe(this, Observer { livenessResult ->
            if (livenessResult != null && livenessResult is LivenessResults) {
                if(cameraViewModel.livenessSession == null) return@Observer

                cameraViewModel.applyLivenessResults(livenessResult.results)
                livenessesViewModel?.livenessResult?.value = LivenessResult(false, null, false)
            }
        })
    }

    /**
     * The flag is reset to false before anything else, so each success is handled once. If there
     * is no face bitmap, handling stops there; otherwise the photo is uploaded and the flow moves
     * to the next step.
     */
    private fun observeLivenessSuccess() {
        livenessesViewModel!!.livenessSuccess.observe(this, Observer {
            if (it != null && it) {
                if(cameraViewModel.livenessSession == null) return@Observer
                livenessesViewModel!!.livenessSuccess.value = false
                val bitmap = cameraViewModel.faceBitmap ?: return@Observer
                cameraViewModel.uploadPhoto(bitmap, false)
                cameraViewModel.nextStep()
            }
        })
    }

    /**
     * Starts a liveness session only after the initial loading succeeds with data whose partner
     * info enables zoom liveness.
     */
    private fun observeZoomLiveliness() {
        cameraViewModel.resourceMediator.observe(this, object : Observer<Resource<InitialLoadingData>> {
            override fun onChanged(initialLoadingData: Resource<InitialLoadingData>?) {
                if (initialLoadingData != null && initialLoadingData.status == Status.SUCCESS) {
                    if (initialLoadingData.data != null) {
                        val zoomLiveliness = initialLoadingData.data!!.partnerInfo.zoomLiveliness
                        if (zoomLiveliness!!) {
                            cameraViewModel.setZoomLivelinessEnabled(true)
                            startLivenessSession()
                        }
                    }
                }
            }
        })
    }

    private fun startLivenessSession() {
        if (livenessesViewModel!!.livenessHelper != null) {
            // Debug mode for liveness follows the SDK logging setting: only FULL turns it on.
            val isDebug = GallazaController.getInstance().settings.sdkLogging == GallazaSDKLoggingSettings.GallazaSDKLoggingEnum.FULL
            // The activity is attached before initLiveness receives this same activity as its
            // context.
            livenessesViewModel!!.attachActivity(this)
            livenessesViewModel!!.initLiveness(this, ContextCompat.getColor(this, R.color.gallazaLivenessBackgroundColor), ContextCompat.getColor(this, R.color.gallazaColorAccent), R.drawable.gallaza_custom_drawable_splash_screen_icon, "YOUR_LIVENESS_LICENSE_KEY", GallazaController.getInstance().settings.gallazaUISettings.gallazaLivenessUISettings, isDebug, GallazaSDKLoggingSettings.GallazaSDKLoggingConstants.gallazaLivenessFeatureLogging)
        }
    }

    /**
     * If no font path is set, nothing happens. If the asset is missing or unreadable, the
     * exception is printed and the typeface is left unchanged.
     */
    private fun loadCustomFont(settings: GallazaSettings) {
        if (settings.customFontPath != null) {
            try {
                settings.setCustomTypeface(Typeface.createFromAsset(applicationContext.assets, settings.customFontPath))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun observeAgreementFragment() {
        cameraViewModel.agreementFragmentVisible.observe(this, Observer {shouldBeVisible ->
            if (shouldBeVisible != null) {
                if (shouldBeVisible) {
                    router.showInitialAgreement(supportFragmentManager)
                } else {
                    AgreementDataHolder.instance.shouldUpdateAgreementView()
                    // Restarts identification only when the router reports that it actually hid an
                    // agreement fragment; the data holder is told to update its view either way.
                    if (router.hideInitialAgreement(supportFragmentManager)) {
                        cameraViewModel.restartIdentification(true)
                    }
                }
            }
        })
    }

    /**
     * Does nothing if the authentication fragment is already present. An identificationStarted
     * value of true or null counts as started and only hides the splash; only an explicit false
     * resets the screens and restarts.
     */
    private fun showAuthenticationFragment() {
        if (supportFragmentManager.findFragmentByTag("AuthenticationFragment") == null) {
            if (cameraViewModel.identificationStarted.value != false) cameraViewModel.splashScreenVisible.value = false
            else {
                resetScreenStates()
                cameraViewModel.restartIdentification(true)
            }
        }
    }

    /**
     * Both the custom back image and the toolbar navigation icon route to onBackPressed. NOSENSOR
     * keeps the screen from rotating with the device sensor. The action bar settings run last
     * because they read views found earlier in this method.
     */
    private fun initViews(savedInstanceState: Bundle?) {
        selectDocumentTypeView = findViewById(R.id.select_document_type)
        toolbarTitle = findViewById(R.id.toolbar_title)
        appBarLayout = findViewById(R.id.gallaza_app_bar_layout_activity_main_root)
        toolbarTitle?.setText(R.string.gallaza_documents_selection_toolbar_title)
        backImageView = findViewById(R.id.backImage)
        backImageView?.setOnClickListener {
            onBackPressed()
        }
        toolbar = findViewById<View?>(R.id.gallaza_toolbar_activity_main_root) as Toolbar
        setSupportActionBar(toolbar)
        supportActionBar?.elevation = 4f
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.title = ""
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_NOSENSOR
        initDocumentsRecycler()
        applyActionBarSettings()
        toolbar.setNavigationOnClickListener{
            onBackPressed()
        }
    }

    private fun applyActionBarSettings() {
        // The app bar is shown or hidden as a whole according to actionBarEnabled in the
        // controller's settings.
        GallazaController.getInstance().settings?.apply {
            applyToolbarFonts()
            setAppBarVisible(actionBarEnabled)
        }
    }

    private fun setAppBarVisible(visible: Boolean) {
        appBarLayout.visibility = if(visible) View.VISIBLE else View.GONE
    }

    private fun applyToolbarFonts() {
        GallazaController.getInstance().settings?.apply {
            selectDocumentTypeView?.typeface = getGallazaBold(FontEnum.DEFAULT_BOLD)
            toolbarTitle?.typeface = getGallazaFont(FontEnum.DEFAULT_BOLD)
        }
    }

    private fun isWithStaticListener(): Boolean {
        return GallazaController.getInstance().settings.isWithStaticListener
    }

    /**
     * Chains the server steps: a completed upload starts processing, and a finished processing
     * step starts the identification request. Each event is reset to idle once handled, so an
     * observer attached again after recreation does not repeat the step.
     */
    private fun observeResultEvents() {
        cameraViewModel.processStatusMediator.observe(this, Observer { completion ->
            if (completion != null && completion.status == Status.SUCCESS) {
                cameraViewModel.startIdentificationRequest()
                cameraViewModel.processStatusMediator.value = Resource.idle(null)
            }
        })
        cameraViewModel.uploadCompletedEvent.observe(this, Observer { completion ->
            if (completion != null && completion.status == Status.SUCCESS) {
                cameraViewModel.startProcessing()
                cameraViewModel.uploadCompletedEvent.value = Resource.idle(null)
            }
        })
    }

    /**
     * Sets both the JVM default locale and the resource configuration; with no custom locale, the
     * system locale stays in effect.
     */
    private fun applyCustomLocale(settings: GallazaSettings) {
        if (settings.customLocale != null) {
            val conf = resources.configuration
            val locale = Locale(settings.customLocale)
            Locale.setDefault(locale)
            conf.locale = locale
            baseContext.resources.updateConfiguration(conf, baseContext.resources.displayMetrics)
        }
    }

    private fun observeDocScanningFragment() {
        cameraViewModel.docScanningFragmentVisible.observe(this, Observer { shouldBeVisible ->
            if (shouldBeVisible != null) {
                if (shouldBeVisible) {
                    router.showDocumentScanning(supportFragmentManager)
                } else {
                    router.hideDocumentScanning(supportFragmentManager)
                }
            }
        })
    }

    private fun observeFaceFragment() {
        cameraViewModel.faceFragmentVisible.observe(this, Observer { shouldBeVisible ->
            if (shouldBeVisible != null) {
                if (shouldBeVisible) {
                    router.showFaceCamera(supportFragmentManager)
                } else {
                    router.hideFaceCamera(supportFragmentManager)
                }
            }
        })
    }

    /**
     * isTerminating makes this run at most once; later results are ignored. On the delayed path,
     * if neither activity results nor the static listener are enabled, the activity stays open
     * with terminating already set.
     */
    private fun finishWithAuthenticationResult(authenticationResultResponse: AuthenticationResultResponseInternal) {
        if (cameraViewModel.isTerminating) return
        cameraViewModel.setTerminating(true)
        // When the success results view is hidden, the activity returns the mapped result at once,
        // without the 1200 ms delay, to the static listener too when the host uses it.
        if (!cameraViewModel.gallazaSettings!!.gallazaIdentificationResultsSettings.isSuccessResultsViewVisible) {
            LoggingHelper.logInfo("gallazaError", "terminatingGallazaSucessWithCustomSettings")
            val returnIntent = Intent()
            returnIntent.putExtra("ON_AUTHENTICATION_RESULT", resultMapper.map(authenticationResultResponse))
            setResult(GallazaController.AUTHENTICATION_RESULT_CODE, returnIntent)
            if (isWithStaticListener()) GallazaController.authenticationResultResponse = resultMapper.map(authenticationResultResponse)
            finish()
            return
        }
        handler.postDelayed({
            if(GallazaController.getInstance().settings.isWithActivityResults) {
                LoggingHelper.logInfo("gallazaError", "terminatingGallazaSucessWithRegularSettings")
                val returnIntent = Intent()
                returnIntent.putExtra("ON_AUTHENTICATION_RESULT", resultMapper.map(authenticationResultResponse))
                setResult(GallazaController.AUTHENTICATION_RESULT_CODE, returnIntent)
                finish()
            } else {
                if (isWithStaticListener()) {
                    LoggingHelper.logInfo("gallazaError", "savedIdentificationResultResponselegacynull")
                    GallazaController.authenticationResultResponse = resultMapper.map(authenticationResultResponse)
                    finish()
                }
            }
        }, resultDelayMillis.toLong())
    }

    /**
     * When an authentication result already exists, an error does not end the flow. The stored
     * result is delivered through onAuthenticationResult instead, and terminating is not set on
     * that branch.
     */
    private fun finishWithError(error: GallazaError) {
        if (cameraViewModel.isTerminating) return
        if (cameraViewModel.authResult != null) {
            val settings = GallazaController.getInstance().settings
            if (settings != null) {
                if (settings.gallazaIdentificationResultsSettings.isErrorResultsViewVisible) {
                    // Only when the error results view is visible can an error mark the flow to
                    // terminate without waiting for a result.
                    if (error.terminateWithoutWaitingResult!!) cameraViewModel.setTerminateWithoutWaitingResult(true)
                }
            }
            LoggingHelper.logInfo("gallazaError", "savedIdentificationResultResponse" + "not" + "null")
            cameraViewModel.onAuthenticationResult(cameraViewModel.authResult!!)
            return
        }
        cameraViewModel.setTerminating(true)
        // If the error results view is hidden, the error is returned at once, through the Intent
        // and, when enabled, the static listener too.
        if (GallazaController.getInstance().settings != null && !GallazaController.getInstance().settings.gallazaIdentificationResultsSettings.isErrorResultsViewVisible) {
            LoggingHelper.logInfo("gallazaError", "terminatingGallazaErrorWithCustomSettings")
            val gallazaErrorResponse = error.gallazaErrorResponse
            val returnIntent = Intent()
            returnIntent.putExtra("ON_ERROR", gallazaErrorResponse)
            setResult(GallazaController.ERROR_CODE, returnIntent)
            if (isWithStaticListener()) GallazaController.gallazaError = gallazaErrorResponse
            finish()
            return
        }
        // errorDelayMillis holds the delay for postDelayed in milliseconds. The default is
        // 1000, or 1 s. A non-zero error.delayMillis replaces it and carries over to later errors,
        // while a zero keeps the last delay.
        if (error.delayMillis != 0) errorDelayMillis = error.delayMillis
        if (error.terminateWithoutWaitingResult!!) {
            cameraViewModel.setTerminateWithoutWaitingResult(true)
        }
        errorHandler.postDelayed({
            if(GallazaController.getInstance().settings.isWithActivityResults) {
                LoggingHelper.logInfo("gallazaError", "terminatingRegularWay")
                val returnIntent = Intent()
                returnIntent.putExtra("ON_ERROR", error.gallazaErrorResponse)
                setResult(GallazaController.ERROR_CODE, returnIntent)
                finish()
            } else {
                if (isWithStaticListener()) {
                    GallazaController.gallazaError = error.gallazaErrorResponse
                    finish()
                }
            }
        }, errorDelayMillis.toLong())
    }

    /**
     * Both termination streams lead to the finish methods, and each of those methods checks
     * isTerminating before acting.
     */
    private fun observeTerminationEvents() {
        cameraViewModel.errorLiveData.observe(this, Observer {error ->
            error?.apply(::finishWithError)
        })
        cameraViewModel.finalAuthResultLiveData.observe(this, Observer{ authenticationResult ->
            authenticationResult?.apply(::finishWithAuthenticationResult)
        })
    }

    private fun showSnackbar(text: String) {
        Snackbar.make(findViewById<View>(R.id.gallaza_layout_activity_main_root), text, Snackbar.LENGTH_SHORT).show()
    }

    /**
     * Waits 300 ms, then acts only if the splash is still present. Identification is restarted
     * here only when no agreement screen is configured; otherwise closing the agreement restarts
     * it in observeAgreementFragment. commitAllowingStateLoss lets the delayed removal run even
     * after state has been saved.
     */
    private fun removeSplashFragment(fragmentManager: FragmentManager) {
        splashHandler.postDelayed({
            val splashFragment = fragmentManager.findFragmentByTag("SplashScreenFragment")
            if (splashFragment != null) {
                if (GallazaController.getInstance().settings != null && !GallazaController.getInstance().settings.setupAgreementFragment) {
                    cameraViewModel.restartIdentification(true)
                }
                LoggingHelper.LogLifecycleInfo("removingsplash")
                fragmentManager
                        .beginTransaction()
                        .remove(splashFragment)
                        .commitAllowingStateLoss()
            }
        }, 300L)
    }

    /**
     * The positive button, labelled with the "negative" string, only closes the dialog. The
     * negative button clears the result, resets the screen flags and restarts. The button colors
     * are set after show because AlertDialog creates its buttons in show().
     */
    private fun showRestartDialog() {
        val alertDialogBuilder = AlertDialog.Builder(this)
        alertDialogBuilder.setTitle(R.string.gallaza_alert_title_restart_identification_information)
        alertDialogBuilder.setMessage(R.string.gallaza_alert_message_restart_identification_information)
        alertDialogBuilder.setPositiveButton(R.string.gallaza_alert_negative_button_restart_identification_information) { dialog, _ ->
            dialog.dismiss()
        }
        alertDialogBuilder.setNegativeButton(resources.getString(R.string.gallaza_alert_positive_button_restart_identification_information)) { dialog, _ ->
            cameraViewModel.authResultLiveData.value = Resource.idle(null)
            resetScreenStates()
            cameraViewModel.restartIdentification(true)
            dialog.dismiss()
        }
        restartDialog = alertDialogBuilder.create()
        restartDialog?.show()
        restartDialog?.run{
            getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(resources.getColor(R.color.gallazaColorPrimary))
            getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(resources.getColor(R.color.gallazaColorAccent))
        }
    }

    /**
     * Called before every restart, so no result, camera or terminate-without-waiting flag carries
     * over into the new attempt.
     */
    private fun resetScreenStates() {
        cameraViewModel.resultFragmentVisible.value = false
        cameraViewModel.setTerminateWithoutWaitingResult(false)
        cameraViewModel.setFaceCameraShown(false)
        cameraViewModel.setDocumentCameraShown(false)
        cameraViewModel.setFragmentShouldBeSwitched(false)
        cameraViewModel.setDocumentResultShown(false)
    }

    /**
     * Confirming delivers an existing authentication result instead of exiting. Without one, it
     * returns ExitCode(1) through an Intent, or through the static field when the static listener
     * is enabled.
     */
    private fun showAbortDialog() {
        val alertDialogBuilder = AlertDialog.Builder(this)
        alertDialogBuilder.setTitle(R.string.gallaza_alert_title_abort_identification_information)
        alertDialogBuilder.setMessage(R.string.gallaza_alert_message_abort_identification_information)
        alertDialogBuilder.setPositiveButton(R.string.gallaza_alert_negative_button_abort_identification_information) { dialog, _ ->
            dialog.dismiss()
        }
        alertDialogBuilder.setNegativeButton(R.string.gallaza_alert_positive_button_abort_identification_information) { dialog, _ ->
            if (cameraViewModel.authResult != null) {
                cameraViewModel.onAuthenticationResult(cameraViewModel.authResult!!)
                return@setNegativeButton
            }
            if(GallazaController.getInstance().settings.isWithActivityResults) {
                val returnIntent = Intent()
                returnIntent.putExtra("ON_USER_EXIT", ExitCode(1))
                setResult(GallazaController.USER_EXIT_CODE, returnIntent)
                finish()
            } else {
                if (isWithStaticListener()) {
                    GallazaController.exitCode = ExitCode(1)
                    finish()
                    dialog.dismiss()
                }
            }
        }
        closeAppAlertDialog = alertDialogBuilder.create()
        closeAppAlertDialog.show()
        // Safe to call getButton without a null check here, because show() has already run and
        // created the buttons.
        closeAppAlertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(resources.getColor(R.color.gallazaColorPrimary))
        closeAppAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(resources.getColor(R.color.gallazaColorAccent))
    }

    private fun initDocumentsRecycler() {
        documentsRecyclerView = findViewById(R.id.documentsRecyclerView)
        // Only the layout manager is set here; the adapter arrives later from
        // observeDocumentTypes.
        documentsRecyclerView!!.layoutManager = LinearLayoutManager(this)
    }

    private fun observeDocumentTypes() {
        cameraViewModel.documentTypes.observe(this, Observer {documentTypes ->
            if (documentTypes != null) {
                // Each new list replaces the adapter with a new one built from a copy of that
                // list, with this activity given as the adapter's two listener arguments.
                documentsRecyclerView!!.adapter = DocumentTypeAdapter(documentTypes.toMutableList(), this, this, GallazaController.getInstance().settings.getGallazaFont(FontEnum.DEFAULT))
            }
        })
    }

    /**
     * Only SUCCESS acts: it advances the flow and resets the value to idle so it does not fire
     * again. ERROR and other statuses change nothing, which leaves documentSelectionPending set.
     */
    private fun observeSelectedDocument() {
        cameraViewModel.documentTypeResult.observe(this, Observer {documentType ->
            if (documentType != null) {
                when {
                    documentType.status != Status.LOADING -> when (documentType.status) {
                        Status.SUCCESS -> {
                            onDocumentTypeChosen(documentType.data!!.documentTypeEnum)
                            cameraViewModel.documentTypeResult.value = Resource.idle(null)
                        }
                        Status.ERROR -> {
                        }
                        else -> {
                        }
                    }
                    else -> {
                    }
                }
            }
        })
    }

    /**
     * Clearing the pending flag here is what lets onDocumentTypeSelected accept taps again; the
     * enum argument is not read.
     */
    private fun onDocumentTypeChosen(documentTypeEnum: DocumentTypeEnum) {
        cameraViewModel.nextStep()
        documentSelectionPending = false
    }

    /**
     * These tags must match the ones the fragments are added under, because onActivityResult and
     * onBackPressed find fragments only by tag.
     */
    companion object {
        private const val FACE_FRAGMENT_TAG = "FACE_CAMERA_SESSION_FRAGMENT"
        private const val DOCUMENT_CAMERA_FRAGMENT_TAG = "DocumentsCameraSessionFragment"
        private const val FACE_RESULT_FRAGMENT_TAG = "FACE_CAMERA_RESULT_FRAGMENT"
    }

    /**
     * True only when the LiveData holds a SUCCESS resource whose data has a processingStatus equal
     * to "FINISHED", ignoring case. A null anywhere along that chain gives false, and so does a
     * LOADING resource with status "FINISHED".
     */
    private val isAuthenticationFinished: Boolean
        get() = cameraViewModel.authResultLiveData.value != null && cameraViewModel.authResultLiveData.value!!.data != null && cameraViewModel.authResultLiveData.value!!.status === Status.SUCCESS && cameraViewModel.authResultLiveData.value!!.data!!.processingStatus != null && cameraViewModel.authResultLiveData.value!!.data!!.processingStatus.equals("FINISHED", ignoreCase = true)
}
