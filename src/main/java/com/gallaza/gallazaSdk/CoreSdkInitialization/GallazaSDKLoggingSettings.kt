package com.gallaza.gallazaSdk.CoreSdkInitialization

/**
 * All the values that enable/disable logging for specified logging directory
 * Enum values:
 * GallazaSDKLoggingEnum.FULL - logging all the logs in the SDK
 * GallazaSDKLoggingEnum.NONE - logging no logs in the SDK
 */
class GallazaSDKLoggingSettings {

    /**
     * Feature logging directory values.
     */
    object GallazaSDKLoggingConstants {
        /**
         * gallaza Liveness logging directory. Default value - "gallazaSDKLiveness".
         */
        var gallazaLivenessFeatureLogging = "gallazaSDKLiveness"
    }

    /**
     * FULL enables all SDK logs and NONE disables them, per the class description.
     */
    enum class GallazaSDKLoggingEnum {
        FULL, NONE
    }
}
