package com.gallaza.idenfysdk.core.domain.networkrepo

import android.content.Context
import com.gallazaSdk.R
import java.util.Locale

/**
 * The error identifiers the SDK raises itself, and the readable message for any identifier: the
 * string "gallaza_error_<identifier in lower case>" when the SDK has one, else a general message.
 */
object ErrorsHelper {
    const val GALLAZA_SERVER_ERROR_IDENTIFIER = "SERVER_ERROR"
    const val MALFORMED_JSON_IDENTIFIER = "MALFORMED_JSON"
    const val FACE_LIVENESS_ERROR_IDENTIFIER = "FACE_LIVENESS_FAILED"
    const val TOO_MANY_REATTEMPTS_IDENTIFIER = "TOO_MANY_REATTEMPTS"
    const val LIVENESS_SDK_NOT_INTEGRATED = "LIVENESS_SDK_NOT_INTEGRATED"

    @JvmStatic
    fun getErrorMessageFromIdentifier(context: Context?, identifier: String?): String {
        // Without a context the raw identifier comes back, or "" for null.
        if (context == null) return identifier ?: ""
        // Example: "TOO_MANY_REATTEMPTS" looks up "gallaza_error_too_many_reattempts". A null
        // identifier looks up "gallaza_error_", and getIdentifier returns 0 when nothing matches,
        // so the general message is used.
        val name = "gallaza_error_" + (identifier ?: "").lowercase(Locale.ROOT)
        val id = context.resources.getIdentifier(name, "string", context.packageName)
        return context.getString(if (id != 0) id else R.string.gallaza_error_general)
    }
}
