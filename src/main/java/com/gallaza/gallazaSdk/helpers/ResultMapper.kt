package com.gallaza.gallazaSdk.helpers

import com.gallaza.gallazaSdk.SdkResponseModels.AutenticationResult.AuthenticationResultResponse
import com.gallaza.gallazaSdk.SdkResponseModels.AutenticationResult.AuthenticationResultResponseInternal

/**
 * Maps the backend's result to what the host receives.
 */
class ResultMapper {
    /**
     * processingStatus and retakeSteps are dropped. errorMessage is the same instance, not a copy,
     * so a change to it shows in both.
     */
    fun map(result: AuthenticationResultResponseInternal) =
        AuthenticationResultResponse(result.identificationStatus, result.attemptsLeft, result.errorMessage)
}
