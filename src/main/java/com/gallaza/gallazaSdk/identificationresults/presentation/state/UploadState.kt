package com.gallaza.gallazaSdk.identificationresults.presentation.state

import sdk.core.internal.results.domain.model.ResultData

/**
 * Every state carries the full ResultData, so observers can render from any single state.
 */
sealed class UploadState<T> {
    /**
     * Used while the uploads are ongoing.
     */
    data class InProgress<T>(val data: ResultData) : UploadState<T>()

    /**
     * Used when all the uploads have finished.
     */
    data class UploadsFinished<T>(val data: ResultData) : UploadState<T>()

    /**
     * Signals the data to reset.
     */
    data class Reset<T>(val data: ResultData) : UploadState<T>()
}
