/*
 * Immutable bundle of what initial loading gathers: selectable document types, partner info, the
 * IP-derived country code and the country list. It is passed around as one value with data-class
 * equality.
 */
package app.initialloading.model

import com.gallaza.gallazaSdk.lannevan.ui.model.Country
import com.gallaza.idenfysdk.core.models.documentTypeData.DocumentTypeClass
import com.gallaza.idenfysdk.core.networking.models.responseBodies.CountryCode
import com.gallaza.idenfysdk.core.networking.models.responseBodies.PartnerInfo

data class InitialLoadingData(
        val documentTypes: List<DocumentTypeClass>,
        val partnerInfo: PartnerInfo,
        val countryCodeFromIP: CountryCode,
        val countriesList: List<Country>
)
