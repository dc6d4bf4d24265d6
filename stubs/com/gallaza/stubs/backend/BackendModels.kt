// Stands in for the verification backend: the partner settings, the per-token session state it
// keeps, and how it judges the uploaded photos (image decoding, blankness, liveness).
package com.gallaza.stubs.backend

import com.gallaza.gallazaSdk.SdkResponseModels.AutenticationResult.AuthenticationResultResponseInternal
import com.gallaza.gallazaSdk.SdkResponseModels.AutenticationResult.ErrorMessage
import com.gallaza.idenfyliveness.LivenessCheck
import java.io.ByteArrayInputStream
import javax.imageio.ImageIO
import kotlin.math.max
import kotlin.math.sqrt

/** A document type offered to a token, with the steps to capture for it, e.g. ("PASSPORT", ["FRONT", "FACE"]). */
data class DocType(val type: String, val steps: List<String>)

/** What the partner behind a token has switched on. */
data class Partner(
    val documentTypes: List<DocType> = listOf(
        DocType("ID_CARD", listOf("FRONT", "BACK", "FACE")),
        DocType("PASSPORT", listOf("FRONT", "FACE"))
    ),
    val country: String? = null,
    val countriesBlacklist: List<String> = emptyList(),
    val smartEnginesMobile: Boolean = false,
    val zoomLiveliness: Boolean = false,
    val recordIdentification: Boolean = false,
    val canUpload: Boolean = false,
    val attempts: Int = 3
)

/** How a photo reached the backend: the signed form upload (after sdk/upload/presigned or presigned-stream) or a Base64 stream post. */
enum class Via { FORM_UPLOAD, FORM_STREAM, STREAM, STREAM_SCANNED;
    val isForm: Boolean get() = this == FORM_UPLOAD || this == FORM_STREAM
}

/** A step's photo as stored. */
class Photo(val bytes: ByteArray, val via: Via)

/** One token's session, replaced by an updated copy on every change; session(token) hands it out as is. */
data class Session(
    val token: String,
    val attemptsLeft: Int,
    val started: Boolean = false,
    val country: String? = null,
    val documentType: String? = null,
    val deviceType: String? = null,
    /** Latest photo per step. */
    val photos: Map<String, Photo> = emptyMap(),
    val livenessChecks: List<LivenessCheck> = emptyList(),
    /** Recording zip bytes per scanRef. */
    val recordings: Map<String, ByteArray> = emptyMap(),
    /** Decrypted document-scanning data, oldest first. */
    val docScanningData: List<String> = emptyList(),
    val processingStarted: Boolean = false,
    /** Processing rounds started so far. */
    val rounds: Int = 0,
    /** Result polls in the current round. */
    val polls: Int = 0,
    /** The FINISHED result of the current round, once computed. */
    val result: AuthenticationResultResponseInternal? = null
) {
    val livenessPassed: Boolean get() = livenessChecks.lastOrNull()?.passed == true
}

/** What is wrong with a step, in the four languages of ErrorMessage (en, lt, ru, pl). */
internal enum class Problem(vararg val words: String) {
    MISSING("no photo was received", "nuotrauka negauta", "фото не получено", "nie otrzymano zdjęcia"),
    UNREADABLE("the file is not a readable image", "failas nėra nuskaitomas vaizdas",
        "файл не является читаемым изображением", "plik nie jest czytelnym obrazem"),
    BLANK("the image is blank", "vaizdas tuščias", "изображение пустое", "obraz jest pusty"),
    NO_LIVENESS("no liveness check was done", "gyvumo patikra neatlikta", "проверка живости не выполнена",
        "nie wykonano weryfikacji żywotności"),
    LIVENESS_FAILED("the liveness check did not pass", "gyvumo patikra nepavyko", "проверка живости не пройдена",
        "weryfikacja żywotności nie powiodła się")
}

private val STEP_NAMES = mapOf(
    "FRONT" to listOf("Front side photo", "Dokumento priekinės pusės nuotrauka", "Фото лицевой стороны документа", "Zdjęcie przedniej strony dokumentu"),
    "BACK" to listOf("Back side photo", "Dokumento galinės pusės nuotrauka", "Фото обратной стороны документа", "Zdjęcie tylnej strony dokumentu"),
    "FACE" to listOf("Face photo", "Veido nuotrauka", "Фото лица", "Zdjęcie twarzy"),
    "PASSPORT_COVER" to listOf("Passport cover photo", "Paso viršelio nuotrauka", "Фото обложки паспорта", "Zdjęcie okładki paszportu"),
    "UTILITY_BILL" to listOf("Utility bill photo", "Komunalinių paslaugų sąskaitos nuotrauka", "Фото счёта за коммунальные услуги", "Zdjęcie rachunku za media")
)

/** "Front side photo: the image is blank. Face photo: ..." in each language. */
internal fun errorMessage(problems: Map<String, Problem>): ErrorMessage {
    val texts = (0..3).map { lang ->
        problems.entries.joinToString(" ") { (step, problem) ->
            "${STEP_NAMES[step]?.get(lang) ?: step}: ${problem.words[lang]}."
        }
    }
    return ErrorMessage(texts[0], texts[1], texts[2], texts[3])
}

/** Null when the photo decodes (PNG, JPEG, ...) and its luminance varies by more than [threshold] (standard deviation). */
internal fun judgePhoto(bytes: ByteArray?, threshold: Double): Problem? {
    if (bytes == null) return Problem.MISSING
    val image = try {
        ImageIO.setUseCache(false)
        ImageIO.read(ByteArrayInputStream(bytes))
    } catch (e: Exception) {
        null
    } ?: return Problem.UNREADABLE
    if (image.width <= 0 || image.height <= 0) return Problem.UNREADABLE
    val stride = max(1, sqrt(image.width.toDouble() * image.height / 250_000.0).toInt())
    var n = 0
    var sum = 0.0
    var squares = 0.0
    for (y in 0 until image.height step stride) for (x in 0 until image.width step stride) {
        val p = image.getRGB(x, y)
        val l = 0.299 * (p shr 16 and 255) + 0.587 * (p shr 8 and 255) + 0.114 * (p and 255)
        n++; sum += l; squares += l * l
    }
    val mean = sum / n
    return if (sqrt(max(0.0, squares / n - mean * mean)) > threshold) null else Problem.BLANK
}
