package sdk.core.internal.results.domain.model

import com.gallaza.gallazaSdk.identificationresults.presentation.state.IdentificationResultsUploadedPhotosState

/**
 * The upload state of each step's photo, in the order the steps were uploaded, and the overall
 * progress in percent.
 */
data class ResultData(
    val photos: LinkedHashMap<String, IdentificationResultsUploadedPhotosState<Int>>,
    val progress: Int = 0
)
