/*
 * Tests the document camera flow against the stub backend. It covers the photo result screen with
 * retake and confirm, camera permission refusal and grant, and the fallback from form upload to
 * stream upload. It also covers gallery picking, per-step frame recording and tap to focus. Each
 * test starts an SdkRun, chooses a document by list position and waits for fragments found by tag.
 * Checks go to the screens and to what the backend session stored per step.
 */
package com.gallaza.sdk

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.provider.MediaStore
import android.support.v4.view.ViewPager
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.camera.focus.DocumentCameraSessionFragment
import com.gallaza.gallazaSdk.identificationresults.presentation.state.IdentificationResultsUploadedPhotosState
import com.gallaza.stubs.backend.Partner
import com.gallaza.stubs.backend.Via
import com.gallazaSdk.R
import io.fotoapparat.configuration.UpdateConfiguration
import io.fotoapparat.parameter.FocusMode
import io.fotoapparat.selector.autoFocus
import io.fotoapparat.selector.firstAvailable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayInputStream
import java.io.File
import java.util.zip.ZipInputStream

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowYuvImage::class])
class DocumentCaptureTest {
    /**
     * Waits until the document camera fragment has a view, so callers can look up its children
     * straight away.
     */
    private fun SdkRun.cameraView(): View {
        waitFor("document camera") { fragment(SdkRun.DOCUMENT_CAMERA)?.view != null }
        return fragment(SdkRun.DOCUMENT_CAMERA)!!.view!!
    }

    private fun SdkRun.text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    @Test
    fun documentPhotoIsShownRetakenConfirmedAndUploadedThroughTheForm() {
        val run = SdkRun()
        run.chooseDocument(0)
        val camera = run.cameraView()
        // List position 0 must send the type ID_CARD; the camera can show before that request
        // completes, hence the wait.
        run.waitFor("type sent") { run.session().documentType == "ID_CARD" }
        assertEquals(run.activity.getString(R.string.gallaza_document_and_face_camera_preview_session_information_overlay_title_document_step_default_front),
            run.text(camera, R.id.document_overlay_title))
        assertTrue(run.text(camera, R.id.camera_session_information_text_view_with_instructions).contains("ID card"))

        val pager = camera.findViewById<ViewPager>(R.id.gallaza_view_pager_instructions)
        // The instruction pager is filled later, so its three pages are awaited before the next
        // button moves to index 1.
        run.waitFor("instruction pages") { pager.adapter?.count == 3 }
        camera.findViewById<View>(R.id.gallaza_iv_instructions_next_page_button).performClick()
        assertEquals(1, pager.currentItem)
        assertEquals(run.activity.getString(R.string.gallaza_instruction_document_frame_title), run.text(camera, R.id.gallaza_tv_instructions_current_instruction_title))

        run.click(SdkRun.DOCUMENT_CAMERA, R.id.takePictureButton)
        run.waitFor("photo result") { run.fragment(SdkRun.DOCUMENT_RESULT)?.view != null }
        val result = run.fragment(SdkRun.DOCUMENT_RESULT)!!.view!!
        val image = result.findViewById<ImageView>(R.id.gallaza_iv_document_photo_result)
        // The captured photo reaches the result screen as a 320-pixel-wide bitmap, and the
        // ImageView must have been given a positive layout size.
        assertEquals(320, (image.drawable as BitmapDrawable).bitmap.width)
        assertTrue(image.layoutParams.width > 0 && image.layoutParams.height > 0)
        // A quick next after the retake finds no photo left to confirm.
        result.findViewById<View>(R.id.recreateButton).performClick()
        result.findViewById<View>(R.id.nextButton).performClick()
        assertNull(image.drawable)
        run.waitFor("back to the camera") { run.fragment(SdkRun.DOCUMENT_RESULT) == null }
        assertTrue(run.fragment(SdkRun.DOCUMENT_CAMERA) != null)

        run.captureDocument()
        // The front photo must arrive through the form upload, and the repository's FRONT state
        // must turn to Success; the step is then BACK.
        run.waitFor("front uploaded") { run.session().photos["FRONT"]?.via?.isForm == true }
        run.waitFor("front upload state") { run.viewModel.repository.photosState.photos["FRONT"] is IdentificationResultsUploadedPhotosState.Success }
        assertEquals("BACK", run.viewModel.getCurrentStep())
        // The overlay title follows the step, so BACK shows the default back title.
        assertEquals(run.activity.getString(R.string.gallaza_document_and_face_camera_preview_session_information_overlay_title_document_step_default_back),
            run.text(run.cameraView(), R.id.document_overlay_title))
    }

    @Test
    fun refusedCameraPermissionKeepsTheListUntilItIsGranted() {
        val run = SdkRun()
        val application = shadowOf(RuntimeEnvironment.getApplication())
        // Denying the camera permission in the shadow application first makes choosing a document
        // ask for it instead of opening the camera.
        application.denyPermissions(Manifest.permission.CAMERA)
        run.chooseDocument(1)
        val request = shadowOf(run.activity).lastRequestedPermission
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0])
        run.activity.onRequestPermissionsResult(request.requestCode, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        run.idle(300)
        // After a denial, the camera fragment stays absent.
        assertNull(run.fragment(SdkRun.DOCUMENT_CAMERA))

        application.grantPermissions(Manifest.permission.CAMERA)
        run.activity.onRequestPermissionsResult(request.requestCode, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        // After the grant, the activity is paused and resumed. The camera then opens, and the
        // passport type for list position 1 is sent.
        run.controller.pause().resume().postResume()
        run.cameraView()
        run.waitFor("type sent") { run.session().documentType == "PASSPORT" }
    }

    @Test
    fun failedFormUploadFallsBackToTheStreamUpload() {
        val run = SdkRun()
        // The stub fails the next six form uploads with 503. The front photo must still arrive
        // within the longer wait, and its record must show the stream path.
        SdkRun.backend.failNext("storage/upload", 503, times = 6)
        run.chooseDocument(0)
        run.captureDocument()
        run.waitFor("front uploaded", 40) { run.session().photos["FRONT"] != null }
        assertEquals(Via.STREAM, run.session().photos["FRONT"]!!.via)
    }

    @Test
    fun galleryPhotoGoesToTheResultScreenWhenThePartnerAllowsUploads() {
        val run = SdkRun(Partner(canUpload = true))
        run.chooseDocument(0)
        val upload = run.cameraView().findViewById<View>(R.id.uploadButton)
        // The upload button is visible because this partner has canUpload on.
        assertEquals(View.VISIBLE, upload.visibility)
        upload.performClick()
        // A cancelled pick must leave the camera usable, with the take-picture button enabled.
        val cancelled = shadowOf(run.activity).nextStartedActivityForResult
        shadowOf(run.activity).receiveResult(cancelled.intent, Activity.RESULT_CANCELED, null)
        run.idle()
        assertTrue(run.cameraView().findViewById<View>(R.id.takePictureButton).isEnabled)

        upload.performClick()
        val pick = shadowOf(run.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        // The gallery pick uses ACTION_PICK with request code 101. A PNG of the test scene written
        // to the cache directory is returned as the picked file.
        assertEquals(101, pick.requestCode)
        val file = File(run.activity.cacheDir, "gallery.png")
        file.outputStream().use { SdkRun.scene().compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(run.activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        run.waitFor("photo result") { run.fragment(SdkRun.DOCUMENT_RESULT)?.view != null }
    }

    @Test
    fun recordingKeepsEachStepsFramesAndUploadsTheirZip() {
        val run = SdkRun(Partner(recordIdentification = true))
        run.chooseDocument(0)
        run.cameraView()
        // The main looper runs in short steps with sleeps between them, so recording has frames to
        // keep before the first shot.
        repeat(20) { run.idle(250); Thread.sleep(30) }
        run.click(SdkRun.DOCUMENT_CAMERA, R.id.takePictureButton)
        run.click(SdkRun.DOCUMENT_RESULT, R.id.recreateButton)
        run.waitFor("back to the camera") { run.fragment(SdkRun.DOCUMENT_RESULT) == null }
        repeat(8) { run.idle(250); Thread.sleep(30) }
        run.captureDocument()
        repeat(8) { run.idle(250); Thread.sleep(30) }
        run.captureDocument()
        for (step in listOf("FRONT", "BACK")) {
            run.waitFor("$step recording uploaded") { run.session().recordings[step] != null }
            val entries = ZipInputStream(ByteArrayInputStream(run.session().recordings[step])).let { zip ->
                generateSequence { zip.nextEntry }.count()
            }
            // Each step's zip must hold between 1 and 50 entries, and FRONT.zip must be gone from
            // the cache once uploaded.
            assertTrue(entries in 1..50)
        }
        run.waitFor("zip removed") { !File(run.activity.cacheDir, "FRONT.zip").exists() }
    }

    @Test
    fun focusTapSwitchesToAutoFocusThenBackToContinuous() {
        val run = SdkRun()
        run.chooseDocument(0)
        val camera = run.cameraView()
        val fragment = run.fragment(SdkRun.DOCUMENT_CAMERA) as DocumentCameraSessionFragment
        run.idle(200)
        // Reads the focus mode through the camera's parameters callback, and runs the looper so
        // the callback has set mode before it is returned.
        fun focusMode(): FocusMode? { var mode: FocusMode? = null; fragment.fotoapparat!!.getCurrentParameters().whenAvailable { mode = it!!.focusMode }; run.idle(); return mode }
        camera.findViewById<View>(R.id.gallaza_focus_view_document_camera_session).performClick()
        run.idle(100)
        // Right after a tap, further taps are disabled and focus is Auto. After idling 3100, taps
        // are allowed again and focus is back on continuous picture.
        assertFalse(fragment.focusTapEnabled.get())
        assertEquals(FocusMode.Auto, focusMode())
        run.idle(3100)
        assertTrue(fragment.focusTapEnabled.get())
        assertEquals(FocusMode.ContinuousFocusPicture, focusMode())

        // A tap while the camera is already in auto focus still switches back later.
        fragment.fotoapparat!!.updateConfiguration(UpdateConfiguration.builder().focusMode(firstAvailable(autoFocus())).build())
        camera.findViewById<View>(R.id.gallaza_focus_view_document_camera_session).performClick()
        run.idle(3100)
        assertTrue(fragment.focusTapEnabled.get())
        assertEquals(FocusMode.ContinuousFocusPicture, focusMode())
    }
}
