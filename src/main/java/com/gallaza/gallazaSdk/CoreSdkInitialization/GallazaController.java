package com.gallaza.gallazaSdk.CoreSdkInitialization;

import android.app.Activity;

import com.gallaza.gallazaSdk.SdkResponseModels.AutenticationResult.AuthenticationResultResponse;
import com.gallaza.gallazaSdk.SdkResponseModels.ExitCode;
import com.gallaza.gallazaSdk.SdkResponseModels.GallazaErrorResponse;

import app.camera.launcher.CameraPreviewLauncher;

/**
 * The host's entry to the SDK. The host fills GallazaSettings and starts the identification; the
 * outcome comes back as the activity result (the result codes below, with the extras
 * ON_AUTHENTICATION_RESULT, ON_ERROR or ON_USER_EXIT), or, when the settings choose the static
 * listener, in the static fields below once the SDK's activity has finished.
 */
public class GallazaController {
    /**
     * Result codes handed to the host's onActivityResult, one for each kind of outcome.
     */
    public static final int AUTHENTICATION_RESULT_CODE = 30001;
    public static final int ERROR_CODE = 30002;
    public static final int USER_EXIT_CODE = 30003;

    /**
     * Cleared by every start, so they hold only the latest identification's outcome.
     */
    public static AuthenticationResultResponse authenticationResultResponse;
    public static GallazaErrorResponse gallazaError;
    public static ExitCode exitCode;

    private static GallazaController instance;

    private GallazaSettings settings;

    /**
     * Synchronized so that concurrent first calls create a single instance.
     */
    public static synchronized GallazaController getInstance() {
        if (instance == null) {
            instance = new GallazaController();
        }
        return instance;
    }

    /**
     * Null until setSettings is called or an identification starts.
     */
    public GallazaSettings getSettings() {
        return settings;
    }

    public void setSettings(GallazaSettings settings) {
        this.settings = settings;
    }

    /**
     * Starts the identification; the result comes to the activity's onActivityResult under
     * requestCode.
     */
    public void initializeIdentificationSDKWithCustomSettings(Activity activity, int requestCode, GallazaSettings settings) {
        // Settings are stored and old results cleared before the launch, so the SDK's activity
        // sees only this run's state.
        prepare(settings);
        CameraPreviewLauncher.startCameraPreviewForResult(activity, requestCode);
    }

    private void prepare(GallazaSettings settings) {
        this.settings = settings;
        authenticationResultResponse = null;
        gallazaError = null;
        exitCode = null;
    }
}
