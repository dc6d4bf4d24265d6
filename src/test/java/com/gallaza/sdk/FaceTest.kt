/*
 * Tests the face step: capture, the result screen with retake, the liveness path when the partner
 * turns it on, a failed liveness check, and required liveness with the flag turned off. Each test
 * reaches the face camera by choosing list position 1 and capturing the document. Some tests
 * change the shared camera source image and the backend's blank threshold, so restoreScene puts
 * both back after every test.
 */
package com.gallaza.sdk

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.gallaza.gallazaSdk.SdkResponseModels.AutenticationResult.AuthenticationResultResponse
import com.gallaza.gallazaSdk.SdkResponseModels.GallazaErrorResponse
import com.gallaza.stubs.backend.Partner
import com.gallazaSdk.R
import io.fotoapparat.Fotoapparat
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowYuvImage::class])
class FaceTest {
    @After
    fun restoreScene() {
        Fotoapparat.sourceImage = SdkRun.scene()
        SdkRun.backend.blankThreshold = 8.0
    }

    /**
     * A single captureDocument brings the flow to the face camera, and the short idle gives the
     * camera time to start.
     */
    private fun SdkRun.toFaceCamera() {
        chooseDocument(1)
        captureDocument()
        waitFor("face camera") { fragment(SdkRun.FACE_CAMERA)?.view != null }
        idle(200)
    }

    private fun SdkRun.errorResult(): GallazaErrorResponse {
        waitFor("error result") { activity.isFinishing }
        // An error ends the activity with the error response parcelled under ON_ERROR.
        return shadowOf(activity).resultIntent.getParcelableExtra("ON_ERROR")!!
    }

    @Test
    fun faceIsCapturedShownRetakenAndUploaded() {
        val run = SdkRun()
        run.toFaceCamera()
        assertEquals(run.activity.getString(R.string.gallaza_document_and_face_camera_preview_session_information_overlay_title_face_step),
            run.fragment(SdkRun.FACE_CAMERA)!!.view!!.findViewById<TextView>(R.id.document_overlay_title).text.toString())
        run.click(SdkRun.FACE_CAMERA, R.id.takePictureButton)
        run.waitFor("face result") { run.fragment(SdkRun.FACE_RESULT)?.view != null }
        val result = run.fragment(SdkRun.FACE_RESULT)!!.view!!
        val image = result.findViewById<ImageView>(R.id.gallaza_iv_face_photo_result)
        assertEquals(320, (image.drawable as BitmapDrawable).bitmap.width)
        // A quick next after the retake finds no photo left to store.
        result.findViewById<View>(R.id.recreateButton).performClick()
        result.findViewById<View>(R.id.nextButton).performClick()
        assertNull(image.drawable)
        run.waitFor("back to the face camera") { run.fragment(SdkRun.FACE_RESULT) == null }
        run.captureFace()
        run.waitFor("results screen") { run.fragment(SdkRun.RESULTS) != null }
        run.waitFor("face uploaded") { run.session().photos["FACE"] != null }
    }

    @Test
    fun passedLivenessUploadsItsCheckAndMovesOnAndARetakenFaceGetsItsOwn() {
        val run = SdkRun(Partner(zoomLiveliness = true))
        // The blank threshold is raised to 1000 for the first face and set back to 8 before the
        // retake.
        SdkRun.backend.blankThreshold = 1000.0
        run.toFaceCamera()
        run.click(SdkRun.FACE_CAMERA, R.id.takePictureButton)
        // With liveness on, the face result screen is skipped and the flow goes straight to the
        // results screen.
        run.waitFor("results screen") { run.fragment(SdkRun.RESULTS) != null }
        assertNull(run.fragment(SdkRun.FACE_RESULT))
        run.waitFor("liveness check and face uploaded") { run.session().livenessPassed && run.session().photos["FACE"] != null }
        assertNotNull(run.viewModel.livenessSession)

        // Once retry is offered, the test closes the results, captures the document again and
        // takes a second face. The host then gets APPROVED, and the backend holds two liveness
        // checks, one per face.
        run.waitFor("retry offered", 60) { run.fragment(SdkRun.RESULTS)?.view?.findViewById<View>(R.id.btnClose)?.visibility == View.VISIBLE }
        SdkRun.backend.blankThreshold = 8.0
        run.click(SdkRun.RESULTS, R.id.btnClose)
        run.captureDocument()
        run.waitFor("face camera") { run.fragment(SdkRun.FACE_CAMERA)?.view != null }
        run.idle(1500)
        run.click(SdkRun.FACE_CAMERA, R.id.takePictureButton)
        run.waitFor("result to the host", 60) { run.activity.isFinishing }
        assertEquals("APPROVED", shadowOf(run.activity).resultIntent.getParcelableExtra<AuthenticationResultResponse>("ON_AUTHENTICATION_RESULT")!!.identificationStatus)
        assertEquals(2, run.session().livenessChecks.size)
    }

    @Test
    fun failedLivenessEndsWithTheLivenessError() {
        val run = SdkRun(Partner(zoomLiveliness = true))
        run.toFaceCamera()
        // A plain grey 64 by 48 frame replaces the camera source, which must fail liveness and
        // store no check.
        Fotoapparat.sourceImage = Bitmap.createBitmap(IntArray(64 * 48) { Color.GRAY }, 64, 48, Bitmap.Config.ARGB_8888)
        run.idle(300)
        run.click(SdkRun.FACE_CAMERA, R.id.takePictureButton)
        assertEquals("FACE_LIVENESS_FAILED", run.errorResult().identifier)
        assertTrue(run.session().livenessChecks.isEmpty())
    }

    @Test
    fun requiredLivenessWithoutTheModuleEndsWithNotIntegrated() {
        val run = SdkRun(Partner(zoomLiveliness = true))
        run.toFaceCamera()
        // Turning the liveness flag off in the view model after the partner enabled it makes the
        // capture end with LIVENESS_SDK_NOT_INTEGRATED.
        run.viewModel.setZoomLivelinessEnabled(false)
        run.click(SdkRun.FACE_CAMERA, R.id.takePictureButton)
        assertEquals("LIVENESS_SDK_NOT_INTEGRATED", run.errorResult().identifier)
    }
}
