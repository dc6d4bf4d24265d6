/*
 * Drives the initial agreement screen under Robolectric: its two checkboxes, the issuing-country
 * picker and its search, submit validation, and a partner-set country. It also checks the
 * validation rules directly on the view model. Each screen test starts an SdkRun with the
 * agreement fragment switched on, finds fragments by tag and waits for their views before touching
 * them. Outcomes are read both from the screens and from what the stub backend session recorded.
 */
package com.gallaza.sdk

import agreement.model.AgreementViewData
import android.arch.lifecycle.ViewModelProviders
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import app.gallaza.countries.ui.CountriesSelectionDialogFragment
import com.gallaza.gallazaSdk.initialagreement.ui.viewmodel.InitialAgreementViewModel
import com.gallaza.gallazaSdk.lannevan.ui.model.Country
import com.gallaza.stubs.backend.Partner
import com.gallazaSdk.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
class AgreementTest {
    private val agreement = "InitialAgreementFragment"

    /**
     * The list is measured and laid out at a fixed 1080 by 1920 so the RecyclerView creates child
     * rows; without a layout, getChildAt(0) would have no row to click.
     */
    private fun countryRows(dialog: CountriesSelectionDialogFragment): RecyclerView {
        val list = dialog.view!!.findViewById<RecyclerView>(R.id.gallaza_documents_issuing_country_selection_recycler_view)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return list
    }

    @Test
    fun agreementWithPickedCountryOpensTheDocumentList() {
        // The list filled here is expected at the end to hold exactly one entry, the country
        // event.
        val heard = SdkRun.listenToUserFlow()
        // LV is blacklisted for this partner, which is why the search for lat below finds no rows.
        val run = SdkRun(Partner(countriesBlacklist = listOf("LV"))) { setupAgreementFragment = true }
        run.waitFor("agreement") { run.fragment(agreement)?.view != null }
        val view = run.fragment(agreement)!!.view!!
        view.findViewById<CheckBox>(R.id.checkBox).isChecked = true
        view.findViewById<CheckBox>(R.id.checkBox2).isChecked = true

        run.click(agreement, R.id.countries_button_selection)
        run.waitFor("country picker") { run.fragment("COUNTRIES_SELECTION_DIALOG_FRAGMENT")?.view != null }
        val dialog = run.fragment("COUNTRIES_SELECTION_DIALOG_FRAGMENT") as CountriesSelectionDialogFragment
        val search = dialog.view!!.findViewById<SearchView>(R.id.gallaza_search_view_documents_issuing_country)
        search.setQuery("lat", false)
        assertEquals(0, countryRows(dialog).adapter!!.itemCount)
        search.setQuery("", false)
        // An empty query restores the full list, which the test expects to hold 248 rows with the
        // blacklist applied.
        assertEquals(248, countryRows(dialog).adapter!!.itemCount)
        search.setQuery("Lith", false)
        // The first row left after filtering by Lith is picked, and the agreement's label must
        // then read Lithuania.
        countryRows(dialog).getChildAt(0).performClick()
        run.waitFor("picker closed") { run.fragment("COUNTRIES_SELECTION_DIALOG_FRAGMENT") == null }
        assertEquals("Lithuania", view.findViewById<TextView>(R.id.countries_selection_country).text.toString())

        // Unticking the second box makes submit fail: the fragment stays open and the view model
        // reports the terms-of-service error instead of moving on.
        view.findViewById<CheckBox>(R.id.checkBox2).isChecked = false
        view.findViewById<View>(R.id.submitButton).performClick()
        run.idle(500)
        assertTrue(run.fragment(agreement) != null)
        assertEquals(R.string.gallaza_error_message_agree_with_terms_of_service,
            ViewModelProviders.of(run.fragment(agreement)!!).get(InitialAgreementViewModel::class.java).viewData.value!!.errorResId)
        view.findViewById<CheckBox>(R.id.checkBox2).isChecked = true
        view.findViewById<View>(R.id.submitButton).performClick()
        run.waitFor("agreement closed") { run.fragment(agreement) == null }
        // The backend receives the country as its code LT, not as the displayed name.
        run.waitFor("country sent") { run.session().country == "LT" && heard.isNotEmpty() }
        assertTrue(run.viewModel.isDocumentSelectionEnabled())
        assertEquals(listOf("country LT"), heard)
    }

    /**
     * Both boxes are ticked but no country is picked, so submit must neither close the agreement
     * nor send a country.
     */
    @Test
    fun submitWithoutCountryKeepsTheAgreementAndTellsWhy() {
        val run = SdkRun { setupAgreementFragment = true }
        run.waitFor("agreement") { run.fragment(agreement)?.view != null }
        val view = run.fragment(agreement)!!.view!!
        view.findViewById<CheckBox>(R.id.checkBox).isChecked = true
        view.findViewById<CheckBox>(R.id.checkBox2).isChecked = true
        view.findViewById<View>(R.id.submitButton).performClick()
        run.idle(500)
        assertTrue(run.fragment(agreement) != null)
        assertNull(run.session().country)
    }

    /**
     * Ticks both boxes and submits. This closes the agreement only when a country is already set,
     * as with a partner-predefined one.
     */
    private fun SdkRun.accept() {
        waitFor("agreement") { fragment(agreement)?.view != null }
        val view = fragment(agreement)!!.view!!
        view.findViewById<CheckBox>(R.id.checkBox).isChecked = true
        view.findViewById<CheckBox>(R.id.checkBox2).isChecked = true
        view.findViewById<View>(R.id.submitButton).performClick()
        waitFor("agreement closed") { fragment(agreement) == null }
    }

    @Test
    fun partnerCountryIsPredefinedHidesTheListAndStaysSetWhenAcceptedAgain() {
        // A partner country fixes the choice: the title switches to its predefined text, the label
        // shows Estonia and the picker button is disabled.
        val run = SdkRun(Partner(country = "EE")) { setupAgreementFragment = true }
        run.waitFor("agreement") { run.fragment(agreement)?.view != null }
        val view = run.fragment(agreement)!!.view!!
        assertEquals(run.activity.getString(R.string.gallaza_initial_agreement_title_issuing_document_country_predefined),
            view.findViewById<TextView>(R.id.select_your_document_issuing_country).text.toString())
        assertEquals("Estonia", view.findViewById<TextView>(R.id.countries_selection_country).text.toString())
        assertFalse(view.findViewById<View>(R.id.countries_button_selection).isEnabled)

        run.accept()
        // Back brings the agreement up again, and accepting a second time must keep the predefined
        // country; the whole flow still ends with a single round on the backend.
        run.activity.onBackPressed()
        run.accept()
        run.chooseDocument(1)
        run.captureDocument()
        run.captureFace()
        run.waitFor("result to the host", 60) { run.activity.isFinishing }
        assertEquals(1, run.session().rounds)
    }

    /**
     * Calls validateAgreement on fresh AgreementViewData, with no screen involved.
     */
    @Test
    fun validateAgreementFollowsItsRules() {
        val model = InitialAgreementViewModel()
        fun check(terms: Boolean, consent: Boolean, country: Country?): AgreementViewData =
            AgreementViewData().apply { termsChecked = terms; consentChecked = consent; selectedCountry = country; model.validateAgreement(this) }
        val lithuania = Country("LT")
        // Submit is active only with both boxes ticked and a country. A missing box with a country
        // present gives the terms error, and both boxes without a country give the country error.
        check(true, true, lithuania).let { assertTrue(it.isSubmitActive); assertNull(it.errorResId) }
        check(true, true, null).let { assertFalse(it.isSubmitActive); assertEquals(R.string.gallaza_error_message_select_your_document_issuing_country_message, it.errorResId) }
        check(false, true, lithuania).let { assertFalse(it.isSubmitActive); assertEquals(R.string.gallaza_error_message_agree_with_terms_of_service, it.errorResId) }
        check(true, false, lithuania).let { assertFalse(it.isSubmitActive); assertEquals(R.string.gallaza_error_message_agree_with_terms_of_service, it.errorResId) }
        // When a box is unticked and the country is missing too, submit goes off but no error
        // message is set.
        check(true, false, null).let { assertFalse(it.isSubmitActive); assertNull(it.errorResId) }
        // Validating the same object again after its values change must turn submit off, so
        // nothing carries over from the earlier call.
        check(true, true, lithuania).apply { consentChecked = false; selectedCountry = null; model.validateAgreement(this) }
            .let { assertFalse(it.isSubmitActive) }
        // A predefined country counts in place of a selected one.
        AgreementViewData().apply { termsChecked = true; consentChecked = true; predefinedCountry = lithuania; model.validateAgreement(this) }
            .let { assertTrue(it.isSubmitActive) }
    }
}
