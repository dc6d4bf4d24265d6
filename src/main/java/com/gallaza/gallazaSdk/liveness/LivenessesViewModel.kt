package com.gallaza.gallazaSdk.liveness

import android.app.Activity
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel
import android.content.Intent
import android.util.Pair
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaLivenessUISettings
import com.gallaza.gallazaSdk.liveness.model.LivenessResult
import com.gallaza.gallazaSdk.liveness.model.LivenessResults
import com.gallaza.gallazaSdk.liveness.state.LivenessFailedState
import com.gallaza.gallazaSdk.liveness.state.LivenessFinishedState
import com.gallaza.gallazaSdk.liveness.state.LivenessStatus
import com.gallaza.gallazaSdk.liveness.state.LivenessUIState
import com.gallaza.idenfyliveness.LivenessHelper
import com.gallaza.idenfyliveness.Result
import java.lang.ref.WeakReference

/**
 * Drives the liveness engine module when the app has it: starts it, turns its verdict into the
 * checks to upload and the face screen's state, and tells the activity when the step is done.
 */
class LivenessesViewModel : ViewModel() {
    /**
     * Null whenever the module is absent. Every use goes through a null-safe call with an empty
     * LiveData as the fallback.
     */
    val livenessHelper: LivenessHelper? = loadLivenessHelper()
    val livenessResult = MutableLiveData<LivenessResult>()
    val livenessSuccess = MutableLiveData<Boolean>()
    val livenessUIState = MutableLiveData<LivenessUIState>()
    private val livenessStatus = MutableLiveData<LivenessStatus>()
    private var activity: WeakReference<Activity>? = null

    /**
     * Without the module, each read returns a new empty LiveData that never emits.
     */
    val zoomError: LiveData<Boolean>
        get() = livenessHelper?.zoomErrorOccured ?: MutableLiveData()

    // The liveness engine module is optional and may be missing from the app
    private fun loadLivenessHelper(): LivenessHelper? = try {
        // Probing by name turns a missing module into a ClassNotFoundException, which is caught
        // here. Touching LivenessHelper directly would instead fail with NoClassDefFoundError,
        // which is not caught.
        Class.forName("com.gallaza.idenfyliveness.LivenessHelper")
        LivenessHelper.instance
    } catch (e: ClassNotFoundException) {
        null
    }

    fun attachActivity(activity: Activity) {
        this.activity = WeakReference(activity)
    }

    fun initLiveness(activity: Activity, backgroundColor: Int, accentColor: Int, iconRes: Int, licenseKey: String,
                     uiSettings: GallazaLivenessUISettings, isDebug: Boolean, loggingTag: String) {
        livenessHelper?.init(activity, backgroundColor, accentColor, iconRes, licenseKey, isDebug, loggingTag)
    }

    fun getAntiFraudResult(): LiveData<Result<Pair<Boolean, String>>> =
        livenessHelper?.verificationResult ?: MutableLiveData()

    fun getLivenessStatus(): MutableLiveData<LivenessStatus> = livenessStatus

    /**
     * Takes the verdict of the last session: a pass becomes the check to upload for the token and
     * the finished state, a fail the failed state.
     */
    fun handleVerificationResult(token: String, data: Intent?) {
        // Returns without any state change when there is no helper, no result yet, or a result
        // that is not Success.
        val verdict = (livenessHelper?.verificationResult?.value as? Result.Success)?.data ?: return
        // The return above rules out a null helper here.
        val check = livenessHelper.livenessCheck(verdict.second)
        // A pass needs both a positive verdict and a check for the session id. Missing either one
        // fails the step.
        if (verdict.first && check != null) {
            check.authToken = token
            livenessStatus.value = LivenessStatus(true, verdict.second, false)
            // The list always holds exactly one check.
            livenessResult.value = LivenessResults(listOf(check))
            livenessUIState.value = LivenessFinishedState
        } else {
            livenessStatus.value = LivenessStatus(false, verdict.second, true)
            livenessUIState.value = LivenessFailedState
        }
    }

    /**
     * Tells the activity that the liveness step is done, so it saves the face photo and moves on.
     */
    fun openNextStep(activity: Activity?, passed: Boolean) {
        // With a null activity nothing is published, so no observer learns that the step ended.
        if (activity != null) livenessSuccess.value = passed
    }
}
