/*
 * Checks single SDK rules one at a time without starting an activity. The rules covered are step
 * order in DocumentTypeClass, Rx retry timing, the Vigenère cipher, mapping failed calls to error
 * identifiers, upload progress, retake and retry limits, image scaling and cropping, the frame
 * buffer of background recording, and Parcelable round trips. Tests that touch networking build a
 * DocumentUploadRepository or API service pointed at SdkRun's shared backend. Results that arrive
 * through LiveData are read only after the main looper has been idled. The one test that swaps
 * RxJava's computation scheduler resets the plugins when it is done.
 */
package com.gallaza.sdk

import android.graphics.Bitmap
import android.graphics.RectF
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import app.core.ApiServiceFactory
import app.docupload.DocumentUploadRepository
import app.frame.scaling.ScaledFrameProcessor
import app.image.utils.ImageUtils
import app.upload.datasource.InMemoryBackgroundUploadingDataSource
import app.upload.repository.BackgroundUploadingRepositoryImpl
import app.upload.usecase.PhotoUploadUseCase
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaController
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaSettings
import com.gallaza.gallazaSdk.SdkResponseModels.AutenticationResult.AuthenticationResultResponse
import com.gallaza.gallazaSdk.SdkResponseModels.AutenticationResult.ErrorMessage
import com.gallaza.gallazaSdk.SdkResponseModels.AutenticationResult.AuthenticationResultResponseInternal
import com.gallaza.gallazaSdk.SdkResponseModels.AutenticationResult.RetakeSteps
import com.gallaza.gallazaSdk.SdkResponseModels.ExitCode
import com.gallaza.gallazaSdk.SdkResponseModels.GallazaError
import com.gallaza.gallazaSdk.SdkResponseModels.GallazaErrorResponse
import com.gallaza.gallazaSdk.core.ui.viewmodel.CameraViewModel
import com.gallaza.gallazaSdk.identificationresults.presentation.state.IdentificationResultsUploadedPhotosState.IdentificationResultsStatus
import com.gallaza.gallazaSdk.identificationresults.presentation.state.UploadState
import com.gallaza.idenfysdk.core.extensions.rxextensions.retryWhenError
import com.gallaza.idenfysdk.core.internal.settings.GallazaInternalSettings
import com.gallaza.idenfysdk.core.models.documentTypeData.DocumentTypeClass
import com.gallaza.idenfysdk.core.models.documentTypeData.DocumentTypeEnum
import com.gallaza.idenfysdk.core.models.documentTypeData.Step
import com.gallaza.idenfysdk.core.networking.models.requestBodies.AuthTokenRequest
import com.gallaza.idenfysdk.core.security.VigenereCipher
import com.gallaza.stubs.backend.Partner
import io.fotoapparat.result.BitmapPhoto
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.observers.TestObserver
import io.reactivex.schedulers.TestScheduler
import io.reactivex.plugins.RxJavaPlugins
import okhttp3.MediaType
import okhttp3.ResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import retrofit2.HttpException
import retrofit2.Response
import java.io.ByteArrayInputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.zip.ZipInputStream

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RulesTest {
    private val application = RuntimeEnvironment.getApplication()

    /**
     * Points the shared controller's settings at the backend before building the repository around
     * that controller. The repository is also given an API service for the same URL.
     */
    private fun repository(): DocumentUploadRepository {
        GallazaController.getInstance().settings = GallazaSettings().apply { apiUrl = SdkRun.backend.baseUrl }
        return DocumentUploadRepository(GallazaController.getInstance(), application, ApiServiceFactory.create(SdkRun.backend.baseUrl))
    }

    @Test
    fun documentStepsWalkFromDocumentSidesToFaceToResults() {
        val card = DocumentTypeClass(DocumentTypeEnum.ID_CARD, listOf("FRONT", "BACK", "FACE"), listOf("FRONT", "BACK", "FACE"))
        // Loading the full list places the card before its first step, so all three document
        // checks hold while nothing has been taken yet.
        card.setupValuesForCurrentStep(card.originalStepList)
        assertTrue(card.shouldNavigateToDocumentsView() && card.shouldSwitchToDocumentView() && card.shouldNavigateToDocScanningView())
        card.increaseCurrentStep()
        // Each increase moves current and next one place along the list.
        assertEquals("FRONT" to "BACK", card.currentStep to card.nextStep)
        assertFalse(card.shouldSwitchToDocumentView())
        card.increaseCurrentStep()
        // After the two sides the next step is FACE, so the face view comes up.
        assertTrue(card.shouldNavigateToFaceView() && card.shouldSwitchToFaceView())
        card.increaseCurrentStep()
        assertTrue(card.shouldNavigateToResultsView())
        // A list holding only FACE leaves the current step blank and skips the document views
        // entirely.
        card.setupValuesForCurrentStep(listOf("FACE"))
        assertEquals("" to "FACE", card.currentStep to card.nextStep)
        assertFalse(card.shouldNavigateToDocumentsView())
    }

    @Test
    fun retryWhenErrorRetriesWithGrowingWaitsThenGivesUp() {
        val clock = TestScheduler()
        // Rx timers now run on the TestScheduler, so waits pass only when the test advances it.
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        var calls = 0
        val observer = TestObserver<Int>()
        // defer runs once per subscription, so calls counts the first try plus each retry.
        Observable.defer { calls++; Observable.error<Int>(IOException("down")) }.retryWhenError(3, 1, true).subscribe(observer)
        // By 2 s one retry has run. By 7 s three have run and the error has passed to the
        // observer, which fits waits that grow from the 1-second base.
        clock.advanceTimeBy(2, TimeUnit.SECONDS)
        assertEquals(2, calls)
        clock.advanceTimeBy(5, TimeUnit.SECONDS)
        assertEquals(4, calls)
        observer.assertError(IOException::class.java)
        RxJavaPlugins.reset()
    }

    @Test
    fun vigenereCipherShiftsPrintableCharactersByTheRepeatingKey() {
        // Each character moves up by its key character's code minus 32, and the key repeats. Here
        // that is A+1, b+2, c+3, then space+1 as the key starts over.
        assertEquals("Bdf!", VigenereCipher.encrypt("Abc ", "!\"#"))
        val json = """{"documentSide":"FRONT","name":"Ona"}"""
        // Decrypting with the same joined key must return the JSON unchanged.
        val sealed = VigenereCipher.encrypt(json, "est" + "salt" + "token")
        assertNotEquals(json, sealed)
        assertEquals(json, VigenereCipher.decrypt(sealed, "est" + "salt" + "token"))
        // A non-ASCII letter and a newline pass through untouched.
        assertEquals("ä\n", VigenereCipher.encrypt("ä\n", "key"))
    }

    @Test
    fun errorResponsesBecomeIdentifiersByStatusRange() {
        val repository = repository()
        // handleError posts its identifier to errorLiveData, so the main looper is idled before
        // the value is read.
        fun identifierFor(error: Throwable): String? {
            repository.handleError(error)
            shadowOf(Looper.getMainLooper()).idle()
            return repository.errorLiveData.value
        }
        fun http(code: Int, body: String) = HttpException(Response.error<Any>(code, ResponseBody.create(MediaType.parse("application/json"), body)))
        // A 401 with a JSON body keeps the body's own identifier. A 409 whose body is not JSON
        // becomes MALFORMED_JSON. A 503 becomes SERVER_ERROR even with an empty body. An
        // IOException, which carries no status, also maps to MALFORMED_JSON.
        assertEquals("AUTH_TOKEN_INVALID", identifierFor(http(401, """{"identifier":"AUTH_TOKEN_INVALID","message":"no"}""")))
        assertEquals("MALFORMED_JSON", identifierFor(http(409, "not json")))
        assertEquals("SERVER_ERROR", identifierFor(http(503, "")))
        assertEquals("MALFORMED_JSON", identifierFor(IOException("no route")))
    }

    @Test
    fun backendErrorsReachTheRepositorysErrorLiveData() {
        val repository = repository()
        repository.reset()
        repository.startSession("never-issued", CompositeDisposable())
        // The session request runs off the main thread, so the main looper is idled in a loop with
        // real sleeps, for up to 10 s, until an error is posted.
        val deadline = System.currentTimeMillis() + 10_000
        while (repository.errorLiveData.value == null && System.currentTimeMillis() < deadline) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertEquals("AUTH_TOKEN_INVALID", repository.errorLiveData.value)

        SdkRun.backend.addToken("rules-token", Partner())
        // partner-info fails once with 502. The call's error is handed to handleError directly and
        // must come out as SERVER_ERROR.
        SdkRun.backend.failNext("sdk/partner-info", 502, times = 1)
        val observer = repository.apiService.getPartnerInfo(AuthTokenRequest("rules-token")).test()
        observer.awaitTerminalEvent(10, TimeUnit.SECONDS)
        repository.handleError(observer.errors()[0])
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("SERVER_ERROR", repository.errorLiveData.value)
    }

    @Test
    fun uploadProgressCountsOnlyOnceEveryStepHasAnEntry() {
        val repository = repository()
        repository.reset()
        // Two steps are expected, so each finished one is worth 50 percent.
        repository.initializeSteps(listOf("FRONT", "FACE"))
        fun state(step: Step, status: IdentificationResultsStatus): UploadState<*> {
            repository.updateUploadStatus(step.name, status)
            shadowOf(Looper.getMainLooper()).idle()
            return repository.uploadStatus.value!!
        }
        // FRONT succeeded but FACE has no entry yet, so progress stays 0. Once FACE has an entry,
        // even LOADING, one success out of two gives 50. Both succeeded gives 100 and the state
        // becomes UploadsFinished.
        assertEquals(0, (state(Step.FRONT, IdentificationResultsStatus.SUCCESS) as UploadState.InProgress).data.progress)
        assertEquals(50, (state(Step.FACE, IdentificationResultsStatus.LOADING) as UploadState.InProgress).data.progress)
        assertEquals(100, (state(Step.FACE, IdentificationResultsStatus.SUCCESS) as UploadState.UploadsFinished).data.progress)
    }

    @Test
    fun retakeStepsAndRetryCounters() {
        val model = CameraViewModel(application)
        // false marks a step for retaking, while a null step is not retaken.
        val steps = RetakeSteps().apply { FRONT = false; BACK = null; FACE = false }
        assertEquals(listOf(Step.FRONT, Step.FACE), model.stepsToRetake(steps))
        // Each call uses up one try. Five captures are allowed and then refused. Upload retries
        // are refused on the sixth call but allowed again on the seventh.
        assertEquals(listOf(true, true, true, true, true, false, false), (1..7).map { model.canRetryCapture() })
        assertEquals(listOf(true, true, true, true, true, false, true), (1..7).map { model.canRetryUpload() })
    }

    @Test
    fun imagesAreScaledCroppedAndSampled() {
        val frame = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888)
        // 1920×1080 comes back as 640×360, a third on each side, so the aspect ratio holds. A
        // 600×800 bitmap already inside the limits is returned as the same object.
        assertEquals(640 to 360, ScaledFrameProcessor.scaleBitmap(frame, 960, 640).let { it.width to it.height })
        val small = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888)
        assertSame(small, ScaledFrameProcessor.scaleBitmap(small, 960, 640))

        val photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)
        // With no rotation and a frame covering the whole 300×400 view, the photo itself is
        // returned uncropped.
        assertSame(photo, ImageUtils.rotateAndCrop(BitmapPhoto(photo, 0), com.gallaza.idenfysdk.core.ui.uihelpers.CameraViewSize(300, 400), RectF(0f, 0f, 300f, 400f), 0.0))
        // The camera screen's frame: left, top, then the width and height.
        val cropped = ImageUtils.rotateAndCrop(BitmapPhoto(photo, 90), com.gallaza.idenfysdk.core.ui.uihelpers.CameraViewSize(300, 400), RectF(30f, 100f, 240f, 200f), 0.0)
        // After a 90-degree rotation the result measures exactly the frame's width and height.
        assertEquals(240 to 200, cropped.width to cropped.height)

        // Reached by reflection and called with a null receiver, which works only for a static
        // method.
        val sampleSize = ImageUtils::class.java.getDeclaredMethod("calculateInSampleSize", android.graphics.BitmapFactory.Options::class.java, Int::class.java, Int::class.java)
        sampleSize.isAccessible = true
        val options = android.graphics.BitmapFactory.Options().apply { outWidth = 4000; outHeight = 3000 }
        // Going from 4000×3000 down to 1000×750 samples every fourth pixel. Asking for the full
        // size gives 1.
        assertEquals(4, sampleSize.invoke(null, options, 1000, 750))
        assertEquals(1, sampleSize.invoke(null, options, 4000, 3000))
    }

    @Test
    fun recordingKeepsTheNewestFramesAndZipsTheLastFifty() {
        val source = InMemoryBackgroundUploadingDataSource(ApiServiceFactory.create(SdkRun.backend.baseUrl))
        val recording = PhotoUploadUseCase(BackgroundUploadingRepositoryImpl(source, ApiServiceFactory.create(SdkRun.backend.baseUrl)), application)
        // Each frame is one byte holding its index, from 0 to 129.
        for (i in 0 until 130) recording.addPhoto(byteArrayOf(i.toByte()), "FRONT")
        // The data source keeps at most 101 of the 130 frames.
        assertTrue(source.getPhotos("FRONT").size <= 101)
        recording.zipAndSave("FRONT")
        val zip = ZipInputStream(ByteArrayInputStream(source.getFile("FRONT")!!.readBytes()))
        // Reads back each zip entry's first byte. The and 0xff turns the signed bytes of frames
        // 128 and 129 (-128 and -127) back into their indices.
        val frames = generateSequence { zip.nextEntry?.let { zip.readBytes()[0].toInt() and 0xff } }.toList()
        // The zip holds exactly the newest 50 frames, 80 to 129, oldest first.
        assertEquals((80 until 130).toList(), frames)
    }

    @Test
    fun parcelablesSurviveARoundTrip() {
        fun <T : Parcelable> roundTrip(value: T, creator: Parcelable.Creator<T>): T {
            // Writes the value, rewinds the parcel to the start, reads it back through the type's
            // CREATOR and then recycles the parcel.
            val parcel = Parcel.obtain()
            value.writeToParcel(parcel, 0)
            parcel.setDataPosition(0)
            return creator.createFromParcel(parcel).also { parcel.recycle() }
        }
        // Sets top-level fields and values nested several settings objects deep, so the round trip
        // must carry the nested settings too.
        val settings = GallazaSettings().apply {
            token = "t"; apiUrl = "http://127.0.0.1:1/"; issuingCountry = "LT"; setupAgreementFragment = true; customLocale = "lt"
            isWithActivityResults = false; isWithStaticListener = true
            gallazaIdentificationResultsSettings.isRetryingIdentificationAvailable = false
            gallazaUISettings.gallazaIdentificationResultsUISettings.gallazaResultsSubtitleUISettings.loadingSubtitle = "wait"
        }
        roundTrip(settings, GallazaSettings.CREATOR).let {
            assertEquals(listOf("t", "http://127.0.0.1:1/", "LT", "lt"), listOf(it.token, it.apiUrl, it.issuingCountry, it.customLocale))
            assertTrue(it.setupAgreementFragment && it.isWithStaticListener && !it.isWithActivityResults)
            assertFalse(it.gallazaIdentificationResultsSettings.isRetryingIdentificationAvailable)
            assertEquals("wait", it.gallazaUISettings.gallazaIdentificationResultsUISettings.gallazaResultsSubtitleUISettings.loadingSubtitle)
        }
        val internal = roundTrip(GallazaInternalSettings().apply { sessionsStarted = true }, GallazaInternalSettings.CREATOR)
        // Only sessionsStarted was set, so isInitialViewClosed keeps its false default.
        assertTrue(internal.isSessionsStarted && !internal.isInitialViewClosed)
        val result = AuthenticationResultResponseInternal().apply { processingStatus = "FINISHED"; identificationStatus = "DENIED"; attemptsLeft = "1"; retakeSteps.FACE = false }
        roundTrip(result, AuthenticationResultResponseInternal.CREATOR).let {
            assertEquals(listOf("FINISHED", "DENIED", "1"), listOf(it.processingStatus, it.identificationStatus, it.attemptsLeft))
            assertEquals(false, it.retakeSteps.FACE)
            // A retake step that was never set stays null, not false, after the trip.
            assertEquals(null, it.retakeSteps.FRONT)
        }
        // The error's flag and its 1200 ms delay must come back along with the response.
        roundTrip(GallazaError(GallazaErrorResponse("SERVER_ERROR", "down"), true, 1200), GallazaError.CREATOR).let {
            assertEquals("SERVER_ERROR", it.gallazaErrorResponse.identifier)
            assertTrue(it.terminateWithoutWaitingResult)
            assertEquals(1200, it.delayMillis)
        }
        val denied = AuthenticationResultResponse("DENIED", "0", ErrorMessage("Too many attempts!", "lt", "ru", "pl"))
        assertEquals("Too many attempts!", roundTrip(denied, AuthenticationResultResponse.CREATOR).errorMessage.en)
        assertEquals(1, roundTrip(ExitCode(1), ExitCode.CREATOR).code)
    }
}
