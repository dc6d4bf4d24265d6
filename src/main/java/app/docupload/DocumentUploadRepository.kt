/*
 * Runs one identification session against the backend: it starts the session, sends the document
 * type and issuing country, uploads each photo and the liveness check, and reports per-step
 * progress and error identifiers through LiveData. Steps are coordinated through ReplaySubject
 * triggers. Photo uploads and the document type request wait on startSessionTrigger, the liveness
 * check waits on facePhotoUploadedTrigger, and observeAllTriggers zips five triggers into one
 * completion flag. The triggers are lateinit, so reset (or createSessionTriggers plus
 * createDocumentTypeTrigger) and initializeSteps must run before any trigger is fired or observed.
 * Request failures in the subscribing methods go to handleError, except presigned photo uploads,
 * which fall back to a stream upload.
 */
package app.docupload

import app.core.ApiService
import sdk.core.internal.results.domain.model.ResultData
import app.initialloading.model.InitialLoadingData
import android.app.Application
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.gallaza.docscanning.networking.RetrofitFactory
import com.gallaza.docscanning.networking.models.DocDataKeyResponse
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaController
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaUserFlowController
import com.gallaza.gallazaSdk.SdkResponseModels.AutenticationResult.AuthenticationResultResponseInternal
import com.gallaza.gallazaSdk.SdkResponseModels.GallazaErrorResponse
import com.gallaza.gallazaSdk.lannevan.ui.model.Country
import com.gallaza.gallazaSdk.helpers.ErrorMessageLiveData
import com.gallaza.gallazaSdk.identificationresults.presentation.state.IdentificationResultsUploadedPhotosState
import com.gallaza.gallazaSdk.identificationresults.presentation.state.UploadState
import com.gallaza.idenfyliveness.LivenessCheck
import com.gallaza.idenfysdk.core.domain.networkrepo.ErrorsHelper
import com.gallaza.idenfysdk.core.extensions.livedataextensions.postDefault
import com.gallaza.idenfysdk.core.extensions.rxextensions.retryWhenError
import com.gallaza.idenfysdk.core.internal.settings.GallazaInternalSettings
import com.gallaza.idenfysdk.core.models.documentTypeData.DocumentType
import com.gallaza.idenfysdk.core.models.documentTypeData.Step
import com.gallaza.idenfysdk.core.networking.Resource
import com.gallaza.idenfysdk.core.networking.models.requestBodies.AuthTokenRequest
import com.gallaza.idenfysdk.core.networking.models.requestBodies.CountrySetRequest
import com.gallaza.idenfysdk.core.networking.models.requestBodies.DocumentTypeRequest
import com.gallaza.idenfysdk.core.networking.models.requestBodies.PresignedUrlModel
import com.gallaza.idenfysdk.core.networking.models.requestBodies.S3RequestData
import com.gallaza.idenfysdk.core.networking.models.requestBodies.StreamPost
import com.gallaza.idenfysdk.core.networking.models.responseBodies.CountryCode
import com.gallaza.idenfysdk.core.networking.models.responseBodies.PartnerInfo
import com.gallaza.idenfysdk.core.security.VigenereCipher
import com.gallazaSdk.R
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Function5
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.ReplaySubject
import java.io.File
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.HttpException
import app.core.ApiServiceFactory
import io.reactivex.ObservableSource
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import retrofit2.Response

class DocumentUploadRepository(
    controller: GallazaController,
    application: Application,
    val apiService: ApiService
) {
    /**
     * Holds an empty PartnerInfo until setPartnerInfo runs. Its zoomLiveliness and
     * smartEnginesMobile flags decide which triggers initializeSteps fires by itself, so
     * setPartnerInfo has to come before initializeSteps for those flags to count.
     */
    private var partnerInfoValue: PartnerInfo = PartnerInfo()
    /**
     * Holds hashes of uploads started since the last initializeSteps. onPhotoUploaded drops any
     * response whose hash is not listed, so replies to uploads begun before a step reset are not
     * counted.
     */
    private var uploadHashes: ArrayList<Int> = ArrayList()
    /**
     * Supplies the token for the document type, partner info, authentication check, stream upload
     * and doc reading requests; it can be replaced only through updateAuthToken.
     */
    var authTokenRequest = AuthTokenRequest()
    private set
    /**
     * Fires once the session start succeeds. Being a ReplaySubject, it lets setDocumentType and
     * uploadPhotoToS3 subscribe before or after that and still proceed.
     */
    lateinit var startSessionTrigger: ReplaySubject<Boolean>
    /**
     * Maps each step name to its Loading or Success state and is written only by
     * updateUploadStatus, which posts copies of it with a computed progress to uploadStatus.
     */
    var photosState: ResultData =
        ResultData(LinkedHashMap())
    val uploadStatus: MutableLiveData<UploadState<ResultData>> =
        MutableLiveData<UploadState<ResultData>>().postDefault(UploadState.Reset(ResultData(LinkedHashMap())))
    lateinit var setDocumentTypeTrigger: ReplaySubject<Boolean>
    /**
     * Emits true once the liveness check has finished, or at once from initializeSteps when no
     * liveness check is needed.
     */
    lateinit var zoomSdkTrigger: ReplaySubject<Boolean>
    lateinit var setDocumentIssuingCountryTrigger: ReplaySubject<Boolean>
    lateinit var facePhotoUploadedTrigger: ReplaySubject<Boolean>
    /**
     * Emits true at once from initializeSteps when document scanning is not required; otherwise it
     * passes on whatever value triggerDocScanningUploaded receives.
     */
    lateinit var docScanningUploadedTrigger: ReplaySubject<Boolean>
    /**
     * Fired by notifyAllPhotosUploaded when the count of accepted uploads reaches the size of the
     * check list.
     */
    lateinit var allPhotosUploadedTrigger: ReplaySubject<Boolean>
    /**
     * Lists the step names that updateUploadStatus expects for progress. initializeSteps copies
     * them from its input and adds LIVENESS when a liveness check is required.
     */
    private var steps: MutableList<String> = mutableListOf()
    val partnerInfo: PartnerInfo?
        get() = partnerInfoValue
    val sdkRunning = MutableLiveData<Boolean>()
    val countriesResult = MutableLiveData<Resource<List<Country>>>()
    val verificationResult: MutableLiveData<Resource<InitialLoadingData>> = MutableLiveData()
    /**
     * Gives read-only access to errorMessages for observers.
     */
    val errorLiveData: LiveData<String>
        get() = errorMessages

    val errorMessages: ErrorMessageLiveData<String> = ErrorMessageLiveData()
    /**
     * Collects the responses of accepted uploads; only its size is compared with the check list.
     */
    private var uploadedItems: ArrayList<Any> = ArrayList()
    /**
     * Replaced by resetState. startSession sets sessionsStarted on it, and restoreState reads
     * isInitialViewClosed from it.
     */
    var internalSettings: GallazaInternalSettings = GallazaInternalSettings()
    /**
     * Holds the most recent setCountry request and stays uninitialized until setCountry first
     * runs.
     */
    lateinit var setCountryObservable: Observable<ResponseBody>

    /**
     * verificationResult is assigned with setValue, unlike the posted values beside it, so this
     * must be called on the main thread.
     */
    fun resetState() {
        sdkRunning.postValue(false)
        countriesResult.postValue(Resource.loading(null))
        verificationResult.value = Resource.loading(null)
        internalSettings = GallazaInternalSettings()
    }

    /**
     * Makes the repository ready for a new identification: fresh session state and triggers, and
     * no error left from an earlier one.
     */
    fun reset() {
        resetState()
        createSessionTriggers()
        createDocumentTypeTrigger()
        errorMessages.value = null
    }

    /**
     * After the activity is recreated in a new process, a country already sent with the closed
     * agreement counts as set again.
     */
    fun restoreState() {
        if (internalSettings.isInitialViewClosed) {
            triggerDocumentIssuingCountrySet()
        }
    }

    fun fetchDocumentTypes(): Single<List<DocumentType>> {
        return apiService.getDocumentTypes(authTokenRequest.authToken)
    }

    fun fetchCountryByIp(): Single<CountryCode> {
        return apiService.getCountryByIp()
    }

    fun updateAuthToken(authToken: String) {
        authTokenRequest = AuthTokenRequest(authToken)
    }

    /**
     * A new subject drops earlier document-type emissions. Anything still subscribed to the old
     * subject receives nothing further, so observeAllTriggers has to be subscribed again
     * afterwards.
     */
    fun createDocumentTypeTrigger() {
        setDocumentTypeTrigger = ReplaySubject.create()
    }

    /**
     * Replaces the country and session subjects. Pending setDocumentType or uploadPhotoToS3
     * subscriptions stay attached to the old startSessionTrigger and will never run.
     */
    fun createSessionTriggers() {

        setDocumentIssuingCountryTrigger = ReplaySubject.create()

        startSessionTrigger = ReplaySubject.create()
    }

    // Emits only once per session trigger
    fun triggerStartSession() {
        if (!startSessionTrigger.hasValue()) {
            startSessionTrigger.onNext(true)
        }
    }

    fun triggerDocumentTypeSet() {
        setDocumentTypeTrigger.onNext(true)
    }

    fun triggerDocumentIssuingCountrySet() {
        setDocumentIssuingCountryTrigger.onNext(true)
    }

    /**
     * The value reaches the zip in observeAllTriggers unchanged, so false makes the combined flag
     * false at that position.
     */
    fun triggerDocScanningUploaded(uploaded: Boolean) {
        docScanningUploadedTrigger.onNext(uploaded)
    }

    /**
     * A partner with a preset country counts as having its issuing country set without any
     * setCountry request; the controller is notified and the country trigger fires before the info
     * is stored.
     */
    fun setPartnerInfo(partnerInfo: PartnerInfo) {
        if (partnerInfo.country != null) {
            GallazaUserFlowController.onIssuingCountrySelected(partnerInfo.country!!)
            triggerDocumentIssuingCountrySet()
        }
        partnerInfoValue = partnerInfo
    }

    fun fetchPartnerInfo(): Single<PartnerInfo> {
        return apiService.getPartnerInfo(authTokenRequest)
    }

    /**
     * Runs the session start request once. Its first success fires startSessionTrigger, which
     * releases the document type request and photo uploads waiting on it.
     */
    fun startSession(authToken: String, compositeDisposable: CompositeDisposable,
                     ) {
        internalSettings.sessionsStarted = true
        val startSessionRequest = AuthTokenRequest(authToken)
        val startSessionRequestObservable =
            apiService.startSession(startSessionRequest)
        compositeDisposable.add(
            startSessionRequestObservable.retryWhenError(5, 1, false)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .take(1)
                .subscribe(
                    { triggerStartSession() }
                ) { error -> handleError(error) }
        )
    }

    /**
     * Marks LIVENESS as loading, waits for the face photo upload, then runs the liveness check
     * once. Success fires zoomSdkTrigger and marks LIVENESS as done.
     */
    fun uploadLivenessCheck(livenessCheck: LivenessCheck, compositeDisposable: CompositeDisposable) {
        updateUploadStatus(
            Step.LIVENESS.toString(),
            IdentificationResultsUploadedPhotosState.IdentificationResultsStatus.LOADING
        )
        // concatMap starts the check only after facePhotoUploadedTrigger emits; take(1) ends the
        // chain after the first check response, so a second face upload starts no second check.
        compositeDisposable.add(
            facePhotoUploadedTrigger
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .concatMap(LivenessCheckFetcher(livenessCheck))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .take(1)
                .subscribe(
                    {
                        zoomSdkTrigger.onNext(true)
                        updateUploadStatus(
                            Step.LIVENESS.toString(),
                            IdentificationResultsUploadedPhotosState.IdentificationResultsStatus.SUCCESS
                        )
                    }
                ) { error -> handleError(error) }
        )
    }

    /**
     * A successful request notifies GallazaUserFlowController of the country and fires the country
     * trigger. Each success fires it again, which adds one more value for the zip in
     * observeAllTriggers.
     */
    fun setCountry(countrySetRequest: CountrySetRequest, compositeDisposable: CompositeDisposable) {
        setCountryObservable = apiService.setCountry(countrySetRequest)
        compositeDisposable.add(
            setCountryObservable.retryWhenError(5, 1, false)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        GallazaUserFlowController.onIssuingCountrySelected(countrySetRequest.country)
                        triggerDocumentIssuingCountrySet()
                    }
                ) { error -> handleError(error) }
        )
    }

    /**
     * Sets the expected steps and replaces every upload-related trigger and record, so a changed
     * step list starts counting from zero.
     */
    fun initializeSteps(stepList: List<String>) {
        // initialising trigers when inputted steps are changed
        steps = stepList.toMutableList()
        zoomSdkTrigger = ReplaySubject.create()
        docScanningUploadedTrigger = ReplaySubject.create()
        facePhotoUploadedTrigger = ReplaySubject.create()
        allPhotosUploadedTrigger = ReplaySubject.create()
        allPhotosUploadedTrigger = ReplaySubject.create()
        uploadedItems = ArrayList()
        uploadHashes = ArrayList()
        // Example: with steps [FRONT, BACK, FACE] and zoomLiveliness on, liveness is required, so
        // steps becomes [FRONT, BACK, FACE, LIVENESS] and zoomSdkTrigger waits for the check; with
        // zoomLiveliness off it fires true at once.
        if (!isLivenessRequired(stepList)) {
            zoomSdkTrigger.onNext(true)
        } else {
            steps.add(Step.LIVENESS.toString())
        }
        // Scanning counts as required only when smartEnginesMobile is on and FRONT is a step;
        // otherwise the scanning trigger is satisfied here.
        if (!isSmartEnginesRequired(stepList)) {
            triggerDocScanningUploaded(true)
        }
    }


    /**
     * Function which contains all ReplaySubject, waiting for them and work as logic bridge of repository state
     * If all ReplaySubject was emitting true, all data was uploaded successfully
     */
    fun observeAllTriggers(): Observable<Boolean> {
        // zip pairs the n-th value of each subject, so the result emits only after all five have
        // emitted at least once. It is true only if all five values at that position are true.
        // Because the subjects replay, a late subscriber still sees earlier values; for example, a
        // country set twice and a document type set once still yield just one combined value.
        return Observable.zip(
            setDocumentTypeTrigger,
            setDocumentIssuingCountryTrigger,
            zoomSdkTrigger,
            allPhotosUploadedTrigger,
            docScanningUploadedTrigger,
            Function5{
                    documentTypeSet: Boolean,
                    issuingCountrySet: Boolean,
                    livenessChecked: Boolean,
                    allPhotosUploaded: Boolean,
                    docScanningUploaded: Boolean
                    ->
                    checkAllConditions(
                    documentTypeSet,
                    issuingCountrySet,
                    livenessChecked,
                    allPhotosUploaded,
                    docScanningUploaded)
            }
        )
    }

    /**
     * Checking authetication for the current auth token
     */
    fun checkAuthentication(): Observable<AuthenticationResultResponseInternal> {
        return apiService.checkAuthentication(authTokenRequest)
    }

    /**
     * Processing errors and update error LiveData
     */
    fun handleError(error: Throwable) {
        // An HTTP error with a readable response goes to handleErrorResponse and returns. A
        // missing response, or any exception inside handleErrorResponse, falls through to the
        // generic identifier, as does any error that is not an HttpException.
        if (error is HttpException) {
            try {
                handleErrorResponse(error.code(),
                    error.response()!!.errorBody()
                )
                return
            } catch (e: Exception) {
                // falls through to the generic error below
            }
        }
        errorMessages.postValue(ErrorsHelper.MALFORMED_JSON_IDENTIFIER)
    }

    /**
     * Sends the document type only after startSessionTrigger has emitted. Since
     * triggerStartSession emits once per subject, the request runs once per session.
     */
    fun setDocumentType(
        documentTypeRequest: DocumentTypeRequest,
        compositeDisposable: CompositeDisposable,
        isAadhaar: Boolean
    ) {
        compositeDisposable.add(
            startSessionTrigger
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .concatMap { sessionStarted ->
                    val documentTypeObservable =
                        apiService.setDocumentType(documentTypeRequest)
                    // Retried with the same retryWhenError arguments as the other requests in this
                    // class, before the result reaches the subscriber.
                    documentTypeObservable.retryWhenError(5, 1, false)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        // The controller hears of the document only when the request named one,
                        // but the document type trigger fires either way.
                        if (documentTypeRequest.documentType != null) {
                            GallazaUserFlowController.onDocumentSelected(documentTypeRequest.documentType!!)
                        }
                        triggerDocumentTypeSet()
                    }
                ) { error -> handleError(error) }
        )
    }

    /**
     * Waits for the session to start, then hands off to UploadUrlRequester, which fetches a
     * presigned URL and uploads the file. isAadhaar picks the URL endpoint there.
     */
    fun uploadPhotoToS3(
        compositeDisposable: CompositeDisposable,
        s3RequestData: S3RequestData,
        image: File,
        base64: String,
        stepList: List<String>,
        isAadhaar: Boolean
    ) {
        compositeDisposable.add(
            startSessionTrigger
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    UploadUrlRequester(
                        isAadhaar, s3RequestData,
                        compositeDisposable, stepList, image, base64
                    )
                )
        )
    }

    /**
     * Uploads the base64 photo in the request body. The hash of the base64 string is registered
     * first, so the response is accepted by onPhotoUploaded.
     */
    fun uploadStreamPhoto(
        compositeDisposable: CompositeDisposable,
        checkList: List<String>,
        base64: String,
        step: String,
        isAadhaar: Boolean
    ) {
        val photoHash = base64.hashCode()
        uploadHashes.add(photoHash)
        val requestBody =
            StreamPost(authTokenRequest.authToken, base64, step)
        // isAadhaar chooses streamUploadPhoto over streamPhoto. Both share the retry, threading
        // and completion handling.
        if(isAadhaar){
            val docScanObservable = apiService.streamUploadPhoto(requestBody)
            compositeDisposable.add(
                docScanObservable.retryWhenError(5, 1, false)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        { fileResponse -> onPhotoUploaded(fileResponse, checkList, photoHash, step) }
                    ) { error -> handleError(error) }
            )
        } else{
            val streamPhotoObservable = apiService.streamPhoto(requestBody)
            compositeDisposable.add(
                streamPhotoObservable.retryWhenError(5, 1, false)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        { fileResponse -> onPhotoUploaded(fileResponse, checkList, photoHash, step) }
                    ) { error -> handleError(error) }
            )
        }
    }

    private fun checkAllConditions(
        documentTypeSet: Boolean,
        issuingCountrySet: Boolean,
        livenessChecked: Boolean,
        allPhotosUploaded: Boolean,
        docScanningUploaded: Boolean
    ) = documentTypeSet && issuingCountrySet && livenessChecked && allPhotosUploaded && docScanningUploaded

    /**
     * Example: 404 parses the body and posts its identifier; 502 posts the server error
     * identifier; 204 posts nothing, and handleError then returns without an error. A body that
     * cannot be read or parsed posts the malformed identifier.
     */
    private fun handleErrorResponse(code: Int, responseBody: ResponseBody?) {
        // Only 3xx/4xx responses are parsed for an error identifier; 5xx maps to a server error
        if (code !in 300..499) {
            if (code >= 500) {
                errorMessages.postValue(ErrorsHelper.GALLAZA_SERVER_ERROR_IDENTIFIER)
            }
            return
        }

        try {
            // string() consumes the body, so it can be read only once.
            val jsonStringBody: String? = responseBody?.string()
            val jsonResponse: JsonElement = JsonParser().parse(jsonStringBody)

            val gallazaResponse: GallazaErrorResponse = GsonBuilder()
                .setLenient()
                .create()
                .fromJson<GallazaErrorResponse>(
                    jsonResponse,
                    GallazaErrorResponse::class.java
                )

            errorMessages.postValue(gallazaResponse.identifier)
        } catch (e: Exception) {
            errorMessages.postValue(ErrorsHelper.MALFORMED_JSON_IDENTIFIER)
        }
    }

    private fun isLivenessRequired(stepsForCheck: List<String>) =
        partnerInfoValue.zoomLiveliness && stepsForCheck.contains(Step.FACE.name)

    private fun isSmartEnginesRequired(stepsForCheck: List<String>) =
        partnerInfoValue.smartEnginesMobile && stepsForCheck.contains(Step.FRONT.name)

    /**
     * Uploads the file to the presigned URL. A failed request, or a response outside the accepted
     * code range, falls back to uploadStreamPhoto with the same photo, which registers its own
     * hash.
     */
    private fun uploadPhotoFile(
        compositeDisposable: CompositeDisposable,
        url: String,
        formFieldsFile: LinkedHashMap<String, RequestBody>,
        checkList: List<String>,
        file: File,
        photo: String,
        step: String,
        isAadhaar: Boolean
    ) {
        // The hash is taken before the file part is added and is captured for onPhotoUploaded, so
        // the value registered and the value checked are the same number.
        val fileHash = formFieldsFile.hashCode()
        uploadHashes.add(fileHash)
        // The file is added after every other form field. S3 form uploads ignore fields that come
        // after the file, and the LinkedHashMap keeps insertion order.
        formFieldsFile["file"] =
            RequestBody.create(MediaType.parse("image/*"), file)
        val fileUploadObservable =
            apiService.uploadPhotoToS3(formFieldsFile, url)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(HttpResponseChecker)
        compositeDisposable.add(
            fileUploadObservable.retryWhenError(5, 1, true)
                .subscribe(
                    { response ->
                        // falls back to the stream upload when the presigned upload fails
                        if (response.raw().code() !in 200..300) {
                            uploadStreamPhoto(compositeDisposable, checkList, photo, step, isAadhaar)
                        } else {
                            onPhotoUploaded(response, checkList, fileHash, step)
                        }
                    },
                    { uploadStreamPhoto(compositeDisposable, checkList, photo, step, isAadhaar) }
                )
        )
    }

    /**
     * Counts a finished upload toward the check list, releases the liveness check after a face
     * upload, and marks the step successful.
     */
    private fun onPhotoUploaded(
        fileResponse: Any,
        checkList: List<String>,
        fileHash: Int,
        step: String
    ) {
        if (!uploadHashes.contains(fileHash)) {
            return
        }
        uploadedItems.add(fileResponse)
        // The step name is compared ignoring case, so "face" also releases the liveness check.
        if (step.equals(Step.FACE.name, true)) {
            facePhotoUploadedTrigger.onNext(true)
        }
        // Example: with a check list of three steps, the third accepted response fires
        // allPhotosUploadedTrigger. An equality test means an extra response beyond that does not
        // fire it again.
        if (uploadedItems.size == checkList.size) {
            notifyAllPhotosUploaded()
        }
        updateUploadStatus(
            step,
            IdentificationResultsUploadedPhotosState.IdentificationResultsStatus.SUCCESS
        )
    }

    /**
     * Tells GallazaUserFlowController that the photos are uploaded before the trigger feeds
     * observeAllTriggers.
     */
    private fun notifyAllPhotosUploaded() {
        GallazaUserFlowController.onPhotosUploaded(true)
        allPhotosUploadedTrigger.onNext(true)
    }

    private fun uploadToPresignedUrl(
        compositeDisposable: CompositeDisposable,
        model: PresignedUrlModel,
        checkList: List<String>,
        file: File,
        photo: String,
        step: String,
        isAadhaar: Boolean
    ) {
        val url = model.url
        val formFieldsFile = buildUploadFormFields(model)?: throw NullPointerException()
        uploadPhotoFile(compositeDisposable, url, formFieldsFile, checkList, file, photo, step, isAadhaar)
    }

    /**
     * Returns null for a null model; otherwise it builds the plain-text form parts of the
     * presigned POST, in the order they are sent.
     */
    private fun buildUploadFormFields(model: PresignedUrlModel?)
            : LinkedHashMap<String, RequestBody>? {
        return model?.let {
            LinkedHashMap<String, RequestBody>().apply {
                put(
                    "Content-Type",
                    RequestBody.create(MediaType.parse("text/plain"), "image/png")
                )
                put("key", RequestBody.create(MediaType.parse("text/plain"),

                    model.fields.key))
                put(
                    "AWSAccessKeyId", RequestBody.create(
                        MediaType.parse("text/plain"),
                        model.fields.awsAccessKeyId
                    )
                )
                put(
                    "signature",
                    RequestBody.create(MediaType.parse("text/plain"), model.fields.signature)
                )
                put("policy", RequestBody.create(MediaType.parse("text/plain"), model.fields.policy))
            }
        }
    }

    /**
     * Stores the step's new state, then recomputes progress across all steps and posts either
     * InProgress or UploadsFinished to uploadStatus.
     */
    fun updateUploadStatus(
        step: String,
        status: IdentificationResultsUploadedPhotosState.IdentificationResultsStatus
    ) {
        // A step outside the listed ones keeps the empty string resource as its text.
        var uploadingText = R.string.gallaza_empty_string
        if (step == Step.PASSPORT_COVER.toString()) {
            uploadingText =
                R.string.gallaza_identification_results_title_additional_info_uploading_passport_cover_photo
        } else if (step == Step.UTILITY_BILL.toString()) {
            uploadingText =
                R.string.gallaza_identification_results_title_additional_info_uploading_utility_bill_photo
        } else if (step == Step.FRONT.toString()) {
            uploadingText =
                R.string.gallaza_identification_results_title_additional_info_uploading_front_document_photo
        } else if (step == Step.BACK.toString()) {
            uploadingText =
                R.string.gallaza_identification_results_title_additional_info_uploading_back_document_photo
        } else if (step == Step.FACE.toString() || step == Step.LIVENESS.toString()) {
            uploadingText =
                R.string.gallaza_identification_results_title_additional_info_uploading_face_document_photo
        }
        // Statuses other than LOADING and SUCCESS change no entry and only recompute progress.
        @Suppress("EXHAUSTIVE_WHEN")
        when (status) {
            IdentificationResultsUploadedPhotosState.IdentificationResultsStatus.LOADING -> {
                photosState.photos[step] =
                    IdentificationResultsUploadedPhotosState.Loading(
                        uploadingText
                    )
            }
            IdentificationResultsUploadedPhotosState.IdentificationResultsStatus.SUCCESS -> {
                photosState.photos[step] =
                    IdentificationResultsUploadedPhotosState.Success(R.string.gallaza_empty_string)
            }
            else -> {}
        }
        // progress counts only once every expected step has an entry
        val expectedStepCount = steps.size
        // Example: with four expected steps each success adds 25, so three successes give 75 and
        // four give 100. With three steps each adds 33 by integer division, so all three give 99.
        // Keys other than the six step names are not counted.
        val perStepPercentageProgress = 100 / expectedStepCount
        val iterator = photosState.photos.keys.iterator()
        var sumSuccess = 0
        var progress = 0
        while (iterator.hasNext()) {
            val key = iterator.next()
            val value = photosState.photos[key]
            if (key == Step.PASSPORT_COVER.toString() || key == Step.FRONT.toString() || key == Step.BACK.toString()
                || key == Step.FACE.toString() || key == Step.LIVENESS.toString() || key == Step.UTILITY_BILL.toString()
            ) {

                if (value is IdentificationResultsUploadedPhotosState.Success && expectedStepCount == photosState.photos.keys.size) {
                    sumSuccess += 1
                    progress += perStepPercentageProgress
                }
            }
        }
        // UploadsFinished is posted only when every expected step is a Success; otherwise the
        // partial progress is posted as InProgress.
        if (sumSuccess == expectedStepCount) {
            uploadStatus.postValue(UploadState.UploadsFinished(photosState.copy(progress = progress)))
        } else {
            uploadStatus.postValue(UploadState.InProgress(photosState.copy(progress = progress)))
        }
    }
    // the cipher key is the server's est, the salt and the auth token, in that order
    private fun encryptDocData(data: String, salt: String, pass: String, est: String): String {
        return VigenereCipher.encrypt(data, est + salt + pass)
    }

    /**
     * Uses a service from RetrofitFactory rather than apiService.
     */
    private fun fetchDocReadingKeys(): Observable<DocDataKeyResponse> {
        return RetrofitFactory.makeRetrofitService().getUploadingDocReadingKeys()
    }

    /**
     * Returns a cold chain that the caller subscribes to. It fetches the reading keys, then
     * uploads the data encrypted with the returned est, salt and auth token, sending est and the
     * token along with it.
     */
    fun uploadDocReadingInfo(
        SDKLifecycleDisposable: CompositeDisposable,
        data: String,
        salt: String
                             ):Observable<ResponseBody> {
        return fetchDocReadingKeys()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .flatMap { response ->
                val uploadDocInfoObservable =
                    RetrofitFactory.makeRetrofitService().uploadDocReadingInfo(
                        response.est,
                        authTokenRequest.authToken,
                        RequestBody.create(
                            MediaType.parse("text/plain"),
                            encryptDocData(
                                data,
                                salt,
                                authTokenRequest.authToken,
                                response.est
                            )
                        )
                    )
                uploadDocInfoObservable.retryWhenError(5, 1, false)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
            }
    }


    /**
     * Nested rather than inner, so it has no access to the repository's apiService; each call
     * builds a new ApiService. The incoming trigger value is ignored.
     */
    class LivenessCheckFetcher(private val livenessCheck: LivenessCheck) :
        Function<Boolean, ObservableSource<out ResponseBody>> {
        override fun apply(ready: Boolean): Observable<ResponseBody> {
            return ApiServiceFactory.create()
                .livenessCheckObservable(livenessCheck)
                .retryWhenError(5, 1L, false)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
        }
    }

    /**
     * An inner class, so its handlers call the enclosing repository's apiService,
     * uploadToPresignedUrl and handleError. The isUpload flag receives the caller's isAadhaar
     * value.
     */
    inner class UploadUrlRequester(
        private val isUpload: Boolean,
        private val s3RequestData: S3RequestData,
        private val disposable: CompositeDisposable,
        private val checkList: List<String>,
        private val file: File,
        private val base64: String
    ) : Consumer<Boolean> {

        // Requests a presigned S3 URL for either a file upload or a stream, then uploads to it
        override fun accept(ready: Boolean) {
            // A false session value does nothing; triggerStartSession only ever emits true.
            if (ready) {
                if (isUpload) {
                    // These subscriptions go into the disposable, so clearing it also cancels the
                    // presigned URL request.
                    disposable.add(apiService.getS3UploadDataForUpload(s3RequestData)
                        .retryWhenError(5, 1L, false)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(UploadUrlSuccessHandler(), UploadUrlErrorHandler()))
                } else {
                    disposable.add(apiService.getS3UploadDataForStream(s3RequestData)
                        .retryWhenError(5, 1L, true)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(StreamUrlSuccessHandler(), StreamUrlErrorHandler()))
                }
            }
        }

        /**
         * Passes the URL model with this request's file, photo, step and flag into the presigned
         * upload.
         */
        inner class UploadUrlSuccessHandler : Consumer<PresignedUrlModel> {
            override fun accept(presignedUrlModel: PresignedUrlModel) {
                uploadToPresignedUrl(
                    disposable, presignedUrlModel, checkList, file, base64,
                    s3RequestData.step, isUpload
                )
            }
        }

        inner class UploadUrlErrorHandler : Consumer<Throwable> {
            override fun accept(throwable: Throwable) {
                handleError(throwable)
            }
        }

        /**
         * Handles the stream URL with the same presigned upload path as the upload URL.
         */
        inner class StreamUrlSuccessHandler : Consumer<PresignedUrlModel> {
            override fun accept(presignedUrlModel: PresignedUrlModel) {
                uploadToPresignedUrl(
                    disposable, presignedUrlModel, checkList, file, base64,
                    s3RequestData.step, isUpload
                )
            }
        }

        inner class StreamUrlErrorHandler : Consumer<Throwable> {
            override fun accept(throwable: Throwable) {
                handleError(throwable)
            }
        }
    }

    // Turns an unsuccessful raw HTTP response into an HttpException
    object HttpResponseChecker : Function<Response<ResponseBody>, Response<ResponseBody>> {
        override fun apply(response: Response<ResponseBody>): Response<ResponseBody> {
            // A response with no raw response is passed through unchanged.
            if (response.raw() != null && !response.raw().isSuccessful) {
                throw HttpException(response)
            }
            return response
        }
    }
}
