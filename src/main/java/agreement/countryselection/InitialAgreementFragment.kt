/*
 * Shows the screen where the user ticks a terms box and a consent box and picks the country that
 * issued their document before going on. Views are looked up in onViewCreated, then
 * onActivityCreated applies fonts, builds the coloured terms text, attaches listeners and starts
 * observing two LiveData sources: the fragment-scoped agreement view model and the activity-scoped
 * camera view model. Checkbox changes are written into the agreement view data and pushed back
 * through updateViewData, and the observer then redraws the checkboxes, enabled states, button
 * colour and country. Submit either hands the agreement and country to the camera view model or
 * shows the view data's error in a snackbar. The countries dialog is opened under a fixed tag and
 * closed when the camera view model's countrySelectedLiveData emits true.
 */
package agreement.countryselection

import android.annotation.SuppressLint
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.design.widget.Snackbar
import android.support.v4.content.ContextCompat
import android.support.v7.widget.AppCompatButton
import android.support.v7.widget.AppCompatImageView
import android.text.Html
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.TextView

import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaController
import com.gallaza.gallazaSdk.core.ui.view.CameraPreviewActivity
import com.gallaza.gallazaSdk.core.ui.viewmodel.CameraViewModel
import com.gallaza.gallazaSdk.lannevan.ui.model.Country
import com.gallaza.gallazaSdk.helpers.enums.FontEnum
import com.gallaza.gallazaSdk.initialagreement.ui.viewmodel.InitialAgreementViewModel
import com.gallaza.idenfysdk.core.extensions.livedataextensions.ViewLifecycleFragment
import com.gallazaSdk.R

import app.gallaza.countries.ui.CountriesSelectionDialogFragment
import agreement.model.AgreementViewData
import agreement.data.AgreementDataHolder

/**
 * Registered as the target fragment of the countries dialog so the dialog can reach it through
 * CountrySelectionListener.
 */
class InitialAgreementFragment : ViewLifecycleFragment(), CountriesSelectionDialogFragment.CountrySelectionListener {

    /**
     * Marker interface with no members; onAttach rejects any host context that does not implement
     * it.
     */
    interface OnDocumentScanningFeatureListener

    /**
     * The same tag blocks a second copy of the dialog from opening and lets dismissObserver find
     * the copy that is showing.
     */
    private val countriesDialogTag: String = "COUNTRIES_SELECTION_DIALOG_FRAGMENT"

    /**
     * Holds the dialog last created or last found by tag, so it may be null or point to a dialog
     * that is already gone.
     */
    private var countrySelectionDialog: CountriesSelectionDialogFragment? = null

    /**
     * These lateinit views are assigned in onViewCreated, and reading one before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var consentCheckBox: CheckBox
    lateinit var termsCheckBox: CheckBox
    lateinit var termsAndConditions: TextView
    lateinit var issuingCountry: TextView
    lateinit var submitOkButton: AppCompatButton
    lateinit var countrySelectionButton: ConstraintLayout
    lateinit var bottomCountriesArrow: AppCompatImageView
    lateinit var countrySelectionText: TextView
    lateinit var countryIconDrawable: AppCompatImageView
    lateinit var initialAgreementViewModel: InitialAgreementViewModel
    lateinit var cameraViewModel: CameraViewModel
    /**
     * Kept as the snackbar anchor; the submit handler dereferences it with !!.
     */
    private var rootView: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to the activity, so this instance is shared with everything else in that
        // activity; activity!! is safe here only because onCreate runs after onAttach.
        cameraViewModel = ViewModelProviders.of(activity!!)[CameraViewModel::class.java]
        initialAgreementViewModel = ViewModelProviders.of(this)[InitialAgreementViewModel::class.java]
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.gallaza_initial_agreement_fragment_layout, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // In the layout, checkBox is the terms box and checkBox2 is the consent box.
        termsCheckBox = view.findViewById(R.id.checkBox)
        termsAndConditions = view.findViewById(R.id.terms_and_conditions)
        issuingCountry = view.findViewById(R.id.select_your_document_issuing_country)
        consentCheckBox = view.findViewById(R.id.checkBox2)
        // Html.fromHtml turns the markup in the string resource into styled text.
        consentCheckBox.text = Html.fromHtml(getString(R.string.gallaza_initial_agreement_terms_and_conditions_checkbox_1_message))

        submitOkButton = view.findViewById(R.id.submitButton)

        countrySelectionButton = view.findViewById(R.id.countries_button_selection)
        bottomCountriesArrow = view.findViewById(R.id.countries_selection_arrow)
        countrySelectionText = view.findViewById(R.id.countries_selection_country)
        countryIconDrawable = view.findViewById(R.id.country_icon_drawable)
    }

    @SuppressLint("RestrictedApi")
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // Runs after onViewCreated, so every lateinit view used below has been assigned.
        super.onActivityCreated(savedInstanceState)

        /*
          making imageView for country icon not visible by default
         */
        countryIconDrawable.visibility = View.GONE

        /*
          changing activity title
         */
        val toolbarTitle = (activity as CameraPreviewActivity).toolbarTitle
        // The cast throws ClassCastException unless the host is CameraPreviewActivity;
        // toolbarTitle itself may be null.
        toolbarTitle?.text = resources.getString(R.string.gallaza_initial_agreement_toolbar_title)

        // Changes the current object in place and then sets the same reference again, so observers
        // get a change notification; setting a field alone does not notify LiveData observers.
        AgreementDataHolder.instance.viewData().value?.initialViewClosed = true
        AgreementDataHolder.instance.viewData().value = AgreementDataHolder.instance.viewData().value

        val gallazaController = GallazaController.getInstance()

        // applying settings for the fonts
        if (gallazaController.settings != null) {
            // The same singleton as gallazaController, read again.
            val settings = GallazaController.getInstance().settings
            // Bold for the button, headings and country name; the default font for the two
            // checkbox labels.
            submitOkButton.typeface = settings.getGallazaFont(FontEnum.DEFAULT_BOLD)
            termsCheckBox.typeface = settings.getGallazaFont(FontEnum.DEFAULT)
            consentCheckBox.typeface = settings.getGallazaFont(FontEnum.DEFAULT)
            countrySelectionText.typeface = settings.getGallazaFont(FontEnum.DEFAULT_BOLD)
            issuingCountry.typeface = settings.getGallazaFont(FontEnum.DEFAULT_BOLD)
            termsAndConditions.typeface = settings.getGallazaFont(FontEnum.DEFAULT_BOLD)
        }

        countrySelectionButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val fragmentManager = activity?.supportFragmentManager

                // The tag check stops repeated taps from stacking several dialogs.
                if (fragmentManager?.findFragmentByTag(countriesDialogTag) == null) {
                    val transaction = fragmentManager?.beginTransaction()

                    countrySelectionDialog = CountriesSelectionDialogFragment.newInstance()
                    // Setting the target fragment lets the dialog report the chosen country back
                    // through CountrySelectionListener.
                    countrySelectionDialog!!.setTargetFragment(this@InitialAgreementFragment, 5)
                    countrySelectionDialog!!.show(transaction, countriesDialogTag)
                }
            }
        })

        if (activity != null) {
            // Joins five resource parts, each followed by a space, alternating text colour and
            // button colour; parts 2 and 4 take the button colour.
            val spannableMessage = SpannableStringBuilder()

            spannableMessage.append(makeColoredText(
                ForegroundColorSpan(ContextCompat.getColor(activity!!, R.color.gallazaInitialAgreementTextColor)),
                resources.getString(R.string.gallaza_initial_agreement_terms_and_conditions_checkbox_2_message_part_1) + " "))
            spannableMessage.append(makeColoredText(
                ForegroundColorSpan(ContextCompat.getColor(activity!!, R.color.gallazaInitialAgreementButtonColor)),
                resources.getString(R.string.gallaza_initial_agreement_terms_and_conditions_checkbox_2_message_part_2) + " "))
            spannableMessage.append(makeColoredText(
                ForegroundColorSpan(ContextCompat.getColor(activity!!, R.color.gallazaInitialAgreementTextColor)),
                resources.getString(R.string.gallaza_initial_agreement_terms_and_conditions_checkbox_2_message_part_3) + " "))
            spannableMessage.append(makeColoredText(
                ForegroundColorSpan(ContextCompat.getColor(activity!!, R.color.gallazaInitialAgreementButtonColor)),
                resources.getString(R.string.gallaza_initial_agreement_terms_and_conditions_checkbox_2_message_part_4) + " "))
            spannableMessage.append(makeColoredText(
                ForegroundColorSpan(ContextCompat.getColor(activity!!, R.color.gallazaInitialAgreementTextColor)),
                resources.getString(R.string.gallaza_initial_agreement_terms_and_conditions_checkbox_2_message_part_5) + " "))
            termsCheckBox.text = spannableMessage
        }

        // LiveData delivers the current value once the view lifecycle reaches STARTED, so the
        // first redraw comes after this method returns.
        observeInitialAgreement()
        observeCameraState()

        consentCheckBox.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                // Writes into the current value in place before passing it on; if the value is
                // null, nothing is set and null is passed.
                initialAgreementViewModel.viewData.value?.consentChecked = isChecked
                initialAgreementViewModel.updateViewData(initialAgreementViewModel.viewData.value)
            }
        })

        // The observer sets isChecked back on these boxes, but CompoundButton calls this listener
        // only when the state actually changes, so a redraw with the same value does not loop.
        termsCheckBox.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                initialAgreementViewModel.viewData.value?.termsChecked = isChecked
                initialAgreementViewModel.updateViewData(initialAgreementViewModel.viewData.value)
            }
        })

        submitOkButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Both !! uses throw if the view model has not yet produced view data.
                if (initialAgreementViewModel.viewData.value!!.isSubmitActive()) {
                    // First acceptance, then the country is routed, and only then is the initial
                    // view marked closed and the agreement hidden.
                    cameraViewModel.acceptAgreement()

                    applyAgreement(initialAgreementViewModel.viewData.value!!)

                    cameraViewModel.router.getInitialView().initialViewClosed = true
                    cameraViewModel.setShowAgreement(false)
                } else {
                    // agreement not active

                    var snackbarMsg: Snackbar? = null

                    // A snackbar appears only when errorResId is set; otherwise a tap on an
                    // inactive button does nothing visible.
                    val errorResId = initialAgreementViewModel.viewData.value!!.errorResId
                    if (null != errorResId) {
                        val text = resources.getText(errorResId)

                        if (text != null) {
                            snackbarMsg = Snackbar.make(rootView!!, text, Snackbar.LENGTH_SHORT)
                        }
                    }

                    snackbarMsg?.show()
                }
            }
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Reported each time the view is torn down, including on configuration change or when the
        // fragment goes onto the back stack.
        cameraViewModel.setAgreementDismissed(true)
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // The empty branch accepts the host, and context!! throws NullPointerException when
        // context is null.
        if (context is OnDocumentScanningFeatureListener) {
        } else {
            throw RuntimeException(context!!.toString() + " must implement OnDocumentScanningFeatureListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
    }

    /**
     * Empty hook that the observer calls with non-null data before it redraws.
     */
    fun onAgreementChanged(agreementViewData: AgreementViewData?){}

    /**
     * supportBackgroundTintList is restricted library API, hence the SuppressLint, and it is set
     * together with the background colour.
     */
    @SuppressLint("RestrictedApi")
    fun updateSubmitButtonColor(isActive: Boolean){
        if (isActive) {
            // agreement active
            submitOkButton.setBackgroundColor(resources.getColor(R.color.gallazaInitialAgreementButtonColor))

            submitOkButton.supportBackgroundTintList =
                ContextCompat.getColorStateList(context!!, R.color.gallazaInitialAgreementButtonColor)
        } else {
            // agreement not active
            submitOkButton.setBackgroundColor(resources.getColor(R.color.gallazaInitialAgreementButtonColorUnFocused))

            submitOkButton.supportBackgroundTintList =
                ContextCompat.getColorStateList(context!!, R.color.gallazaInitialAgreementButtonColorUnFocused)
        }
    }

    /**
     * Redraws every bound view from one AgreementViewData snapshot and ignores null emissions.
     */
    private val initialAgreementObserver: Observer<AgreementViewData> = object : Observer<AgreementViewData> {
        override fun onChanged(agreementViewData: AgreementViewData?) {
            if (agreementViewData == null) {
                return
            }

            onAgreementChanged(agreementViewData)

            // setting agreement view data
            countrySelectionButton.isEnabled = agreementViewData.isCountrySelectionEnabled()
            submitOkButton.isEnabled = agreementViewData.isSubmitEnabled()
            termsCheckBox.isChecked = agreementViewData.termsChecked
            consentCheckBox.isChecked = agreementViewData.consentChecked

            updateSubmitButtonColor(agreementViewData.isSubmitActive())

            // Only hides the arrow; nothing in this observer makes it visible again.
            if (!agreementViewData.isCountrySelectionEnabled()) {
                bottomCountriesArrow.visibility = View.GONE
            }

            // When both countries are set, the predefined one is drawn second and so stays on
            // screen.
            if (null != agreementViewData.selectedCountry) {
                showCountry(agreementViewData.selectedCountry!!)
            }

            if (null != agreementViewData.predefinedCountry) {
                issuingCountry.text = resources.getText(R.string.gallaza_initial_agreement_title_issuing_document_country_predefined)
                showCountry(agreementViewData.predefinedCountry!!)
            }
        }
    }

    /**
     * Shows the icon view only once a country is known, since onActivityCreated starts it hidden.
     */
    private fun showCountry(country: Country) {
        countrySelectionText.text = country.name

        countryIconDrawable.visibility = View.VISIBLE
        countryIconDrawable.setImageDrawable(resources.getDrawable(country.flagResId))
    }

    private fun observeInitialAgreement() {
        // Bound to the view lifecycle, so observation stops at onDestroyView and never touches
        // views that are gone.
        initialAgreementViewModel.viewData.observe(viewLifecycleOwner!!, initialAgreementObserver)
    }

    private var dismissObserver: Observer<Boolean> = object : Observer<Boolean> {
        override fun onChanged(dismissRequest: Boolean?) {
            if (dismissRequest == null) {
                return
            }

            // The dialog is looked up by tag rather than taken from the field, because the field
            // can be stale after recreation.
            if (dismissRequest) {
                val hostActivity = activity
                val fragmentManager = hostActivity?.supportFragmentManager

                countrySelectionDialog =
                    (if ((hostActivity != null) and (fragmentManager != null)) {
                        fragmentManager!!.findFragmentByTag(countriesDialogTag)
                    } else {
                        null
                    }) as? CountriesSelectionDialogFragment

                countrySelectionDialog?.dismiss()
            }
        }
    }

    private fun observeCameraState() {
        // A true value here is the signal to close the countries dialog.
        cameraViewModel.countrySelectedLiveData.observe(viewLifecycleOwner!!, dismissObserver)
    }

    /**
     * With a predefined country the router marks it as chosen. Otherwise a selected
     * country must exist, or the !! throws.
     */
    private fun applyAgreement(agreementViewData: AgreementViewData) {
        if (null != agreementViewData.predefinedCountry) {
            cameraViewModel.router.selectPredefinedCountry()
        } else {
            cameraViewModel.onCountrySelected(agreementViewData.selectedCountry!!)
        }
    }

    /**
     * The span covers the whole string, and EXCLUSIVE_EXCLUSIVE keeps text appended at either edge
     * from taking the colour; for "terms " the span is 0 to 6.
     */
    private fun makeColoredText(span: ForegroundColorSpan, text: String): SpannableString {
        var coloredText = SpannableString(text)

        coloredText.setSpan(span, 0, coloredText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        return coloredText
    }
}
