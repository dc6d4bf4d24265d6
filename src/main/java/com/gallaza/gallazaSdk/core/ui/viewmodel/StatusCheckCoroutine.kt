package com.gallaza.gallazaSdk.core.ui.viewmodel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

/**
 * Verifies the token off the main thread, then processes the result for the same token.
 */
internal class StatusCheckCoroutine(
        private val model: CameraViewModel,
        private val token: String
) {
    suspend fun run(
            coroutineScope: CoroutineScope
    ) {
        // Awaiting here guarantees startProcessing runs only after updateAuthToken has completed; a
        // failure in updateAuthToken is rethrown and skips startProcessing.
        coroutineScope.async(Dispatchers.IO) {
            model.repository.updateAuthToken(token)
        }.await()
        model.startProcessing()
    }
}
