/*
 * Drives whole identification runs through SdkRun and checks how each one ends for the host: the
 * activity result code and extras, the static results on GallazaController, what the backend
 * session recorded and what a user-flow handler heard. Each test starts an SdkRun, picks a
 * document row, takes photos through the camera screens and waits for the activity to finish.
 * Every one of those steps depends on SdkRun moving the Rx clock and main looper forward.
 * ShadowYuvImage is installed so that camera frames turn into real JPEGs.
 */
package com.gallaza.sdk

import android.graphics.Bitmap
import android.graphics.Color
import android.support.v7.app.AlertDialog
import android.view.View
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaController
import com.gallaza.gallazaSdk.SdkResponseModels.AutenticationResult.AuthenticationResultResponse
import com.gallaza.gallazaSdk.SdkResponseModels.ExitCode
import com.gallaza.gallazaSdk.SdkResponseModels.GallazaErrorResponse
import com.gallaza.stubs.backend.Partner
import com.gallazaSdk.R
import io.fotoapparat.Fotoapparat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowYuvImage::class])
class ResultsFlowTest {
    @Test
    fun identificationIsApprovedEndToEndAndTheHostHearsTheFlow() {
        // Registered before the SdkRun is built. The returned list fills in as callbacks arrive,
        // and the last assertion checks their order.
        val heard = SdkRun.listenToUserFlow()
        val run = SdkRun()
        // Row 0 is the ID card, which needs two document sides before the face.
        run.chooseDocument(0)
        run.captureDocument()
        run.captureDocument()
        run.captureFace()
        run.waitFor("result to the host", 60) { run.activity.isFinishing }
        assertEquals(GallazaController.AUTHENTICATION_RESULT_CODE, shadowOf(run.activity).resultCode)
        val result = shadowOf(run.activity).resultIntent.getParcelableExtra<AuthenticationResultResponse>("ON_AUTHENTICATION_RESULT")
        assertEquals("APPROVED", result!!.identificationStatus)
        // The backend session must hold one photo per captured step, keyed by step name.
        assertEquals(setOf("FRONT", "BACK", "FACE"), run.session().photos.keys)
        assertEquals(listOf("country LT", "document ID_CARD", "photos true", "processing true"), heard)
    }

    @Test
    fun deniedStepIsRetakenAndTheLastDeniedResultReachesTheStaticListenerWithItsMessage() {
        // Two attempts are allowed and both result screens are hidden. With activity results off
        // and the static listener on, the outcome is read from GallazaController rather than from
        // the activity's result intent.
        val run = SdkRun(Partner(attempts = 2)) {
            issuingCountry = "LT"; isWithActivityResults = false; isWithStaticListener = true
            gallazaIdentificationResultsSettings.isErrorResultsViewVisible = false
            gallazaIdentificationResultsSettings.isSuccessResultsViewVisible = false
        }
        // The document shot comes from a flat dark-grey 64×48 frame and the face from the detailed
        // scene. FRONT is the step that then comes back for a retake.
        val blank = Bitmap.createBitmap(IntArray(64 * 48) { Color.DKGRAY }, 64, 48, Bitmap.Config.ARGB_8888)
        Fotoapparat.sourceImage = blank
        run.chooseDocument(1)
        run.captureDocument()
        Fotoapparat.sourceImage = SdkRun.scene()
        run.captureFace()
        // The close button showing on the results screen is the sign that a retry is offered.
        run.waitFor("retry offered", 60) { run.fragment(SdkRun.RESULTS)?.view?.findViewById<View>(R.id.btnClose)?.visibility == View.VISIBLE }
        assertEquals("DENIED", run.session().result!!.identificationStatus)
        run.click(SdkRun.RESULTS, R.id.btnClose)
        // Only the denied step is left to take again.
        assertEquals(listOf("FRONT"), run.viewModel.currentDocument!!.uploadPhotoStepList)
        Fotoapparat.sourceImage = blank
        run.captureDocument()
        run.waitFor("result to the host", 60) { run.activity.isFinishing }
        assertEquals("DENIED", GallazaController.authenticationResultResponse.identificationStatus)
        assertEquals("Too many attempts!", GallazaController.authenticationResultResponse.errorMessage.en)
        // The backend saw two processing rounds, one for each attempt the partner allows.
        assertEquals(2, run.session().rounds)
    }

    @Test
    fun serverErrorEndsWithTheErrorResultForBothListeners() {
        val run = SdkRun { issuingCountry = "LT"; isWithStaticListener = true; gallazaIdentificationResultsSettings.isErrorResultsViewVisible = false }
        // Processing start fails with HTTP 500 six times in a row, and the run must end in
        // SERVER_ERROR instead of a result.
        SdkRun.backend.failNext("sdk/processing/start", 500, times = 6)
        run.chooseDocument(1)
        run.captureDocument()
        run.captureFace()
        run.waitFor("error to the host", 60) { run.activity.isFinishing }
        assertEquals(GallazaController.ERROR_CODE, shadowOf(run.activity).resultCode)
        assertEquals("SERVER_ERROR", shadowOf(run.activity).resultIntent.getParcelableExtra<GallazaErrorResponse>("ON_ERROR")!!.identifier)
        assertEquals("SERVER_ERROR", GallazaController.gallazaError.identifier)
    }

    @Test
    fun backAbortsFromTheListAndRestartsFromTheCamera() {
        val run = SdkRun()
        run.chooseDocument(0)
        // Going back from the document camera asks whether to restart. The negative button returns
        // to the document list without ending the activity.
        run.click(SdkRun.DOCUMENT_CAMERA, R.id.back_text_view_instructions)
        val restart = ShadowDialog.getLatestDialog() as AlertDialog
        restart.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        run.waitFor("back to the list") { run.fragment(SdkRun.DOCUMENT_CAMERA) == null }
        assertFalse(run.activity.isFinishing)

        run.activity.onBackPressed()
        // Back on the list asks a second question. Its negative button ends the SDK with the
        // user-exit result code and exit code 1.
        val abort = ShadowDialog.getLatestDialog() as AlertDialog
        // Makes sure the latest dialog is the new one, not the restart dialog left over from
        // before.
        assertTrue(abort !== restart)
        abort.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        run.idle()
        assertTrue(run.activity.isFinishing)
        assertEquals(GallazaController.USER_EXIT_CODE, shadowOf(run.activity).resultCode)
        assertEquals(1, shadowOf(run.activity).resultIntent.getParcelableExtra<ExitCode>("ON_USER_EXIT")!!.code)
    }

    @Test
    fun backOnTheSplashDoesNothing() {
        // With a token the backend never issued, loading fails. Pressing back at that point must
        // leave no dialog showing.
        val run = SdkRun { token = "not-issued" }
        run.controller.get().onBackPressed()
        assertNull(ShadowDialog.getLatestDialog()?.takeIf { it.isShowing })
    }
}
