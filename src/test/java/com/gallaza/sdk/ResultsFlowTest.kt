package com.gallaza.sdk

import android.app.Activity
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaController
import com.gallaza.gallazaSdk.SdkResponseModels.AutenticationResult.AuthenticationResultResponse
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowYuvImage::class])
class ResultsFlowTest {
    @Test
    fun identificationIsApprovedEndToEnd() {
        val run = SdkRun()
        run.chooseDocument(0)
        run.captureDocument()
        run.captureDocument()
        run.captureFace()
        run.waitFor("result to the host", 60) { run.activity.isFinishing }
        assertEquals(GallazaController.AUTHENTICATION_RESULT_CODE, shadowOf(run.activity).resultCode)
        val result = shadowOf(run.activity).resultIntent.getParcelableExtra<AuthenticationResultResponse>("ON_AUTHENTICATION_RESULT")
        assertEquals("APPROVED", result!!.identificationStatus)
        assertEquals(setOf("FRONT", "BACK", "FACE"), run.session().photos.keys)
    }
}
