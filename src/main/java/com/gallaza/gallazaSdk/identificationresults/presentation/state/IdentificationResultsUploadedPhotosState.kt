package com.gallaza.gallazaSdk.identificationresults.presentation.state

/**
 * Wraps image data with a load phase; data may be null in either state.
 */
sealed class IdentificationResultsUploadedPhotosState<T> {
    /**
     * Used when loading new images.
     */
    data class Loading<T>(val data: T?) : IdentificationResultsUploadedPhotosState<T>()

    /**
     * Used when the images have been uploaded.
     */
    data class Success<T>(val data: T?) : IdentificationResultsUploadedPhotosState<T>()

    /**
     * The different types of statuses of the images.
     */
    enum class IdentificationResultsStatus{
        /**
         * Status values are listed separately from the Loading and Success subclasses; there is no
         * matching error subclass.
         */
        LOADING,
        SUCCESS,
        ERROR
    }
}
