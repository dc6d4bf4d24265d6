package agreement.model;

import com.gallaza.gallazaSdk.lannevan.ui.model.Country;

/**
 * The agreement screen's state: the two check boxes (terms, then consent), the issuing country
 * chosen from the list or predefined by the host or partner, whether the list can be used, and
 * the outcome of the last validation.
 */
public class AgreementViewData {
    public boolean termsChecked;
    public boolean consentChecked;
    public Country selectedCountry;
    public Country predefinedCountry;
    /**
     * The list can be used by default.
     */
    public boolean countryListVisible = true;
    public boolean initialViewClosed;
    /**
     * Null until setErrorMessage is called.
     */
    public Integer errorResId;
    private boolean correctlyAgreed;

    public boolean isTermsAccepted() {
        return termsChecked;
    }

    public boolean isConsentAccepted() {
        return consentChecked;
    }

    /**
     * The country the document was issued in: the predefined one, else the one picked from the list.
     */
    public Country getIssuingCountry() {
        // A predefined country wins even when the user has also picked one from the list.
        return predefinedCountry != null ? predefinedCountry : selectedCountry;
    }

    public Country getSelectedCountry() {
        return selectedCountry;
    }

    public void setCountry(Country country) {
        selectedCountry = country;
    }

    public void setErrorMessage(int errorResId) {
        this.errorResId = errorResId;
    }

    public void setCorrectlyAgreed(boolean correctlyAgreed) {
        this.correctlyAgreed = correctlyAgreed;
    }

    /**
     * False until setCorrectlyAgreed(true) is called, so a fresh state never shows an active
     * submit.
     */
    public boolean isSubmitActive() {
        return correctlyAgreed;
    }

    /**
     * The button stays tappable so that an incomplete agreement can tell what is missing.
     */
    public boolean isSubmitEnabled() {
        return true;
    }

    public boolean isCountrySelectionEnabled() {
        return countryListVisible;
    }
}
