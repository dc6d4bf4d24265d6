/*
 * Builds one live SDK run per instance. It registers a fresh token with the shared backend, starts
 * the SDK from a plain host activity and then opens CameraPreviewActivity with the intent the host
 * launched. Tests step through the screens with chooseDocument, captureDocument, captureFace and
 * click. All of these rely on waitFor to move the main looper, the shared Rx clock and real time
 * forward together. Building a new run ends the previous run's activity, so only the newest run
 * stays live.
 */
package com.gallaza.sdk

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.view.View
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaController
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaSettings
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaUserFlowController
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaUserFlowHandler
import com.gallaza.gallazaSdk.core.ui.view.CameraPreviewActivity
import com.gallaza.gallazaSdk.core.ui.viewmodel.CameraViewModel
import com.gallaza.stubs.backend.Partner
import com.gallaza.stubs.backend.VerificationBackend
import com.gallazaSdk.R
import android.arch.lifecycle.ViewModelProviders
import io.fotoapparat.Fotoapparat
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import java.time.Duration
import java.util.concurrent.TimeUnit
import java.util.UUID
import java.util.Random

/**
 * Starts the SDK the way a host does, against one stand-in backend per test JVM, and drives the
 * main looper while the SDK's background work reaches the backend.
 */
class SdkRun(partner: Partner = Partner(), configure: GallazaSettings.() -> Unit = { issuingCountry = "LT" }) {
    // A fresh token per run keeps the sessions of different tests apart, because the backend lives
    // for the whole JVM.
    val token = "token-" + UUID.randomUUID()
    val settings = GallazaSettings()
    val controller: ActivityController<CameraPreviewActivity>
    val activity: CameraPreviewActivity get() = controller.get()
    // Each access returns the model held in the current activity's ViewModel store, created on
    // first use.
    val viewModel: CameraViewModel get() = ViewModelProviders.of(activity).get(CameraViewModel::class.java)

    init {
        // Takes the previous run's activity through pause, stop and destroy before this run
        // becomes the live one.
        last?.controller?.pause()?.stop()?.destroy()
        last = this
        // From here on, Rx timers on the computation scheduler move only when waitFor advances the
        // shared clock.
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        backend.addToken(token, partner)
        settings.token = token
        settings.apiUrl = backend.baseUrl
        // configure runs after the token and URL are set, so a test can replace either one, as the
        // unknown-token tests do.
        settings.configure()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        Fotoapparat.sourceImage = scene()
        // The SDK is started from this activity with request code 7. The intent it tries to launch
        // is taken from its shadow and used to build the SDK's activity.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        GallazaController.getInstance().initializeIdentificationSDKWithCustomSettings(host, 7, settings)
        controller = Robolectric.buildActivity(CameraPreviewActivity::class.java, shadowOf(host).nextStartedActivity).setup()
        // Loading is over when the splash fragment has gone, or when loading has already ended the
        // activity, as happens with an unknown token.
        waitFor("loading") { activity.isFinishing || fragment("SplashScreenFragment") == null }
    }

    // Throws a NullPointerException if the backend has no session for this token.
    fun session() = backend.session(token)!!

    fun fragment(tag: String): Fragment? = activity.supportFragmentManager.findFragmentByTag(tag)

    // Runs main-looper tasks that fall due within the given time, advancing the looper's clock.
    // With 0 it runs only what is due now.
    fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Runs the main looper, letting background threads work, until the condition holds. Each turn
     * moves the Rx timers (retries, polling) on by a second.
     */
    fun waitFor(what: String, seconds: Long = 20, condition: () -> Boolean) {
        // The deadline is in real time while the Rx clock moves one second per turn, so a
        // 60-second wait can cover many Rx seconds of retries and polling.
        val deadline = System.currentTimeMillis() + seconds * 1000
        while (true) {
            idle(10)
            clock.advanceTimeBy(1, TimeUnit.SECONDS)
            // The condition is checked before the deadline, so a condition met on the last turn
            // still passes.
            if (condition()) return
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < deadline)
            // Gives background threads real time to reach the backend between turns.
            Thread.sleep(20)
        }
    }

    fun click(tag: String, id: Int) {
        // Waits for the view inside the fragment, not just the fragment, because the view can
        // exist later than the fragment does.
        waitFor("$tag view") { fragment(tag)?.view?.findViewById<View>(id) != null }
        fragment(tag)!!.view!!.findViewById<View>(id).performClick()
        idle()
    }

    fun chooseDocument(position: Int) {
        val list = activity.findViewById<RecyclerView>(R.id.documentsRecyclerView)
        // Rows appear once the document types have loaded. The 200 ms idle after the click lets
        // the navigation it starts run.
        waitFor("document list") { list.childCount > position }
        list.getChildAt(position).performClick()
        idle(200)
    }

    /** Takes the document photo and confirms it on the result screen. */
    fun captureDocument() {
        waitFor("document camera") { fragment(DOCUMENT_CAMERA)?.view != null }
        // A short idle after the camera view appears, before the shutter is pressed.
        idle(200)
        click(DOCUMENT_CAMERA, R.id.takePictureButton)
        click(DOCUMENT_RESULT, R.id.nextButton)
        // Waiting for the result screen to close means the next capture's waits start from the
        // following screen.
        waitFor("document result closed") { fragment(DOCUMENT_RESULT) == null }
    }

    fun captureFace() {
        waitFor("face camera") { fragment(FACE_CAMERA)?.view != null }
        idle(200)
        click(FACE_CAMERA, R.id.takePictureButton)
        click(FACE_RESULT, R.id.nextButton)
    }

    companion object {
        const val DOCUMENT_CAMERA = "DocumentsCameraSessionFragment"
        const val DOCUMENT_RESULT = "DOCUMENT_PHOTO_RESULT_FRAGMENT"
        const val FACE_CAMERA = "FACE_CAMERA_SESSION_FRAGMENT"
        const val FACE_RESULT = "FACE_CAMERA_RESULT_FRAGMENT"
        const val RESULTS = "AuthenticationFragment"

        /**
         * Started on first use and then shared by every run and test class in the JVM.
         */
        val backend: VerificationBackend by lazy { VerificationBackend().start() }

        /** The clock of RxJava's timers. */
        val clock = TestScheduler()

        /** The SDK run of the previous test, ended when the next one starts. */
        private var last: SdkRun? = null

        /** Registers a host's user-flow handler and returns what it hears, in order. */
        fun listenToUserFlow(): List<String> {
            // The list is returned live and grows as callbacks arrive after this call.
            val heard = ArrayList<String>()
            GallazaUserFlowController.setGallazaUserFlowHandler(object : GallazaUserFlowHandler {
                override fun onDocumentSelected(documentType: String) { heard.add("document $documentType") }
                override fun onCountrySelected(issuingCountryCode: String) { heard.add("country $issuingCountryCode") }
                override fun onPhotosUploaded(photosUploaded: Boolean) { heard.add("photos $photosUploaded") }
                override fun onProcessingStarted(processingStarted: Boolean) { heard.add("processing $processingStarted") }
            })
            return heard
        }

        /** A photo with detail in it: random blocks of colour. */
        fun scene(): Bitmap {
            val random = Random(7)
            // The image is cut into 16×16 blocks, 20 per row. Reseeding with the block number
            // gives each block one colour and yields the same image every time. For example, pixel
            // 5000 is in row 15, column 200, so it falls in block 0*20+12 = 12.
            val pixels = IntArray(320 * 240) { i -> val block = (i / 320 / 16) * 20 + (i % 320) / 16; random.setSeed(block.toLong()); Color.rgb(random.nextInt(256), random.nextInt(256), random.nextInt(256)) }
            return Bitmap.createBitmap(pixels, 320, 240, Bitmap.Config.ARGB_8888)
        }
    }
}
