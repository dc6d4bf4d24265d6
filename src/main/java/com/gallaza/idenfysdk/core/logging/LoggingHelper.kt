/*
 * Writes info-level lines under one tag, prefixing each with a label from the caller; every helper
 * here funnels into logInfo.
 */
package com.gallaza.idenfysdk.core.logging

import android.util.Log
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaController
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaSDKLoggingSettings

/**
 * The SDK's log lines; they are written only when the host set full logging.
 */
object LoggingHelper {
    private const val TAG = "GallazaSDK"

    /**
     * Read on every call, so a settings change takes effect at once; null settings count as
     * disabled.
     */
    private val enabled: Boolean
        get() = GallazaController.getInstance().settings?.sdkLogging == GallazaSDKLoggingSettings.GallazaSDKLoggingEnum.FULL

    @JvmStatic
    fun logInfo(tag: String, message: String) {
        // For example, onStart("Camera") logs "onStart: Camera" under GallazaSDK.
        if (enabled) Log.i(TAG, "$tag: $message")
    }

    @JvmStatic
    fun LogLifecycleInfo(message: String) = logInfo("lifecycle", message)

    @JvmStatic
    fun onStart(screen: String) = logInfo("onStart", screen)

    @JvmStatic
    fun onStop(screen: String) = logInfo("onStop", screen)

    @JvmStatic
    fun onDestroyView(screen: String) = logInfo("onDestroyView", screen)

    @JvmStatic
    fun logDocScanning(tag: String, message: String) = logInfo(tag, message)
}
