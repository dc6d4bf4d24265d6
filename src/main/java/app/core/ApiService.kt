/*
 * Declares, as a Retrofit interface, each HTTP call the SDK makes to the verification backend.
 * ApiServiceFactory turns it into a working client that uses Gson for bodies and RxJava 2 for
 * results. The partner, document type and country lookups return Single; the other calls return
 * Observable. Two upload calls take a full address through @Url instead of a relative path.
 */
package app.core

import app.api.model.PreSignedUrlRequest
import com.gallaza.docscanning.networking.models.DocDataKeyResponse
import com.gallaza.gallazaSdk.SdkResponseModels.AutenticationResult.AuthenticationResultResponseInternal
import com.gallaza.idenfyliveness.LivenessCheck
import com.gallaza.idenfysdk.core.models.documentTypeData.DocumentType
import com.gallaza.idenfysdk.core.networking.models.requestBodies.AuthTokenRequest
import com.gallaza.idenfysdk.core.networking.models.requestBodies.CountrySetRequest
import com.gallaza.idenfysdk.core.networking.models.requestBodies.DocumentTypeRequest
import com.gallaza.idenfysdk.core.networking.models.requestBodies.PresignedUrlModel
import com.gallaza.idenfysdk.core.networking.models.requestBodies.S3RequestData
import com.gallaza.idenfysdk.core.networking.models.requestBodies.SetDeviceTypeForAPI
import com.gallaza.idenfysdk.core.networking.models.requestBodies.StreamPost
import com.gallaza.idenfysdk.core.networking.models.responseBodies.CountryCode
import com.gallaza.idenfysdk.core.networking.models.responseBodies.PartnerInfo
import io.reactivex.Observable
import io.reactivex.Single
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PartMap
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * The verification backend's calls. Paths are relative to the API address in GallazaSettings.
 */
interface ApiService {
    /**
     * The token travels in the JSON body here, while getDocumentTypes sends it as a query
     * parameter.
     */
    @POST("sdk/partner-info")
    fun getPartnerInfo(@Body request: AuthTokenRequest): Single<PartnerInfo>

    /**
     * Retrofit appends authToken to the address as a URL-encoded query parameter; the answer is
     * parsed as one JSON array.
     */
    @GET("sdk/document-types")
    fun getDocumentTypes(@Query("authToken") authToken: String): Single<List<DocumentType>>

    /**
     * Sends neither a token nor a body.
     */
    @GET("sdk/country-by-ip")
    fun getCountryByIp(): Single<CountryCode>

    /**
     * Returns the raw ResponseBody, so Gson parses nothing and the caller reads or drops the body
     * itself.
     */
    @POST("sdk/session/start")
    fun startSession(@Body request: AuthTokenRequest): Observable<ResponseBody>

    @POST("sdk/session/country")
    fun setCountry(@Body request: CountrySetRequest): Observable<ResponseBody>

    @POST("sdk/session/document-type")
    fun setDocumentType(@Body request: DocumentTypeRequest): Observable<ResponseBody>

    /**
     * Unlike the other session calls, the answer is parsed into the same type as the request.
     */
    @POST("sdk/session/device-type")
    fun setDeviceType(@Body request: SetDeviceTypeForAPI): Observable<SetDeviceTypeForAPI>

    @POST("sdk/upload/presigned")
    fun getS3UploadDataForUpload(@Body request: S3RequestData): Observable<PresignedUrlModel>

    @POST("sdk/upload/presigned-stream")
    fun getS3UploadDataForStream(@Body request: S3RequestData): Observable<PresignedUrlModel>

    @Multipart
    @POST
    fun uploadPhotoToS3(@PartMap parts: LinkedHashMap<String, RequestBody>, @Url url: String): Observable<Response<ResponseBody>>

    @POST("sdk/upload/stream")
    fun streamPhoto(@Body request: StreamPost): Observable<ResponseBody>

    @POST("sdk/upload/stream-scanned")
    fun streamUploadPhoto(@Body request: StreamPost): Observable<ResponseBody>

    /**
     * Gson serializes the LivenessCheck object as the JSON body.
     */
    @POST("sdk/liveness/check")
    fun livenessCheckObservable(@Body livenessCheck: LivenessCheck): Observable<ResponseBody>

    @POST("sdk/processing/start")
    fun startProcessing(@Body request: AuthTokenRequest): Observable<ResponseBody>

    /**
     * Gson parses the answer into AuthenticationResultResponseInternal; fields missing from the
     * JSON keep that class's defaults, such as the empty RetakeSteps.
     */
    @POST("sdk/processing/result")
    fun checkAuthentication(@Body request: AuthTokenRequest): Observable<AuthenticationResultResponseInternal>

    /**
     * Takes PreSignedUrlRequest rather than S3RequestData, so the body carries only authToken and
     * scanRef.
     */
    @POST("sdk/recording/presigned")
    fun requestPreSignedUrl(@Body request: PreSignedUrlRequest): Observable<PresignedUrlModel>

    @Multipart
    @POST
    fun streamBackgroundUpload(@PartMap parts: LinkedHashMap<String, RequestBody>, @Url url: String): Observable<Response<ResponseBody>>

    @GET("sdk/doc-scanning/keys")
    fun getUploadingDocReadingKeys(): Observable<DocDataKeyResponse>

    /**
     * The two headers go alongside a RequestBody that is sent as the caller built it, without
     * Gson.
     */
    @POST("sdk/doc-scanning/data")
    fun uploadDocReadingInfo(
        @Header("X-Key-Est") est: String,
        @Header("X-Auth-Token") authToken: String,
        @Body data: RequestBody
    ): Observable<ResponseBody>
}
