/*
 * Holds the state of one identification flow in the camera activity: setup, initial loading,
 * document and face steps, photo uploads, waiting for the result, and which screen is shown. The
 * setup runs only on the first initialize call. It builds the repository and use cases, routes the
 * loading result through resourceMediator into initialLoadObserver, starts the initial load and
 * either starts a session or waits for the agreement. Choosing a document runs setupDocument and
 * setupSteps. After that each capture goes through uploadPhoto, and nextStep moves the current
 * document's step pointer and sets the navigation event for the next screen. Rx work is split over
 * four CompositeDisposables and coroutines run under one SupervisorJob; onCleared releases all of
 * them. Most other members are LiveData flags that screens set and observe.
 */
package com.gallaza.gallazaSdk.core.ui.viewmodel

import app.crop.result.CropResult
import app.core.ApiService
import gallaza.sdk.internal.common.ProcessUploadCompletion
import app.docupload.DocumentUploadRepository
import app.flow.ImageStorage
import app.flow.usecase.DeviceTypeReporter
import app.flow.usecase.CountrySelectionLoader
import app.flow.usecase.GetDocumentTypesUseCase
import app.flow.usecase.GetPartnerInfoUseCase
import app.flow.usecase.ProcessStartController
import app.initialloading.model.InitialLoadingData
import gallaza.sdk.internal.core.ui.steps.DocumentStepsManager
import app.countries.viewmodel.CountriesFormatter
import app.countries.viewmodel.CountriesViewModel
import app.countries.viewmodel.CountryCodeProvider
import app.camera.provider.DiProvider
import app.upload.usecase.PhotoUploadUseCase
import agreement.data.AgreementDataHolder
import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MediatorLiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.Observer
import android.content.Context
import android.graphics.Bitmap
import com.gallaza.docscanning.docScanningRepo.DocScanningRepository
import com.gallaza.docscanning.docScanningRepo.DocScanningRepositoryProvider
import com.gallaza.docscanning.helpers.DocumentTypeTemplateFormatter
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaController
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaSettings
import com.gallaza.gallazaSdk.SdkResponseModels.AutenticationResult.AuthenticationResultResponseInternal
import com.gallaza.gallazaSdk.SdkResponseModels.AutenticationResult.RetakeSteps
import com.gallaza.gallazaSdk.SdkResponseModels.GallazaError
import com.gallaza.gallazaSdk.SdkResponseModels.GallazaErrorResponse
import com.gallaza.gallazaSdk.lannevan.ui.model.Country
import com.gallaza.gallazaSdk.lannevan.ui.model.CountryEnum
import com.gallaza.gallazaSdk.helpers.SingleLiveEvent
import com.gallaza.gallazaSdk.identificationresults.presentation.state.IdentificationResultsUploadedPhotosState
import com.gallaza.gallazaSdk.identificationresults.presentation.state.UploadState
import com.gallaza.idenfyliveness.LivenessCheck
import com.gallaza.idenfyliveness.LivenessHelper
import io.reactivex.functions.Consumer
import sdk.core.internal.results.domain.model.ResultData
import com.gallaza.idenfysdk.core.common.presentation.uiviewmodels.CurrentStepUIViewModel
import com.gallaza.idenfysdk.core.domain.networkrepo.ErrorsHelper
import com.gallaza.idenfysdk.core.extensions.livedataextensions.ForegroundBackgroundListener
import com.gallaza.idenfysdk.core.extensions.livedataextensions.default
import com.gallaza.idenfysdk.core.internal.settings.GallazaInternalSettings
import com.gallaza.idenfysdk.core.models.documentTypeData.DocumentTypeClass
import com.gallaza.idenfysdk.core.models.documentTypeData.DocumentTypeEnum
import com.gallaza.idenfysdk.core.models.documentTypeData.Step
import com.gallaza.idenfysdk.core.networking.Resource
import com.gallaza.idenfysdk.core.networking.Status
import com.gallaza.idenfysdk.core.networking.models.requestBodies.CountrySetRequest
import com.gallaza.idenfysdk.core.networking.models.requestBodies.DocumentTypeRequest
import com.gallaza.idenfysdk.core.networking.models.requestBodies.S3RequestData
import com.gallaza.idenfysdk.core.networking.models.responseBodies.PartnerInfo
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.BiFunction
import io.reactivex.subjects.ReplaySubject
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import java.io.File
import java.io.IOException
import java.util.Locale
import kotlin.coroutines.CoroutineContext

/**
 * Implements CoroutineScope, so each launch here runs on the main dispatcher under job unless it
 * switches dispatcher itself, as uploadPhoto does with async on IO.
 */
class CameraViewModel(application: Application) : AndroidViewModel(application), CoroutineScope {

    @JvmField
    var isFaceStepActive = false
    /**
     * A SupervisorJob, so one failing upload coroutine does not cancel its siblings. onCleared
     * cancels it, which ends every coroutine launched here.
     */
    private val job: Job = SupervisorJob()
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main
    /**
     * initializeUseCases builds the lateinit use cases below, and initialize calls it only on its
     * first run. Reading one of them before that throws UninitializedPropertyAccessException.
     */
    private lateinit var initialLoadingUseCase: CountrySelectionLoader
    private lateinit var setDeviceTypeUseCase: DeviceTypeReporter
    private lateinit var startProcessingUseCase: ProcessStartController
    private lateinit var getFormatedCountriesUseCase: CountriesFormatter
    private lateinit var imagesPreparingForUploadUseCase: ImageStorage
    /**
     * Created in initialize. It supplies the repository, the API service and the photo upload use
     * case.
     */
    lateinit var diProvider: DiProvider
    lateinit var documentStepsManager: DocumentStepsManager
    /**
     * updateCurrentStepUI sets this each time the step moves.
     */
    val currentStepUi = MutableLiveData<CurrentStepUIViewModel>()
    /**
     * setupDocument sets this. Most step methods unwrap it with !!, so a document must be selected
     * before they are called.
     */
    var currentDocument: DocumentTypeClass? = null
        private set
    private val loadingVisibleLiveData = MutableLiveData<Boolean>()
    val cameraReady = MutableLiveData<Boolean>()
    val captureInProgress = MutableLiveData<Boolean>()
    private val photoCapturedLiveData = MutableLiveData<Boolean>()
    private val cameraClosedLiveData = MutableLiveData<Boolean>()
    private val previewPausedLiveData = MutableLiveData<Boolean>()
    private val retakeRequestedLiveData = MutableLiveData<Boolean>()
    private val instructionsVisibleLiveData = MutableLiveData<Boolean>()
    private val autoCaptureEnabledLiveData = MutableLiveData<Boolean>()
    val countrySelectedLiveData = MutableLiveData<Boolean>()
    private val documentSelectedLiveData = MutableLiveData<Boolean>()
    /**
     * selectDocument sets this to success only after the document and its steps are set up.
     */
    val documentTypeResult = MutableLiveData<Resource<DocumentTypeClass>>()
    private val faceDetectedLiveData = MutableLiveData<Boolean>()
    private val documentDetectedLiveData = MutableLiveData<Boolean>()
    val agreementAccepted = MutableLiveData<Boolean>()
    private val photoPreviewVisibleLiveData = MutableLiveData<Boolean>().default(false)
    val initialLoadingError = SingleLiveEvent<Boolean>()
    val showAgreement = SingleLiveEvent<Boolean>()
    val deleteImageVisible = MutableLiveData<Boolean>()
    val navigateToDocScanning = SingleLiveEvent<Boolean>()
    val navigateToDocumentView = SingleLiveEvent<Boolean>()
    val nextDocumentStep = SingleLiveEvent<Boolean>()
    val navigateToFaceView = SingleLiveEvent<Boolean>()
    val nextFaceStep = SingleLiveEvent<Boolean>()
    val navigateToResults = SingleLiveEvent<Boolean>()
    var partnerInfo: PartnerInfo? = null

    /**
     * Reacts to each state from resourceMediator. On success with data, it stores the partner
     * info, sends the host's issuing country if one is set, may request the agreement screen,
     * clears the loading error flag and hides the splash. A null resource is ignored. LOADING
     * changes nothing, and any other status raises the error flag.
     */
    private val initialLoadObserver = Observer<Resource<InitialLoadingData>> { resource ->
        if (resource == null) {
            return@Observer
        }
        if (resource.status == Status.SUCCESS) {
            // A success without data returns here, so the splash stays visible and the error flag
            // is left unchanged.
            val result = resource.data ?: return@Observer
            partnerInfo = result.partnerInfo
            if (gallazaSettings!!.issuingCountry != null) {
                setCountryFromIssuing(gallazaSettings!!.issuingCountry)
            }
            // The agreement is shown only when the settings ask for it and the repository's
            // internal settings do not mark the initial view as closed.
            if (gallazaSettings!!.setupAgreementFragment && !repository.internalSettings.isInitialViewClosed) {
                setShowAgreement(true)
            }
            setInitialLoadingError(false)
            splashScreenVisible.value = false
        } else if (resource.status != Status.LOADING) {
            setInitialLoadingError(true)
        }
    }
    /**
     * Mirrors repository.verificationResult. initialLoadObserver observes it forever from
     * initialize until onCleared removes the observer.
     */
    val resourceMediator = MediatorLiveData<Resource<InitialLoadingData>>()
    val foregroundBackgroundListener = ForegroundBackgroundListener()
    /**
     * Mirrors the listener's appIsInBackgroundLiveData; initialize attaches the source.
     */
    val appIsInBackgroundMediator = MediatorLiveData<Boolean>()
    private val countriesResult = MutableLiveData<Resource<List<Country>>>()
    /**
     * observeRepositoryTriggers sets this to success when the repository's trigger stream emits.
     * uploadCompleted exposes it read-only.
     */
    val uploadCompletedEvent = MediatorLiveData<Resource<ProcessUploadCompletion>>()
    /**
     * Mirrors the completion LiveData of the process-start use case; initialize attaches the
     * source.
     */
    val processStatusMediator = MediatorLiveData<Resource<ProcessUploadCompletion>>()
    val errorLiveData = MutableLiveData<GallazaError>()
    /**
     * applyInitialLoadingData sets this to the country the formatter picks.
     */
    val selectedCountry = MutableLiveData<Country>()
    var authResult: AuthenticationResultResponseInternal? = null
    val authResultLiveData = MutableLiveData<Resource<AuthenticationResultResponseInternal>>()
    var finalAuthResult: AuthenticationResultResponseInternal? = null
    /**
     * onAuthenticationResult sets this.
     */
    val finalAuthResultLiveData = MutableLiveData<AuthenticationResultResponseInternal>()
    lateinit var repository: DocumentUploadRepository
    /**
     * A non-null value also marks the view model as set up: initialize returns early once it is
     * set.
     */
    var gallazaSettings: GallazaSettings? = null
        private set
    private var gallazaInternalSettings: GallazaInternalSettings? = null
    private var apiServiceHolder: ApiService? = null
    private var docScanningRepository: DocScanningRepository? = null
    /**
     * The four containers split the Rx work. This one holds long-lived work such as loading, the
     * session, country, liveness and OCR. authDisposable holds result polling, so it can be
     * cleared alone. documentDisposable holds the document type request and trigger watching, and
     * is cleared when the triggers fire. uploadDisposable holds file uploads.
     */
    val compositeDisposable = CompositeDisposable()
    val authDisposable = CompositeDisposable()
    private val documentDisposable = CompositeDisposable()
    private val uploadDisposable = CompositeDisposable()
    var isCameraPaused = false
    /**
     * setConfirmedPhoto sets this and confirmPhoto reads it. confirmPhoto does nothing while it is
     * null.
     */
    var bitmapHolder: Bitmap? = null
    private val errorsMediator = MediatorLiveData<GallazaError>()
    var isPhotoConfirmed = false
    var isDocumentTypeChanged = false
    private val scanningOverlayVisibleLiveData = MutableLiveData<Boolean>()
    val documentTypes = MutableLiveData<List<DocumentTypeClass>>()
    private val cropResultLiveData = MutableLiveData<CropResult>()
    private var photoUploadUseCase: PhotoUploadUseCase? = null
    /**
     * True only right after the initialize call that did the setup. Any later call sets it back to
     * false.
     */
    var isNewlyInitialized = false
        private set
    val checkingDelay = 3L
    private var authenticationStarted = false
    /**
     * Each startIdentificationRequest creates a new subject. A ReplaySubject replays every earlier
     * value to a new subscriber.
     */
    var identificationRequestSubject: ReplaySubject<Boolean>? = null
        private set
    /**
     * setAppInBackground feeds this. Until startIdentificationRequest creates it, the field is
     * null and those calls do nothing.
     */
    private var appIsInBackgroundSubject: ReplaySubject<Boolean>? = null
    /**
     * These counters back canRetryCapture and canRetryUpload.
     */
    private var captureAttempts = 0
    private var uploadAttempts = 0

    init {
        Country("lt")
    }

    // The document scanning module is optional and may be missing from the app
    private fun loadDocScanningRepository(application: Application): DocScanningRepository? {
        // Class.forName throws ClassNotFoundException when the provider class is absent, so the
        // method returns null before it touches the provider. Callers then treat document scanning
        // as unavailable.
        try {
            Class.forName("com.gallaza.docscanning.docScanningRepo.DocScanningRepositoryProvider")
        } catch (e: ClassNotFoundException) {
            return null
        }

        return DocScanningRepositoryProvider.getInstance(application.applicationContext)
    }

    /**
     * True only when both values are true. (true, true) gives true. (false, false) fails the
     * second operand of &&. (true, false) fails the equality. startIdentificationRequest combines
     * its two subjects through this.
     */
    private fun checkAllConditions(identificationRequested: Boolean, appInForeground: Boolean): Boolean {
        return identificationRequested == appInForeground && identificationRequested
    }

    private fun startAuthenticationObservable(): Observable<AuthenticationResultResponseInternal> {
        return if (authenticationStarted) {
            Observable.empty()
        } else if (foregroundBackgroundListener.appIsInBackground) {
            Observable.empty()
        } else {
            authenticationStarted = true
            repository.checkAuthentication()
        }
    }

    private fun triggerDeviceTypeReport() {
        setDeviceTypeUseCase.reportDeviceType()
    }

    /**
     * Needs repository, apiServiceHolder and the settings to be set first; the !! calls throw
     * otherwise. That is why initialize calls it only after those assignments. The process-start
     * and device-type use cases receive compositeDisposable.
     */
    private fun initializeUseCases(application: Application) {
        getFormatedCountriesUseCase = CountriesFormatter(AgreementDataHolder.instance)
        startProcessingUseCase = ProcessStartController(
            repository, apiServiceHolder!!, compositeDisposable
        )
        initialLoadingUseCase = CountrySelectionLoader(
            gallazaSettings!!,
            CountriesViewModel(repository, application),
            GetDocumentTypesUseCase(repository),
            GetPartnerInfoUseCase(repository),
            CountryCodeProvider(repository), repository
        )
        setDeviceTypeUseCase = DeviceTypeReporter(repository, apiServiceHolder!!, gallazaSettings!!, compositeDisposable)
        photoUploadUseCase = diProvider.createPhotoUploadUseCase(compositeDisposable)
        imagesPreparingForUploadUseCase = ImageStorage(application)
    }

    /**
     * Runs the loader on the IO scheduler and hands its result to applyInitialLoadingData on the
     * main thread. A failure raises the loading error flag and passes the throwable to the
     * repository.
     */
    private fun loadInitialData() {
        compositeDisposable.add(
            initialLoadingUseCase.load()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result ->
                applyInitialLoadingData(result.partnerInfo, result)
            }) { throwable ->
                setInitialLoadingError(true)
                repository.handleError(throwable)
            })
    }

    /**
     * The formatter gets the partner's blacklist, the loaded countries, the country from the IP
     * lookup, and a preferred country. The preferred country is the host's issuing country, or
     * else the partner's. When the partner has document scanning on, the scanning module also
     * learns which country's templates to download. Countries, document types and partner info are
     * published last.
     */
    private fun applyInitialLoadingData(info: PartnerInfo, initialLoadingData: InitialLoadingData) {
        val result = getFormatedCountriesUseCase.formatCountries(
            info.countriesBlacklist,
            initialLoadingData.countriesList.toMutableList(), initialLoadingData.countryCodeFromIP.country, gallazaSettings!!.issuingCountry ?: info.country
        )
        selectedCountry.value = result.countryFromApi
        if (info.smartEnginesMobile!!) {
            docScanningRepository?.setPartnerInfo(info)
            if (gallazaSettings!!.issuingCountry != null) {
                setCountryOfDocumentDownload(CountryEnum.getCountryISO3(gallazaSettings!!.issuingCountry))
            } else {
                setPartnerInfoCountry(info, selectedCountry.value)
            }
        }
        countriesResult.value = Resource.success(result.countriesList)
        documentTypes.value = initialLoadingData.documentTypes
        repository.setPartnerInfo(initialLoadingData.partnerInfo)
        // Only this success, reaching initialLoadObserver through resourceMediator, sets the view
        // model's partnerInfo. Methods that unwrap partnerInfo with !! need it to have arrived.
        repository.verificationResult.setValue(Resource.success(initialLoadingData))
    }

    /**
     * Applies only when the controller, its settings and a custom locale are all present. The
     * locale then becomes the JVM default and is written into the application's resource
     * configuration, so resources resolved afterwards use it.
     */
    private fun applyCustomLocale() {
        if (GallazaController.getInstance() != null && GallazaController.getInstance().settings != null
            && GallazaController.getInstance().settings.customLocale != null
        ) {
            val resources = getApplication<Application>().applicationContext.resources
            val configuration = resources.configuration
            val locale = Locale(GallazaController.getInstance().settings.customLocale)
            Locale.setDefault(locale)
            configuration.locale = locale
            getApplication<Application>().applicationContext.resources.updateConfiguration(
                configuration,
                getApplication<Application>().applicationContext.resources.displayMetrics
            )
        }
    }

    private fun deleteDirectory(path: String) {
        if (File(path).exists()) {
            try {
                Runtime.getRuntime().exec("rm -r $path")
            } catch (ignored: IOException) {
            }
        }
    }

    /**
     * setupSteps calls this each time. On the first trigger it marks the result as loading and
     * clears documentDisposable, which ends this subscription and any pending document type
     * request. It then posts success on uploadCompletedEvent. An error ends the subscription and
     * nothing else happens.
     */
    private fun observeRepositoryTriggers() {
        documentDisposable.add(repository.observeAllTriggers()
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                authResultLiveData.value = Resource.loading(null)
                documentDisposable.clear()
                uploadCompletedEvent.value = Resource.success(ProcessUploadCompletion())
            }) { })
    }

    /**
     * Sends the country to the backend with the controller's current token, through the
     * repository.
     */
    private fun setCountryFromIssuing(country: String) {
        val countrySetRequest = CountrySetRequest()
        countrySetRequest.authToken = GallazaController.getInstance().settings.token
        countrySetRequest.country = country
        repository.setCountry(countrySetRequest, compositeDisposable)
    }

    private fun initializeUploadSteps(list: List<String>) {
        repository.initializeSteps(list)
    }

    private fun setInitialLoadingError(status: Boolean?) {
        initialLoadingError.setValue(status)
    }

    private fun increaseStep() {
        currentDocument!!.increaseCurrentStep()
    }

    private fun shouldNavigateToResults(): Boolean {
        return currentDocument!!.shouldNavigateToResultsView()
    }

    /**
     * Both coroutines run on the main dispatcher under job. The first one encodes a copy of the
     * bitmap and saves the original to a file, in parallel on IO. If a file was saved it uploads
     * through uploadPhotoToS3. If saveToFile returned null it falls back to the streamed upload
     * with the base64 payload. The second coroutine handles the step's recording.
     */
    private fun uploadPhoto(bitmap: Bitmap, isAutoCaptured: Boolean, step: String) {
        launch {
            // The copy is mutable. Encoding works on it while saveToFile reads the original, so
            // the two IO tasks do not share one bitmap.
            val bitmapCopy = bitmap.copy(bitmap.config, true)
            val encodedPhoto = async(Dispatchers.IO) { imagesPreparingForUploadUseCase.encodeToBase64(bitmapCopy) }
            val photoFile = async(Dispatchers.IO) { imagesPreparingForUploadUseCase.saveToFile(bitmap) }
            val file = photoFile.await()
            val encoded = encodedPhoto.await()
            if (file != null) {
                uploadPhotoToS3(step, file, encoded, isAutoCaptured)
            } else {
                repository.uploadStreamPhoto(
                    compositeDisposable,
                    currentDocument!!.uploadPhotoStepList,
                    encoded,
                    step,
                    isAutoCaptured
                )
            }
        }
        launch {
            // stopRecording returns true in every case, so uploadRecording always follows. Both
            // only act when the partner records identifications.
            if (stopRecording(step)) {
                uploadRecording(step)
            }
        }
        // launch only schedules the coroutines on the main dispatcher, so this LOADING status
        // normally lands before their uploads start.
        repository.updateUploadStatus(step, IdentificationResultsUploadedPhotosState.IdentificationResultsStatus.LOADING)
    }

    private fun increaseStepAndUpdateUI() {
        increaseStep()
        updateCurrentStepUI()
    }

    private fun stopRecording(step: String): Boolean {
        if (partnerInfo!!.recordIdentification!!) {
            photoUploadUseCase!!.zipAndSave(step)
        }
        return true
    }

    private fun uploadRecording(step: String) {
        if (partnerInfo!!.recordIdentification!!) {
            photoUploadUseCase!!.upload(compositeDisposable, gallazaSettings!!.token, step)
        }
    }

    /**
     * Builds the request from the controller token and the step. It uses uploadDisposable, while
     * the streamed fallback in uploadPhoto uses compositeDisposable.
     */
    private fun uploadPhotoToS3(step: String, file: File, encodedPhoto: String, isAutoCaptured: Boolean) {
        val authToken = GallazaController.getInstance().settings.token
        val s3RequestData = S3RequestData(authToken, step)
        repository.uploadPhotoToS3(
            uploadDisposable,
            s3RequestData,
            file,
            encodedPhoto,
            currentDocument!!.uploadPhotoStepList,
            isAutoCaptured
        )
    }

    /**
     * Does nothing without a country or the scanning module. Otherwise it points the template
     * download at the country's ISO3 code, fetches templates, and records the country as the one
     * chosen from the IP. The fetch reads selectedCountry.value, not the argument.
     * applyInitialLoadingData passes selectedCountry.value, so the two match there.
     */
    private fun setPartnerInfoCountry(partnerInfo: PartnerInfo, country: Country?) {
        if (country == null) return

        if (docScanningRepository == null) {
            return
        }

        docScanningRepository!!.setCountryOfDocumentDownload(country.getCountryISO3())
        if (docScanningRepository != null) docScanningRepository!!.getTemplateFromAPI(
            compositeDisposable,
            repository.authTokenRequest,
            selectedCountry.value!!.getCountryISO3(),
            null
        )
        if (docScanningRepository != null) docScanningRepository!!.setSelectedCountryFromIP(country.getCountryISO3())
    }

    /**
     * The same steps for a bare ISO3 code: set the download country, then fetch its templates.
     * Skipped when the scanning module is missing.
     */
    private fun setCountryOfDocumentDownload(countryISO: String) {
        if (docScanningRepository == null) {
            return
        }

        docScanningRepository!!.setCountryOfDocumentDownload(countryISO)
        if (docScanningRepository != null) docScanningRepository!!.getTemplateFromAPI(
            compositeDisposable,
            repository.authTokenRequest,
            countryISO,
            null
        )
    }

    /**
     * Before the scanning module has extracted a document type, it answers true. Both extracted
     * fields are null then, for example right after selectDocument resets them. Afterwards it
     * looks up the template for that type and step. It unwraps docScanningRepository with !!.
     * nextStep calls it only after isDocumentSupported, which returns false when the module is
     * missing.
     */
    private fun isTemplateAvailable(step: String): Boolean {
        if (docScanningRepository!!.extractedDocumentTypeFullName == null || docScanningRepository!!.extractedDocumentType == null
        ) return true
        return docScanningRepository!!.getAllPossibleFromJson(
            docScanningRepository!!.extractedDocumentTypeFullName!!,
            docScanningRepository!!.extractedDocumentType!!,
            step
        ).isTemplateExist
    }

    /**
     * Support needs four things: document scanning on for the partner, the scanning module
     * present, a type that is an ID card, residence permit, passport or driver licence, and an
     * asset. The asset is an entry in doc_recognition containing the search path the template
     * formatter builds for the type and the lower-cased selected country. Every false result,
     * including an IOException while listing assets or an empty folder, first calls
     * triggerDocScanningUploaded(true). A true result does not call it.
     */
    private fun isDocumentSupported(docType: DocumentTypeEnum): Boolean {
        var isSupported = false
        if (repository.partnerInfo!!.smartEnginesMobile!!) {
            if (docScanningRepository == null) {
                repository.triggerDocScanningUploaded(true)
                return false
            }
            if (docType != DocumentTypeEnum.ID_CARD && docType != DocumentTypeEnum.RESIDENCE_PERMIT && docType != DocumentTypeEnum.PASSPORT && docType != DocumentTypeEnum.DRIVER_LICENSE) {
                repository.triggerDocScanningUploaded(true)
                return false
            }
            val documentTypeTemplateFormatter = DocumentTypeTemplateFormatter()
            try {
                val assets = getApplication<Application>().resources.assets.list("doc_recognition")!!
                val assetsPaths = assets.asList()
                for (path in assetsPaths) {
                    // Throws if the scanning view model has no selected country. Only IOException
                    // is caught here.
                    val countryCode =
                        docScanningRepository!!.docScanningDataViewModel.value!!.selectedCountry!!.toLowerCase()
                    if (path.contains(
                            documentTypeTemplateFormatter.getPathForSearchingADocument(
                                docType,
                                countryCode
                            )
                        )
                    ) {
                        isSupported = true
                        break
                    }
                }
                if (!isSupported) {
                    repository.triggerDocScanningUploaded(true)
                }
                return isSupported
            } catch (e: IOException) {
                repository.triggerDocScanningUploaded(true)
                return false
            }
        }
        repository.triggerDocScanningUploaded(true)
        return false
    }

    fun loadingVisible(): LiveData<Boolean> = loadingVisibleLiveData

    fun setLoadingVisible(value: Boolean?) {
        loadingVisibleLiveData.value = value
    }

    fun setCaptureInProgress(value: Boolean?) {
        captureInProgress.value = value
    }

    fun setPhotoCaptured(value: Boolean?) {
        photoCapturedLiveData.value = value
    }

    fun cameraClosed(): LiveData<Boolean> = cameraClosedLiveData

    fun setPreviewPaused(value: Boolean) {
        previewPausedLiveData.value = value
    }

    fun setRetakeRequested(value: Boolean) {
        retakeRequestedLiveData.value = value
    }

    fun setInstructionsVisible(value: Boolean) {
        instructionsVisibleLiveData.value = value
    }

    fun instructionsVisible(): LiveData<Boolean> = instructionsVisibleLiveData

    fun setAutoCaptureEnabled(value: Boolean) {
        autoCaptureEnabledLiveData.value = value
    }

    fun autoCaptureEnabled(): LiveData<Boolean> = autoCaptureEnabledLiveData

    fun setCountrySelected(value: Boolean?) {
        countrySelectedLiveData.value = value
    }

    fun documentSelected(): LiveData<Boolean> = documentSelectedLiveData

    fun setDocumentSelected(value: Boolean?) {
        documentSelectedLiveData.value = value
    }

    fun setFaceDetected(value: Boolean?) {
        faceDetectedLiveData.value = value
    }

    fun faceDetected(): LiveData<Boolean> = faceDetectedLiveData

    fun setDocumentDetected(value: Boolean?) {
        documentDetectedLiveData.value = value
    }

    fun documentDetected(): LiveData<Boolean> = documentDetectedLiveData

    fun setAgreementAccepted(value: Boolean?) {
        agreementAccepted.value = value
    }

    fun setPhotoPreviewVisible(value: Boolean?) {
        photoPreviewVisibleLiveData.value = value
    }

    fun photoPreviewVisible(): LiveData<Boolean> = photoPreviewVisibleLiveData

    fun setShowAgreement(value: Boolean?) {
        showAgreement.value = value
    }

    /**
     * postValue lets a background thread call this; observers get the value later on the main
     * thread.
     */
    fun postDeleteImageVisible(value: Boolean) {
        deleteImageVisible.postValue(value)
    }

    fun setNavigateToDocScanning(value: Boolean) {
        navigateToDocScanning.value = value
    }

    fun setNavigateToDocumentView(value: Boolean) {
        navigateToDocumentView.value = value
    }

    fun setNavigateToFaceView(value: Boolean) {
        navigateToFaceView.value = value
    }

    fun setNextFaceStep(value: Boolean) {
        nextFaceStep.value = value
    }

    fun setNavigateToResults(value: Boolean?) {
        navigateToResults.value = value
    }

    fun setScanningOverlayVisible(value: Boolean?) {
        scanningOverlayVisibleLiveData.value = value
    }

    fun uploadCompleted(): LiveData<Resource<ProcessUploadCompletion>> = uploadCompletedEvent

    fun countries(): LiveData<Resource<List<Country>>> = countriesResult

    fun documentTypesLiveData(): LiveData<List<DocumentTypeClass>> = documentTypes

    fun cropResult(): LiveData<CropResult> = cropResultLiveData

    fun setCropResult(cropResult: CropResult) {
        cropResultLiveData.value = cropResult
    }

    /**
     * Needs a selected document; throws otherwise.
     */
    fun getCurrentStep(): String {
        return currentDocument!!.currentStep
    }

    fun updateAuthenticationStarted(value: Boolean) {
        authenticationStarted = value
    }

    /**
     * The setup runs only on the first call per view model. Later calls find the settings already
     * set and only clear isNewlyInitialized. Order matters: the repository must exist before the
     * use cases that take it, and the observer must be attached before loading is posted.
     * isRestored reports the device type only on a fresh start, and it restores an existing
     * session instead of opening a new one.
     */
    fun initialize(
        gallazaSettings: GallazaSettings,
        gallazaInternalSettings: GallazaInternalSettings?,
        isRestored: Boolean
    ) {
        isNewlyInitialized = false
        if (this.gallazaSettings != null) {
            return
        }
        isNewlyInitialized = true
        this.gallazaSettings = gallazaSettings
        this.gallazaInternalSettings = gallazaInternalSettings
        documentStepsManager = DocumentStepsManager()
        diProvider = DiProvider(getApplication())
        repository = diProvider.createDocumentUploadRepository()
        docScanningRepository = loadDocScanningRepository(getApplication())
        repository.reset()
        repository.updateAuthToken(gallazaSettings.token)
        if (gallazaInternalSettings != null) {
            repository.internalSettings = gallazaInternalSettings
        }
        // initializeUseCases on the next line needs this service.
        apiServiceHolder = diProvider.apiServiceProvider.apiService
        initializeUseCases(getApplication())
        applyCustomLocale()
        // The observer is attached before loading is posted, so initialLoadObserver sees the
        // loading state and then the result. Loading leaves the initial loading error flag alone;
        // a failed load sets it. The splash shows until the result arrives.
        splashScreenVisible.value = true
        resourceMediator.addSource(repository.verificationResult) { resource ->
            resourceMediator.value = resource
        }
        resourceMediator.observeForever(initialLoadObserver)
        processStatusMediator.addSource(startProcessingUseCase.completionLiveData) { resource ->
            processStatusMediator.value = resource
        }
        // Loading is posted before loadInitialData so observers have a state before the network
        // result arrives.
        repository.verificationResult.setValue(Resource.loading(null))
        loadInitialData()
        appIsInBackgroundMediator.addSource(foregroundBackgroundListener.appIsInBackgroundLiveData) { isInBackground ->
            appIsInBackgroundMediator.value = isInBackground
        }
        if (!isRestored) {
            triggerDeviceTypeReport()
        }
        // With the agreement screen, a restored session whose initial view was closed restarts and
        // restores its state. Any other case waits for acceptAgreement to call startSession.
        // Without the agreement screen, a restore restores the state and then restarts, and a
        // fresh start calls startSession now.
        if (gallazaSettings.setupAgreementFragment) {
            if (isRestored && repository.internalSettings.isInitialViewClosed) {
                repository.triggerStartSession()
                repository.restoreState()
            }
        } else if (isRestored) {
            repository.restoreState()
            repository.triggerStartSession()
        } else {
            startSession()
        }
    }

    /**
     * Starts waiting for the identification result. The new subjects are seeded with false and
     * true, so the combined value starts false: checkAllConditions(false, true). The true request
     * below makes it (true, true), which gives true. From then on setAppInBackground decides, and
     * false gives false. Each combined value goes to PollingTrigger on the main thread. A second
     * call replaces the subjects; the earlier subscription stays in authDisposable until it is
     * cleared.
     */
    fun startIdentificationRequest() {
        authResultLiveData.value = Resource.loading(null)
        identificationRequestSubject = ReplaySubject.create()
        appIsInBackgroundSubject = ReplaySubject.create()
        identificationRequestSubject?.onNext(false)
        appIsInBackgroundSubject?.onNext(true)
        authDisposable.add(
            Observable.combineLatest(
                identificationRequestSubject!!,
                appIsInBackgroundSubject!!,
                BiFunction<Boolean, Boolean, Boolean> { identificationRequest, appInForeground ->
                    checkAllConditions(identificationRequest, appInForeground)
                })
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                // The polling goes into authDisposable, so clearing or disposing it also stops any
                // authentication in flight.
                .subscribe(PollingTrigger(this), Consumer { throwable -> repository.handleError(throwable) }))
        identificationRequestSubject?.onNext(true)
    }

    /**
     * Disposes all four Rx containers so no subscription calls back during teardown. It then
     * cancels the coroutine job, completes the repository's start-session trigger, and resets the
     * scanning module, the agreement holder singleton and the repository state. resourceMediator
     * is observed forever, so removing initialLoadObserver here is the only thing that detaches
     * it.
     */
    override fun onCleared() {
        compositeDisposable.dispose()
        uploadDisposable.dispose()
        documentDisposable.dispose()
        authDisposable.dispose()
        super.onCleared()
        deleteDirectory(getApplication<Application>().getDir("gallaza", Context.MODE_PRIVATE).absolutePath)
        job.cancelChildren()
        job.cancel()
        repository.startSessionTrigger.onComplete()
        docScanningRepository?.deinit()
        AgreementDataHolder.instance.clear()
        repository.uploadStatus.setValue(null)
        repository.resetState()
        resourceMediator.removeObserver(initialLoadObserver)
    }

    fun setError(gallazaError: GallazaError) {
        errorLiveData.value = gallazaError
    }

    fun startProcessing() {
        startProcessingUseCase.startProcessing()
    }

    fun onAuthenticationResult(authenticationResultResponse: AuthenticationResultResponseInternal) {
        finalAuthResultLiveData.value = authenticationResultResponse
    }

    /**
     * A step is listed only when its flag is false; null or true leaves it out. The order is
     * always FRONT, BACK, FACE. Example: FRONT=false, BACK=null, FACE=true gives [FRONT].
     */
    fun stepsToRetake(retakeSteps: RetakeSteps): List<Step> {
        val list = ArrayList<Step>()
        if (retakeSteps.FRONT != null && !retakeSteps.FRONT) {
            list.add(Step.FRONT)
        }
        if (retakeSteps.BACK != null && !retakeSteps.BACK) {
            list.add(Step.BACK)
        }
        if (retakeSteps.FACE != null && !retakeSteps.FACE) {
            list.add(Step.FACE)
        }
        return list
    }

    /**
     * A null choice does nothing. Otherwise the country goes to the backend. When the partner uses
     * document scanning, the template download also switches to it. Needs partnerInfo from the
     * initial load.
     */
    fun onCountrySelected(value: Country?) {
        if (value != null) {
            setCountryFromIssuing(value.countryISO)
            if (partnerInfo!!.smartEnginesMobile!!) {
                setCountryOfDocumentDownload(value.getCountryISO3())
            }
        }
    }

    /**
     * An already started session is reset and continued, not started again. A country that stays
     * chosen (the host's or the partner's) counts as set again after the reset.
     */
    fun startSession() {
        if (repository.internalSettings.isSessionsStarted) {
            repository.reset()
            // partnerInfo can still be null before the initial load, so at that point only the
            // host's country counts.
            if ((gallazaSettings!!.issuingCountry ?: partnerInfo?.country) != null) {
                repository.triggerDocumentIssuingCountrySet()
            }
            repository.triggerStartSession()
            return
        }
        repository.startSession(gallazaSettings!!.token, compositeDisposable)
    }

    /**
     * Clears what the scanning module extracted for the previous document, so isTemplateAvailable
     * answers true until the module extracts again. The choice is published only after the
     * document and its original steps are set up.
     */
    fun selectDocument(document: DocumentTypeClass) {
        docScanningRepository?.extractedDocumentTypeFullName = null
        docScanningRepository?.extractedDocumentType = null
        setupDocument(document)
        setupSteps(currentDocument!!.originalStepList)
        documentTypeResult.value = Resource.success(document)
    }

    /**
     * Stores the document, creates the repository's document type trigger, and sends the type's
     * enum name with the controller token. isDocumentTypeChanged is passed along as it stands. The
     * scanning module gets the type only when the partner uses scanning and the module exists.
     * partnerInfo must already be loaded.
     */
    fun setupDocument(document: DocumentTypeClass) {
        currentDocument = document
        repository.createDocumentTypeTrigger()
        if (partnerInfo!!.smartEnginesMobile!! && docScanningRepository != null) {
            docScanningRepository!!.setDocumentType(document.documentTypeEnum)
        }
        val token = GallazaController.getInstance().settings.token
        val request = DocumentTypeRequest(token, currentDocument!!.documentTypeEnum.name)
        repository.setDocumentType(request, documentDisposable, isDocumentTypeChanged)
    }

    /**
     * Used for the first pass with originalStepList and for retakes through startRetake. It clears
     * any earlier result, loads the steps into the document, registers the upload steps with the
     * repository, watches the triggers again and resets the photo states. Each call adds another
     * trigger subscription to documentDisposable.
     */
    fun setupSteps(steps: List<String>) {
        authResultLiveData.value = null
        currentDocument!!.setupValuesForCurrentStep(steps)
        initializeUploadSteps(currentDocument!!.uploadPhotoStepList)
        observeRepositoryTriggers()
        resetUploadState()
    }

    fun finishSession() {
        repository.resetState()
    }

    /**
     * Uses the current step; needs a selected document.
     */
    fun uploadPhoto(bitmap: Bitmap, isAutoCaptured: Boolean) {
        uploadPhoto(bitmap, isAutoCaptured, currentDocument!!.currentStep)
    }

    /**
     * nextStep runs at once, before the OCR upload finishes. step was read first, so on success
     * the photo is still uploaded under the scanned step. Example: while on the front step,
     * nextStep moves the document on, and the later success uploads the photo as the front.
     */
    fun uploadOcrData(data: String, salt: String, documentPhoto: Bitmap) {
        val step = currentDocument!!.currentStep
        compositeDisposable.add(repository.uploadDocReadingInfo(compositeDisposable, data, salt).subscribe({
            uploadPhoto(documentPhoto, false, step)
            repository.triggerDocScanningUploaded(true)
        }) { throwable -> repository.handleError(throwable) })
        nextStep()
    }

    /**
     * Picks the next screen from the document's state, checked in order: results, then document
     * steps, then face steps; when none applies nothing changes. For results it marks the result
     * as loading and navigates. Document steps go to scanning when a template exists, to the
     * document camera when none does, and otherwise either switch to the document camera or fire
     * nextDocumentStep. Face steps use the face camera or nextFaceStep in the same way.
     */
    fun nextStep() {
        isFaceStepActive = false
        if (shouldNavigateToResults()) {
            authResultLiveData.value = Resource.loading(null)
            setNavigateToResults(true)
        } else if (currentDocument!!.shouldNavigateToDocumentsView()) {
            // Because && stops early, isDocumentSupported runs only when the document wants the
            // scanning screen. It may call triggerDocScanningUploaded as a side effect.
            if (currentDocument!!.shouldNavigateToDocScanningView()
                && isDocumentSupported(currentDocument!!.documentTypeEnum)
            ) {
                if (isTemplateAvailable(currentDocument!!.nextStep)) {
                    increaseStepAndUpdateUI()
                    setNavigateToDocScanning(true)
                    return
                }
                // Here the navigation event is set before the step moves. The other branches move
                // the step first.
                navigateToDocumentView.value = true
                increaseStepAndUpdateUI()
                return
            }
            if (currentDocument!!.shouldSwitchToDocumentView()) {
                increaseStepAndUpdateUI()
                setNavigateToDocumentView(true)
            } else {
                increaseStepAndUpdateUI()
                nextDocumentStep.value = false
            }
        } else if (currentDocument!!.shouldNavigateToFaceView()) {
            isFaceStepActive = true
            if (currentDocument!!.shouldSwitchToFaceView()) {
                increaseStepAndUpdateUI()
                setNavigateToFaceView(true)
            } else {
                increaseStepAndUpdateUI()
                nextFaceStep.value = false
            }
        }
    }

    /**
     * The new empty LinkedHashMap keeps photo states in insertion order. The Reset state carries
     * it to upload status observers.
     */
    fun resetUploadState() {
        repository.photosState = ResultData(LinkedHashMap())
        repository.uploadStatus.setValue(UploadState.Reset(repository.photosState))
    }

    /**
     * Frames are collected only when the partner records identifications, filed under the current
     * step. stopRecording later passes that step to zipAndSave.
     */
    fun addRecordingFrame(frame: ByteArray) {
        if (partnerInfo!!.recordIdentification!!) {
            photoUploadUseCase!!.addPhoto(frame, getCurrentStep())
        }
    }

    /**
     * Sources are removed first because MediatorLiveData rejects adding the same source again with
     * a different observer, so a repeated call would otherwise throw. Each source turns a non-null
     * identifier into an error with its localized message and posts it to errorLiveData. The
     * mediator itself never gets a value; observing it only keeps the sources active.
     */
    fun observeErrors(): LiveData<GallazaError> {
        errorsMediator.removeSource(repository.errorLiveData)
        if (docScanningRepository != null) {
            errorsMediator.removeSource(docScanningRepository!!.gallazaErrorIdentifierLiveData)
        }
        if (docScanningRepository != null) {
            errorsMediator.addSource(docScanningRepository!!.gallazaErrorIdentifierLiveData) { identifier: String? ->
                if (identifier == null) {
                    return@addSource
                }
                val error = GallazaError(
                    GallazaErrorResponse(
                        identifier,
                        ErrorsHelper.getErrorMessageFromIdentifier(
                            getApplication<Application>().applicationContext,
                            identifier
                        )
                    ),
                    true, 1000
                )
                errorLiveData.postValue(error)
            }
        }
        errorsMediator.addSource(repository.errorLiveData) { identifier: String? ->
            if (identifier == null) {
                return@addSource
            }
            val error = GallazaError(
                GallazaErrorResponse(
                    identifier,
                    ErrorsHelper.getErrorMessageFromIdentifier(
                        getApplication<Application>().applicationContext,
                        identifier
                    )
                ),
                true, 1000
            )
            errorLiveData.postValue(error)
        }
        return errorsMediator
    }

    /**
     * False while partnerInfo is not loaded.
     */
    fun isZoomLivenessEnabled(): Boolean {
        if (partnerInfo != null) {
            if (partnerInfo!!.zoomLiveliness) {
                return true
            }
        }
        return false
    }

    /**
     * Needs settings, partnerInfo and a current document. The same model goes to the scanning
     * module, if present, before currentStepUi is set.
     */
    fun updateCurrentStepUI() {
        val model = documentStepsManager.createCurrentStepUIViewModel(
            gallazaSettings!!.gallazaUISettings,
            partnerInfo!!,
            currentDocument!!.currentStep,
            currentDocument!!.documentTypeEnum
        )
        docScanningRepository?.currentStepUIViewModelLiveData?.value = model
        docScanningRepository?.setCurrentIdentificationStep(currentDocument!!.currentStep)
        currentStepUi.value = model
    }

    /**
     * Writes the current controller token onto the check passed in, then sends it.
     */
    fun uploadLivenessCheck(livenessCheck: LivenessCheck) {
        livenessCheck.authToken = GallazaController.getInstance().settings.token
        repository.uploadLivenessCheck(livenessCheck, compositeDisposable)
    }

    /**
     * Feeds the second input of the combine in startIdentificationRequest. With a pending request,
     * true makes the combined value true and false makes it false.
     */
    fun setAppInBackground(value: Boolean) {
        appIsInBackgroundSubject?.onNext(value)
    }

    /**
     * Counts before comparing. The first five calls return true, and the sixth and every later
     * call return false, because nothing here resets captureAttempts.
     */
    fun canRetryCapture(): Boolean {
        captureAttempts++
        return captureAttempts < 6
    }

    /**
     * Counts like canRetryCapture, but the sixth call also resets the counter. Calls 1 to 5 give
     * true, call 6 gives false, and call 7 starts a new round of five.
     */
    fun canRetryUpload(): Boolean {
        uploadAttempts++
        if (uploadAttempts < 6) {
            return true
        }
        uploadAttempts = 0
        return false
    }

    // Which screen the activity shows. The navigation events above drive the screens they name;
    // the other flags are set by the screens.
    val splashScreenVisible = MutableLiveData<Boolean>()
    /** The initial agreement screen. */
    val agreementFragmentVisible: SingleLiveEvent<Boolean> get() = showAgreement
    /** The document camera. */
    val documentFragmentVisible: SingleLiveEvent<Boolean> get() = navigateToDocumentView
    /** The document scanning screen. */
    val docScanningFragmentVisible: SingleLiveEvent<Boolean> get() = navigateToDocScanning
    /** The face camera. */
    val faceFragmentVisible: SingleLiveEvent<Boolean> get() = navigateToFaceView
    /** The identification results screen. */
    val authenticationFragmentVisible: SingleLiveEvent<Boolean> get() = navigateToResults
    /** The document photo result. */
    val resultFragmentVisible = MutableLiveData<Boolean>()
    /** The face photo result. */
    val faceResultFragmentVisible = MutableLiveData<Boolean>()
    /**
     * restartIdentification sets this to true when the document list should open again.
     */
    val identificationStarted = MutableLiveData<Boolean>()
    val appLifecycleObserver: ForegroundBackgroundListener get() = foregroundBackgroundListener
    val backToAppLiveData: LiveData<Boolean> get() = foregroundBackgroundListener.backToAppLiveData
    /**
     * True only while the scanning navigation event holds true; null counts as false.
     */
    val docScanningActive: Boolean get() = navigateToDocScanning.value == true
    /**
     * Null until a document is selected.
     */
    val documentSide: String? get() = currentDocument?.currentStep
    /**
     * setTerminating sets this and restartIdentification clears it.
     */
    private var terminating = false
    val isTerminating: Boolean get() = terminating
    private var documentSelectionEnabled = false
    /**
     * setRetakeSteps sets this and startRetake uses it; empty until set.
     */
    private var retakeSteps: List<String> = emptyList()
    /**
     * setZoomLivelinessEnabled sets this. It is separate from the partner flag read by
     * isZoomLivenessEnabled.
     */
    private var zoomLivelinessEnabled = false
    /**
     * processLivenessBitmap sets this to what the liveness helper returns when its session starts.
     */
    var livenessSession: String? = null
        private set
    var faceBitmap: Bitmap? = null
        private set

    /** The agreement state and the country choice the agreement screen routes through. */
    val router = AgreementRouter()

    /**
     * An inner class, so it uses the outer repository and country flag. getInitialView needs
     * initialize to have run, because repository is lateinit.
     */
    inner class AgreementRouter {
        fun getInitialView() = repository.internalSettings

        /** A predefined country was already sent with the loading, so it only counts as chosen. */
        fun selectPredefinedCountry() = setCountrySelected(true)
    }

    /**
     * Clears the screens of a running identification. With showDocumentList the document list is
     * open for a new choice; without it the caller goes on with the current document (a retry).
     */
    fun restartIdentification(showDocumentList: Boolean) {
        terminating = false
        navigateToDocumentView.value = false
        navigateToDocScanning.value = false
        navigateToFaceView.value = false
        navigateToResults.value = false
        resultFragmentVisible.value = false
        faceResultFragmentVisible.value = false
        documentSelectionEnabled = showDocumentList
        // Without the list, identificationStarted keeps its previous value.
        if (showDocumentList) identificationStarted.value = true
    }

    fun isDocumentSelectionEnabled() = documentSelectionEnabled

    fun setTerminating(value: Boolean) {
        terminating = value
    }

    /** Ending without the result stops the result polling. */
    fun setTerminateWithoutWaitingResult(value: Boolean) {
        // clear, unlike dispose, leaves authDisposable usable, so a later
        // startIdentificationRequest can wait for a result again.
        if (value) authDisposable.clear()
    }

    fun setDocumentCameraShown(value: Boolean) {
        navigateToDocumentView.value = value
    }

    /**
     * Hiding the face camera also hides the face photo result; showing it leaves that flag as it
     * is.
     */
    fun setFaceCameraShown(value: Boolean) {
        navigateToFaceView.value = value
        if (!value) faceResultFragmentVisible.value = false
    }

    fun setDocumentResultShown(value: Boolean) {
        resultFragmentVisible.value = value
    }

    /** The scanning module hands the step over to the plain document camera. */
    fun setFragmentShouldBeSwitched(value: Boolean) {
        // A false value changes nothing.
        if (value) {
            navigateToDocScanning.value = false
            navigateToDocumentView.value = true
        }
    }

    /**
     * False while partnerInfo is not loaded, when its scanning flag is null or false, or when the
     * module is missing.
     */
    fun isDocScanningEnabled() = partnerInfo?.smartEnginesMobile == true && docScanningRepository != null

    fun setRetakeSteps(steps: List<String>) {
        retakeSteps = steps
    }

    /** The next steps are the ones the backend asked to retake. */
    fun startRetake() {
        setupSteps(retakeSteps)
    }

    /**
     * Records the acceptance before the session starts. startSession then continues an earlier
     * session or opens a new one.
     */
    fun acceptAgreement() {
        setAgreementAccepted(true)
        startSession()
    }

    fun selectedDocumentName(): String? = currentDocument?.documentTypeEnum?.name

    /** Confirms the document photo held by setConfirmedPhoto: uploads it and goes to the next step. */
    fun confirmPhoto() {
        val photo = bitmapHolder ?: return
        isPhotoConfirmed = true
        resultFragmentVisible.value = false
        // uploadPhoto reads the step before nextStep moves it, so the photo is filed under the
        // step just captured.
        uploadPhoto(photo, false)
        nextStep()
    }

    fun setConfirmedPhoto(bitmap: Bitmap, isCropped: Boolean) {
        bitmapHolder = bitmap
    }

    /** Back from the document photo result to the camera. */
    fun restartCapture() {
        resultFragmentVisible.value = false
    }

    /** Back from the face photo result to the camera. */
    fun onRetake() {
        faceResultFragmentVisible.value = false
    }

    /** A face capture is ready: the face photo result shows it. */
    fun setCaptureProcessed(value: Boolean) {
        faceResultFragmentVisible.value = value
    }

    fun setZoomLivelinessEnabled(value: Boolean) {
        zoomLivelinessEnabled = value
    }

    fun isLivenessEnabled() = zoomLivelinessEnabled

    /** Runs the liveness session on the captured face; its verdict comes to LivenessesViewModel. */
    fun processLivenessBitmap(bitmap: Bitmap) {
        faceBitmap = bitmap
        // This startSession belongs to the liveness helper, not to the identification session.
        livenessSession = LivenessHelper.instance.startSession(bitmap)
    }

    /**
     * Uploads each check separately with the current token; an empty list sends nothing.
     */
    fun applyLivenessResults(results: List<LivenessCheck>) {
        results.forEach { uploadLivenessCheck(it) }
    }

    fun setReady(value: Boolean) {
        cameraReady.value = value
    }

    /**
     * A null value counts as not ready.
     */
    fun isCameraReady() = cameraReady.value == true

    /**
     * Returns the same LiveData as cameraReady, so setReady also drives the shutter.
     */
    fun takePictureEnabled(): LiveData<Boolean> = cameraReady

    // Flags of the camera and result screens. The events the camera screen reacts to are single
    // events, so a camera screen created later does not replay them.
    private val focusLockedLiveData = MutableLiveData<Boolean>()
    private val takePictureEnabledEvent = SingleLiveEvent<Boolean>()
    private val pageResetEvent = SingleLiveEvent<Boolean>()
    private val buttonVisibleLiveData = MutableLiveData<Boolean>()
    private val overlayVisibleLiveData = MutableLiveData<Boolean>()
    private val uploadEnabledLiveData = MutableLiveData<Boolean>()
    private val retakeButtonVisibleLiveData = MutableLiveData<Boolean>()
    private val nextButtonVisibleLiveData = MutableLiveData<Boolean>()
    private val photoResultShownLiveData = MutableLiveData<Boolean>()
    private val shutterImageVisibleLiveData = MutableLiveData<Boolean>()
    private val recreateButtonVisibleLiveData = MutableLiveData<Boolean>()
    private val activityVisibleLiveData = MutableLiveData<Boolean>()
    private val cameraCancelledLiveData = MutableLiveData<Boolean>()
    private val cameraRunningLiveData = MutableLiveData<Boolean>()
    private val activeLiveData = MutableLiveData<Boolean>()
    private val uploadSelectedLiveData = MutableLiveData<Boolean>()
    private val agreementDismissedLiveData = MutableLiveData<Boolean>()
    private val resultsShownLiveData = MutableLiveData<Boolean>()
    private val resultsVisibleLiveData = MutableLiveData<Boolean>()
    private val photoResultVisibleLiveData = MutableLiveData<Boolean>()
    private val resultsOpenedLiveData = MutableLiveData<Boolean>()
    private val retakeClickedLiveData = MutableLiveData<Boolean>()
    private val nextClickedLiveData = MutableLiveData<Boolean>()
    private val resultImageShownLiveData = MutableLiveData<Boolean>()
    private val resultShownLiveData = MutableLiveData<Boolean>()
    private val scannerPausedLiveData = MutableLiveData<Boolean>()
    private val captureCompletedLiveData = MutableLiveData<Boolean>()
    private val resultActiveLiveData = MutableLiveData<Boolean>()
    private val resultInProgressLiveData = MutableLiveData<Boolean>()
    private val nextEnabledLiveData = MutableLiveData<Boolean>()
    private val buttonsEnabledLiveData = MutableLiveData<Boolean>()
    private val resultDisplayedLiveData = MutableLiveData<Boolean>()
    private val faceImageSetLiveData = MutableLiveData<Boolean>()
    private val recreateClickedLiveData = MutableLiveData<Boolean>()
    private val retakeStartedLiveData = MutableLiveData<Boolean>()
    private val resultsScreenVisibleLiveData = MutableLiveData<Boolean>()
    private val successResultShownLiveData = MutableLiveData<Boolean>()

    fun setFocusLocked(value: Boolean) {
        focusLockedLiveData.value = value
    }

    fun touchLocked(): LiveData<Boolean> = focusLockedLiveData

    /** The camera screen is in use again after the gallery was closed: shutter and recording resume. */
    fun takePictureEnabledLiveData(): LiveData<Boolean> = takePictureEnabledEvent

    /** The result screen went back to the camera (retake or next step): pager and recording restart. */
    fun pageResetData(): LiveData<Boolean> = pageResetEvent

    fun buttonVisibility(): LiveData<Boolean> = buttonVisibleLiveData

    fun overlayVisibility(): LiveData<Boolean> = overlayVisibleLiveData

    fun uploadEnabled(): LiveData<Boolean> = uploadEnabledLiveData

    fun retakeButtonVisible(): LiveData<Boolean> = retakeButtonVisibleLiveData

    fun nextButtonVisible(): LiveData<Boolean> = nextButtonVisibleLiveData

    /**
     * Unlike the other getters, this one returns the mutable LiveData, so callers can write to it
     * directly.
     */
    fun photoResultShown(): MutableLiveData<Boolean> = photoResultShownLiveData

    fun shutterImageVisibility(): LiveData<Boolean> = shutterImageVisibleLiveData

    fun recreateButtonVisibility(): LiveData<Boolean> = recreateButtonVisibleLiveData

    /**
     * Returns the same LiveData as nextButtonVisible.
     */
    fun nextButtonVisibility(): LiveData<Boolean> = nextButtonVisibleLiveData

    // Flags the screens set about themselves.
    fun setActivityVisible(value: Boolean) { activityVisibleLiveData.value = value }

    /** A cancelled gallery pick: the camera screen is in use again. */
    fun setCameraCancelled(value: Boolean) {
        cameraCancelledLiveData.value = value
        // Only true marks the camera ready and fires takePictureEnabledEvent; false only records
        // the flag.
        if (value) {
            setReady(true)
            takePictureEnabledEvent.value = true
        }
    }

    fun setCameraRunning(value: Boolean) { cameraRunningLiveData.value = value }
    fun setActive(value: Boolean) { activeLiveData.value = value }
    fun setUploadSelected(value: Boolean) { uploadSelectedLiveData.value = value }
    fun setAgreementDismissed(value: Boolean) { agreementDismissedLiveData.value = value }
    fun setResultsShown(value: Boolean) { resultsShownLiveData.value = value }
    fun setResultsVisible(value: Boolean) { resultsVisibleLiveData.value = value }
    fun setPhotoResultVisible(value: Boolean) { photoResultVisibleLiveData.value = value }
    fun setResultsOpened(value: Boolean) { resultsOpenedLiveData.value = value }

    /** The document result screen hands back to the camera screen. */
    fun setCameraReset(value: Boolean) { pageResetEvent.value = value }

    /** The camera preview is in use again (after a retake, or a next step), so the shutter works. */
    fun setPreviewReset(value: Boolean) { if (value) setReady(true) }

    fun setRetakeClicked(value: Boolean) { retakeClickedLiveData.value = value }
    fun setNextClicked(value: Boolean) { nextClickedLiveData.value = value }
    fun setResultImageShown(value: Boolean) { resultImageShownLiveData.value = value }
    fun setResultShown(value: Boolean) { resultShownLiveData.value = value }
    fun setScannerPaused(value: Boolean) { scannerPausedLiveData.value = value }
    fun setCaptureCompleted(value: Boolean) { captureCompletedLiveData.value = value }
    fun setResultActive(value: Boolean) { resultActiveLiveData.value = value }
    fun setResultInProgress(value: Boolean) { resultInProgressLiveData.value = value }
    fun setNextEnabled(value: Boolean) { nextEnabledLiveData.value = value }
    fun setButtonsEnabled(value: Boolean) { buttonsEnabledLiveData.value = value }
    fun setResultDisplayed(value: Boolean) { resultDisplayedLiveData.value = value }
    fun setFaceImageSet(value: Boolean) { faceImageSetLiveData.value = value }
    fun setRecreateClicked(value: Boolean) { recreateClickedLiveData.value = value }
    fun setRetakeStarted(value: Boolean) { retakeStartedLiveData.value = value }
    fun setResultsScreenVisible(value: Boolean) { resultsScreenVisibleLiveData.value = value }
    fun setSuccessResultShown(value: Boolean) { successResultShownLiveData.value = value }
}
