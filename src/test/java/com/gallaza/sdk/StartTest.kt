/*
 * Checks how an SDK run starts and restarts. It covers the document list and backend session after
 * loading, the error result for an unknown token, a custom locale and font, state restored when
 * the activity is recreated, and how CountriesFormatter orders and filters countries. Each
 * activity test builds an SdkRun and waits on its looper and clock. The formatter test uses the
 * AgreementDataHolder singleton directly and clears it before and after.
 */
package com.gallaza.sdk

import agreement.data.AgreementDataHolder
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import app.countries.viewmodel.CountriesFormatter
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaController
import com.gallaza.gallazaSdk.SdkResponseModels.GallazaErrorResponse
import com.gallaza.gallazaSdk.core.ui.view.CameraPreviewActivity
import com.gallaza.gallazaSdk.lannevan.ui.model.Country
import com.gallaza.idenfysdk.core.networking.Resource
import com.gallazaSdk.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun loadingShowsTheOfferedDocumentTypesAndStartsTheSession() {
        val run = SdkRun()
        val list = run.activity.findViewById<RecyclerView>(R.id.documentsRecyclerView)
        // The backend offers two document types, shown in this order.
        run.waitFor("document rows") { list.childCount == 2 }
        assertEquals("ID card", list.getChildAt(0).findViewById<TextView>(R.id.gallaza_document_text_view).text.toString())
        assertEquals("Passport", list.getChildAt(1).findViewById<TextView>(R.id.gallaza_document_text_view).text.toString())
        // The backend must record the session as started from the mobile SDK for the configured
        // country.
        run.waitFor("session") { run.session().let { it.started && it.deviceType == "MOBILE_SDK" && it.country == "LT" } }
        // A loading value on the verification result must not count as an initial loading error.
        run.viewModel.repository.verificationResult.value = Resource.loading(null)
        assertFalse(run.viewModel.initialLoadingError.value!!)
    }

    @Test
    fun unknownTokenEndsWithTheBackendsErrorForTheHost() {
        // Replaces SdkRun's issued token, so the backend rejects the run.
        val run = SdkRun { token = "not-issued" }
        run.waitFor("error result", 10) { run.activity.isFinishing }
        assertTrue(run.viewModel.initialLoadingError.value!!)
        assertEquals(GallazaController.ERROR_CODE, shadowOf(run.activity).resultCode)
        val error = shadowOf(run.activity).resultIntent.getParcelableExtra<GallazaErrorResponse>("ON_ERROR")!!
        assertEquals("AUTH_TOKEN_INVALID", error.identifier)
        // The message is the SDK's own string resource for that identifier.
        assertEquals(run.activity.getString(R.string.gallaza_error_auth_token_invalid), error.message)
    }

    @Test
    fun customLocaleAndFontApply() {
        val run = SdkRun { customLocale = "lt"; customFontPath = "fonts/host_font.ttf" }
        // The locale is applied JVM-wide as well as to the activity, so it is set back to English
        // at the end to keep it from leaking into later tests.
        assertEquals("lt", Locale.getDefault().language)
        assertEquals("lt", run.activity.resources.configuration.locale.language)
        assertNotNull(run.settings.customRegularFont)
        // The bold typeface loaded from the font path is the one set on the title view.
        assertSame(run.settings.customBoldTypeFace, run.activity.findViewById<TextView>(R.id.select_document_type).typeface)
        Locale.setDefault(Locale.ENGLISH)
    }

    @Test
    fun recreationRestoresSettingsAndASavedError() {
        val run = SdkRun()
        run.waitFor("session") { run.session().started }
        val saved = Bundle()
        run.controller.saveInstanceState(saved)
        // With the controller's settings cleared, the recreated activity can only get its token
        // back from the saved state.
        GallazaController.getInstance().settings = null
        // Counted before recreation, so the check below shows the restored activity starts no
        // second session.
        val starts = SdkRun.backend.requests().count { it == "POST sdk/session/start" }
        val restored = Robolectric.buildActivity(CameraPreviewActivity::class.java, run.activity.intent).setup(saved)
        assertEquals(run.token, GallazaController.getInstance().settings.token)
        run.idle(500)
        assertEquals(starts, SdkRun.backend.requests().count { it == "POST sdk/session/start" })
        assertFalse(restored.get().isFinishing)

        // A saved GallazaError under this key makes the recreated activity end at once, with that
        // error as its ON_ERROR result.
        saved.putParcelable("gallazaErrorResponse", com.gallaza.gallazaSdk.SdkResponseModels.GallazaError(GallazaErrorResponse("SERVER_ERROR", "down"), true))
        val ended = Robolectric.buildActivity(CameraPreviewActivity::class.java, run.activity.intent).setup(saved).get()
        assertTrue(ended.isFinishing)
        assertEquals("SERVER_ERROR", shadowOf(ended).resultIntent.getParcelableExtra<GallazaErrorResponse>("ON_ERROR")!!.identifier)
    }

    @Test
    fun countriesFormatterPutsTheIpCountryFirstHidesTheListForAPredefinedOneAndDropsDeniedOnes() {
        val holder = AgreementDataHolder.instance
        holder.clear()
        val formatter = CountriesFormatter(holder)
        val countries = mutableListOf(Country("EE"), Country("LV"), Country("LT"), Country("PL"))
        // LV is dropped. LT, given in lower case, is matched and moved to the front while the rest
        // keep their order, and the country list stays visible.
        val free = formatter.formatCountries(listOf("LV"), countries.toMutableList(), "lt", null)
        assertEquals(listOf("LT", "EE", "PL"), free.countriesList.map { it.countryCode })
        assertEquals("LT", free.countryFromApi!!.countryCode)
        assertTrue(holder.viewData().value!!.countryListVisible)

        // With pl preset, PL becomes both the selected and the predefined country, and the list is
        // hidden.
        val predefined = formatter.formatCountries(null, countries.toMutableList(), "LT", "pl")
        assertEquals("PL", predefined.selectedCountry!!.countryCode)
        assertFalse(holder.viewData().value!!.countryListVisible)
        assertEquals("PL", holder.viewData().value!!.predefinedCountry.countryCode)
        // Cleared again because the holder is a singleton shared across tests.
        holder.clear()
    }
}
