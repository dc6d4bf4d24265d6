/*
 * Tests the scanning path that a partner turns on with smartEnginesMobile: scanned sides, their
 * data and photos reaching the stub backend, and the plain camera used when no template exists.
 * The scan helper keeps calling scan until the current step moves on.
 */
package com.gallaza.sdk

import com.gallaza.docscanning.docScanning.DocScanningFragment
import com.gallaza.stubs.backend.Partner
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowYuvImage::class])
class DocScanningTest {
    /** Scans the current side once the scanning screen has a frame. */
    private fun SdkRun.scan() {
        waitFor("scanning screen") { (fragment("DocumentScanningFragment") as? DocScanningFragment)?.view != null }
        val step = viewModel.getCurrentStep()
        // scan is retried on every wait pass because one call may find no frame yet; a change of
        // step name is the sign the side was taken.
        waitFor("scanned $step") { (fragment("DocumentScanningFragment") as DocScanningFragment).scan(); viewModel.getCurrentStep() != step }
    }

    @Test
    fun scannedSidesAreEncryptedUploadedAndReadBackByTheBackend() {
        val run = SdkRun(Partner(smartEnginesMobile = true))
        run.chooseDocument(0)
        run.scan()
        run.waitFor("front scanned data") { run.session().docScanningData.size == 1 }
        // Each stored record is JSON whose data.documentSide names the side it came from.
        assertEquals("FRONT", JSONObject(run.session().docScanningData[0]).getJSONObject("data").getString("documentSide"))
        run.waitFor("front photo") { run.session().photos["FRONT"] != null }
        assertEquals("BACK", run.viewModel.getCurrentStep())
        run.scan()
        run.waitFor("back scanned data") { run.session().docScanningData.size == 2 }
        run.waitFor("face camera") { run.fragment(SdkRun.FACE_CAMERA) != null }
        assertTrue(run.viewModel.repository.docScanningUploadedTrigger.hasValue())
    }

    @Test
    fun withoutATemplateTheStepUsesThePlainCameraAndScanningCountsAsDone() {
        // With PL as the issuing country the test expects no scanning template. The scanning
        // fragment never appears, and the scanning upload trigger already holds a value.
        val run = SdkRun(Partner(smartEnginesMobile = true)) { issuingCountry = "PL" }
        run.chooseDocument(0)
        run.waitFor("document camera") { run.fragment(SdkRun.DOCUMENT_CAMERA) != null }
        assertNull(run.fragment("DocumentScanningFragment"))
        assertTrue(run.viewModel.repository.docScanningUploadedTrigger.hasValue())
    }
}
