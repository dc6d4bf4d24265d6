/*
 * Starts the SDK once inside a Robolectric test. It registers a token on a local
 * VerificationBackend, points GallazaSettings at that backend and launches the SDK from a plain
 * host activity. It then pumps the main looper until the splash fragment is gone, prints the
 * visible fragments and document types, and draws the SDK window to a PNG. The settings must be
 * complete before initializeIdentificationSDKWithCustomSettings, because that call stores them in
 * GallazaController before launching.
 */
package com.gallaza.example

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaController
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaSettings
import com.gallaza.gallazaSdk.core.ui.view.CameraPreviewActivity
import com.gallaza.stubs.backend.Partner
import com.gallaza.stubs.backend.VerificationBackend
import com.gallazaSdk.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream

/**
 * The host's part only: starts the stand-in backend, fills the settings, starts the SDK through
 * GallazaController and shows what the SDK shows once its loading is over. Run it with the
 * README's start command; the screen also goes to target/start-example.png.
 * Set -Dagreement=true to start with the initial agreement screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartExample {
    @Test
    fun start() {
        // The backend must be running before the settings are filled, since its baseUrl becomes
        // the SDK's API address.
        val backend = VerificationBackend().start()
        // Registers the same token that settings.token names below, so the two values must match.
        backend.addToken("example-token", Partner())

        val settings = GallazaSettings()
        settings.token = "example-token"
        settings.apiUrl = backend.baseUrl
        // Only the exact string true turns the agreement screen on; a missing property gives null
        // and so false.
        settings.setupAgreementFragment = System.getProperty("agreement") == "true"
        // Without the agreement screen the host names the issuing country (the partner has none).
        if (!settings.setupAgreementFragment) settings.issuingCountry = "LT"

        // setup() takes the host through create, start and resume, so it is able to start another
        // activity.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        GallazaController.getInstance().initializeIdentificationSDKWithCustomSettings(host, 100, settings)
        // Robolectric records a started intent instead of opening a screen, so the SDK activity is
        // built here from the host's next started intent.
        val sdk = Robolectric.buildActivity(CameraPreviewActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()

        val list = sdk.findViewById<RecyclerView>(R.id.documentsRecyclerView)
        // Waits at most 20 000 ms for the SDK to leave its splash screen.
        val deadline = System.currentTimeMillis() + 20_000
        do {
            // Runs the tasks posted to the main thread; the 50 ms sleep lets background work post
            // its results before the next pass. The loop also stops early if the SDK finishes
            // itself.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        } while (System.currentTimeMillis() < deadline && !sdk.isFinishing &&
            sdk.supportFragmentManager.findFragmentByTag("SplashScreenFragment") != null)
        // Advances the looper clock by 500 ms, so delayed tasks queued after the splash screen
        // also run.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500))

        println("Screens up: " + sdk.supportFragmentManager.fragments.map { it.tag })
        // getChildAt covers only attached rows, so an item without a view gives null and prints
        // nothing.
        for (i in 0 until (list.adapter?.itemCount ?: 0)) {
            list.getChildAt(i)?.findViewById<TextView>(R.id.gallaza_document_text_view)?.let { println("Document type: " + it.text) }
        }
        if (sdk.isFinishing) println("The SDK finished with result code " + shadowOf(sdk).resultCode)

        val root = sdk.window.decorView
        // The window is measured and laid out at exactly 1080 by 1920 so that drawing has a size;
        // the bitmap matches it at 1080 × 1920 × 4 bytes, about 8.3 MB.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
        val shot = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        // The NATIVE graphics mode on the class lets this draw produce real pixels.
        root.draw(Canvas(shot))
        File("target").mkdirs()
        // PNG is lossless, so the quality of 100 has no effect; use closes the stream even if
        // compress throws.
        FileOutputStream("target/start-example.png").use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/start-example.png")
        backend.stop()
    }
}
