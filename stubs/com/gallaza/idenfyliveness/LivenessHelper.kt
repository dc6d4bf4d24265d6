// Stand-in for the liveness engine module. The real engine runs its own liveness session; this one
// judges the face photo it is given: a photo whose brightness varies enough (a real scene) passes,
// a flat one (covered lens, blank frame) fails. It makes no licence decision.
package com.gallaza.idenfyliveness

import android.app.Activity
import android.arch.lifecycle.MutableLiveData
import android.graphics.Bitmap
import android.graphics.Color
import android.util.Pair
import java.util.UUID

class LivenessHelper private constructor() {
    val REQUEST_CODE_VERIFICATION = 0x4C56

    /** True when the engine could not run a session. */
    val zoomErrorOccured = MutableLiveData<Boolean>()

    /** The verdict of the last session: (passed, session id). */
    val verificationResult = MutableLiveData<Result<Pair<Boolean, String>>>()

    private var initialized = false
    private val checks = HashMap<String, LivenessCheck>()

    fun init(activity: Activity, backgroundColor: Int, accentColor: Int, iconRes: Int, licenseKey: String, debug: Boolean, loggingTag: String) {
        initialized = true
    }

    /**
     * Runs a session on the face photo and sets its verdict (on the main thread); returns the session id.
     */
    fun startSession(face: Bitmap): String {
        val sessionId = UUID.randomUUID().toString()
        if (!initialized) {
            zoomErrorOccured.value = true
            verificationResult.value = Result.Error(IllegalStateException("liveness engine not initialised"))
            return sessionId
        }
        val score = contrast(face)
        val passed = score >= PASS_SCORE
        checks[sessionId] = LivenessCheck(null, sessionId, passed, score)
        verificationResult.value = Result.Success(Pair(passed, sessionId))
        return sessionId
    }

    fun livenessCheck(sessionId: String?): LivenessCheck? = checks[sessionId]

    /** Standard deviation of the luminance of a 32x32 sample grid, scaled to 0..1. */
    private fun contrast(face: Bitmap): Double {
        val values = ArrayList<Double>()
        for (y in 0 until 32) for (x in 0 until 32) {
            val c = face.getPixel(x * (face.width - 1) / 31, y * (face.height - 1) / 31)
            values.add(0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c))
        }
        val mean = values.average()
        val deviation = Math.sqrt(values.map { (it - mean) * (it - mean) }.average())
        return Math.min(1.0, deviation / 64.0)
    }

    companion object {
        private const val PASS_SCORE = 0.1

        @JvmStatic
        val instance = LivenessHelper()
    }
}
