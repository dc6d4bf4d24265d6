// Stands in for the verification backend: a small in-process HTTP server on 127.0.0.1 that serves
// every call of app.core.ApiService from the request and the state it keeps per token.
package com.gallaza.stubs.backend

import app.api.model.PreSignedUrlRequest
import com.gallaza.docscanning.networking.models.DocDataKeyResponse
import com.gallaza.gallazaSdk.SdkResponseModels.AutenticationResult.AuthenticationResultResponseInternal
import com.gallaza.gallazaSdk.SdkResponseModels.AutenticationResult.RetakeSteps
import com.gallaza.gallazaSdk.SdkResponseModels.GallazaErrorResponse
import com.gallaza.idenfyliveness.LivenessCheck
import com.gallaza.idenfysdk.core.models.documentTypeData.DocumentType
import com.gallaza.idenfysdk.core.models.documentTypeData.DocumentTypeEnum
import com.gallaza.idenfysdk.core.models.documentTypeData.Step
import com.gallaza.idenfysdk.core.networking.models.requestBodies.AuthTokenRequest
import com.gallaza.idenfysdk.core.networking.models.requestBodies.CountrySetRequest
import com.gallaza.idenfysdk.core.networking.models.requestBodies.DocumentTypeRequest
import com.gallaza.idenfysdk.core.networking.models.requestBodies.PresignedUrlModel
import com.gallaza.idenfysdk.core.networking.models.requestBodies.S3RequestData
import com.gallaza.idenfysdk.core.networking.models.requestBodies.SetDeviceTypeForAPI
import com.gallaza.idenfysdk.core.networking.models.requestBodies.StreamPost
import com.gallaza.idenfysdk.core.networking.models.responseBodies.CountryCode
import com.gallaza.idenfysdk.core.networking.models.responseBodies.PartnerInfo
import com.gallaza.idenfysdk.core.security.VigenereCipher
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Usage: `val backend = VerificationBackend().start(); backend.addToken("t", Partner()); ... backend.stop()`.
 * [baseUrl] is "http://127.0.0.1:<port>/". State is read back with [session].
 */
class VerificationBackend(
    /** Country answered by sdk/country-by-ip. */
    @Volatile var ipCountry: String = "LT",
    /** Shared secret the SDK mixes into the document-scanning key (est + salt + token). */
    @Volatile var docScanningSalt: String = "YOUR_DOC_SCANNING_KEY"
) : Closeable {
    /** A photo counts as blank when its luminance standard deviation is at most this. */
    @Volatile var blankThreshold: Double = 8.0
    /** How long a presigned upload policy stays valid. */
    @Volatile var uploadTtlSeconds: Long = 900

    private class Reply(val status: Int, val body: Any?)
    private class Fail(val status: Int, val identifier: String, message: String) : Exception(message)
    private class Failure(val status: Int, var times: Int, val identifier: String)
    private class UploadTarget(val token: String, val step: String?, val scanRef: String?, val via: Via)

    private val gson = Gson()
    private val lock = Any()
    private val partners = HashMap<String, Partner>()
    private val sessions = HashMap<String, Session>()
    private val failures = HashMap<String, Failure>()
    private val issuedEsts = HashSet<String>()
    private val uploadTargets = HashMap<String, UploadTarget>()
    private val requestLog = ArrayList<String>()
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    private var signer = PolicySigner()

    val port: Int get() = server?.address?.port ?: throw IllegalStateException("backend not started")
    val baseUrl: String get() = "http://127.0.0.1:$port/"

    fun start(): VerificationBackend = synchronized(lock) {
        check(server == null) { "backend already started" }
        signer = PolicySigner()
        val pool = Executors.newFixedThreadPool(4) { r -> Thread(r, "verification-backend").apply { isDaemon = true } }
        server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0).apply {
            createContext("/") { exchange -> handle(exchange) }
            setExecutor(pool)
            start()
        }
        executor = pool
        this
    }

    fun stop() {
        val (s, pool) = synchronized(lock) { (server to executor).also { server = null; executor = null } }
        s?.stop(0)
        pool?.shutdownNow()
    }

    override fun close() = stop()

    /** Registers [token] with its partner settings and a fresh session (replacing any earlier one). */
    fun addToken(token: String, partner: Partner = Partner()) {
        partner.documentTypes.forEach { DocumentTypeEnum.valueOf(it.type) }
        synchronized(lock) {
            partners[token] = partner
            sessions[token] = Session(token, attemptsLeft = partner.attempts)
        }
    }

    /** The next [times] requests to [path] (e.g. "sdk/upload/stream") answer [status] {"identifier": [identifier]}. */
    fun failNext(path: String, status: Int, times: Int = 1, identifier: String = "SERVER_ERROR") =
        synchronized(lock) {
            if (times > 0) failures[path.trim('/')] = Failure(status, times, identifier) else failures.remove(path.trim('/'))
        }

    fun session(token: String): Session? = synchronized(lock) { sessions[token] }

    /** Every request received so far, as "METHOD path". */
    fun requests(): List<String> = synchronized(lock) { requestLog.toList() }

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            val path = exchange.requestURI.path.trim('/')
            val body = exchange.requestBody.readBytes()
            synchronized(lock) {
                requestLog += "${exchange.requestMethod} $path"
                failures[path]?.let { f ->
                    if (--f.times <= 0) failures.remove(path)
                    throw Fail(f.status, f.identifier, "Failure set up by the test")
                }
                route(exchange, path, body)
            }
        } catch (f: Fail) {
            Reply(f.status, GallazaErrorResponse(f.identifier, f.message))
        } catch (e: Exception) {
            Reply(500, GallazaErrorResponse("SERVER_ERROR", e.toString()))
        }
        try {
            if (reply.body == null) {
                exchange.sendResponseHeaders(reply.status, -1)
            } else {
                val bytes = gson.toJson(reply.body).toByteArray(Charsets.UTF_8)
                exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
                exchange.sendResponseHeaders(reply.status, bytes.size.toLong())
                exchange.responseBody.write(bytes)
            }
        } finally {
            exchange.close()
        }
    }

    private fun route(exchange: HttpExchange, path: String, body: ByteArray): Reply =
        when ("${exchange.requestMethod} $path") {
            "POST sdk/partner-info" -> ok(partnerInfo(parse<AuthTokenRequest>(body).authToken))
            "GET sdk/document-types" -> ok(documentTypes(query(exchange)["authToken"]))
            "GET sdk/country-by-ip" -> ok(CountryCode(ipCountry))
            "POST sdk/session/start" -> startSession(parse<AuthTokenRequest>(body).authToken)
            "POST sdk/session/country" -> setCountry(parse(body))
            "POST sdk/session/document-type" -> setDocumentType(parse(body))
            "POST sdk/session/device-type" -> setDeviceType(parse(body))
            "POST sdk/upload/presigned" -> presign(parse(body), Via.FORM_UPLOAD)
            "POST sdk/upload/presigned-stream" -> presign(parse(body), Via.FORM_STREAM)
            "POST sdk/upload/stream" -> streamPhoto(parse(body), Via.STREAM)
            "POST sdk/upload/stream-scanned" -> streamPhoto(parse(body), Via.STREAM_SCANNED)
            "POST sdk/liveness/check" -> livenessCheck(parse(body))
            "POST sdk/processing/start" -> startProcessing(parse<AuthTokenRequest>(body).authToken)
            "POST sdk/processing/result" -> ok(result(parse<AuthTokenRequest>(body).authToken))
            "POST sdk/recording/presigned" -> presignRecording(parse(body))
            "POST storage/upload" -> storageUpload(exchange.requestHeaders.getFirst("Content-Type"), body)
            "GET sdk/doc-scanning/keys" -> ok(DocDataKeyResponse(newId().also { issuedEsts += it }))
            "POST sdk/doc-scanning/data" -> docScanningData(exchange, body)
            else -> throw Fail(404, "NOT_FOUND", "No ${exchange.requestMethod} /$path here")
        }

    // ---- request helpers (called under lock) ----

    private fun ok(body: Any = JsonObject()) = Reply(200, body)
    private fun bad(message: String) = Fail(400, "BAD_REQUEST", message)
    private fun conflict(identifier: String, message: String) = Fail(409, identifier, message)
    private fun newId() = UUID.randomUUID().toString().replace("-", "")

    private inline fun <reified T> parse(body: ByteArray): T = try {
        gson.fromJson(String(body, Charsets.UTF_8), T::class.java)
    } catch (e: RuntimeException) {
        null
    } ?: throw bad("The body is not a ${T::class.simpleName} JSON object")

    private fun query(exchange: HttpExchange): Map<String, String> = try {
        (exchange.requestURI.rawQuery ?: "").split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
    } catch (e: IllegalArgumentException) {
        throw bad("The query is malformed")
    }

    private fun required(value: String?, name: String): String =
        if (value.isNullOrBlank()) throw bad("$name is missing") else value

    private fun sessionOf(token: String?): Session =
        sessions[token ?: ""] ?: throw Fail(401, "AUTH_TOKEN_INVALID", "The auth token is not valid")

    private fun startedSessionOf(token: String?): Session = sessionOf(token).also {
        if (!it.started) throw conflict("SESSION_NOT_STARTED", "The session has not been started")
    }

    private fun partnerOf(session: Session) = partners.getValue(session.token)

    private fun update(session: Session): Reply { sessions[session.token] = session; return ok() }

    private fun step(value: String?): String = required(value, "step").also { step ->
        if (Step.values().none { it.name == step }) throw bad("Unknown step $step")
    }

    // ---- endpoints ----

    private fun partnerInfo(token: String?): PartnerInfo {
        val partner = partnerOf(sessionOf(token))
        return PartnerInfo().apply {
            countriesBlacklist = partner.countriesBlacklist
            country = partner.country
            smartEnginesMobile = partner.smartEnginesMobile
            zoomLiveliness = partner.zoomLiveliness
            recordIdentification = partner.recordIdentification
            canUpload = partner.canUpload
        }
    }

    private fun documentTypes(token: String?): List<DocumentType> =
        partnerOf(sessionOf(token)).documentTypes.map { DocumentType(DocumentTypeEnum.valueOf(it.type), it.steps) }

    private fun startSession(token: String?): Reply {
        val s = sessionOf(token)
        return update(s.copy(started = true, country = s.country ?: partnerOf(s).country?.uppercase()))
    }

    private fun setCountry(request: CountrySetRequest): Reply {
        val s = startedSessionOf(request.authToken)
        val partner = partnerOf(s)
        val country = (request.country as String?)?.trim()?.uppercase() ?: ""
        if (country.length != 2 || !country.all { it in 'A'..'Z' }) {
            throw conflict("COUNTRY_NOT_ALLOWED", "'$country' is not a two-letter country code")
        }
        if (partner.countriesBlacklist.any { it.equals(country, ignoreCase = true) } ||
            (partner.country != null && !partner.country.equals(country, ignoreCase = true))) {
            throw conflict("COUNTRY_NOT_ALLOWED", "Documents issued in $country are not accepted")
        }
        return update(s.copy(country = country))
    }

    private fun setDocumentType(request: DocumentTypeRequest): Reply {
        val s = startedSessionOf(request.authToken)
        val type = required(request.documentType, "documentType")
        if (partnerOf(s).documentTypes.none { it.type == type }) {
            throw conflict("DOCUMENT_TYPE_NOT_ALLOWED", "Document type $type is not offered")
        }
        return update(s.copy(documentType = type))
    }

    private fun setDeviceType(request: SetDeviceTypeForAPI): Reply {
        val s = sessionOf(request.authToken) // not gated on session start: the SDK reports it alongside the start
        update(s.copy(deviceType = required(request.deviceType, "deviceType")))
        return ok(request)
    }

    private fun signedFields(key: String, target: UploadTarget): PresignedUrlModel {
        uploadTargets[key] = target
        val policy = signer.policy(key, Instant.now().plusSeconds(uploadTtlSeconds))
        return PresignedUrlModel("${baseUrl}storage/upload",
            PresignedUrlModel.Fields(key, ACCESS_KEY_ID, policy, signer.sign(policy)))
    }

    private fun presign(request: S3RequestData, via: Via): Reply {
        val s = startedSessionOf(request.authToken)
        val step = step(request.step)
        return ok(signedFields("${s.token}/$step/${newId()}", UploadTarget(s.token, step, null, via)))
    }

    private fun presignRecording(request: PreSignedUrlRequest): Reply {
        val s = startedSessionOf(request.authToken)
        val scanRef = required(request.scanRef, "scanRef")
        if ('/' in scanRef) throw bad("scanRef must not contain '/'")
        return ok(signedFields("${s.token}/recording/$scanRef/${newId()}", UploadTarget(s.token, null, scanRef, Via.FORM_UPLOAD)))
    }

    private fun storePhoto(s: Session, step: String, photo: Photo): Session =
        s.copy(photos = s.photos + (step to photo))

    private fun streamPhoto(request: StreamPost, via: Via): Reply {
        val s = startedSessionOf(request.authToken)
        val step = step(request.step)
        val base64 = required(request.image, "image").let { if ("base64," in it) it.substringAfter("base64,") else it }
        val bytes = try {
            Base64.getDecoder().decode(base64.filterNot { it.isWhitespace() })
        } catch (e: IllegalArgumentException) {
            throw bad("image is not Base64")
        }
        if (bytes.isEmpty()) throw bad("image is empty")
        return update(storePhoto(s, step, Photo(bytes, via)))
    }

    private fun livenessCheck(check: LivenessCheck): Reply {
        val s = startedSessionOf(check.authToken)
        return update(s.copy(livenessChecks = s.livenessChecks + check))
    }

    private fun storageUpload(contentType: String?, body: ByteArray): Reply {
        val parts = parseMultipart(contentType, body) ?: throw bad("The body is not a multipart/form-data form")
        fun field(name: String) = required(parts.lastOrNull { it.name == name }?.text, name)
        val policy = field("policy")
        val key = field("key")
        val accessId = field("AWSAccessKeyId")
        val signature = field("signature")
        // Only the fixed ACCESS_KEY_ID is accepted here. Amazon S3 instead looks the
        // AWSAccessKeyId up among the account's credentials and checks the signature with that
        // account's secret key.
        if (accessId != ACCESS_KEY_ID) throw Fail(403, "UPLOAD_ACCESS_KEY_INVALID", "Unknown AWSAccessKeyId")
        // The signature is checked with HMAC-SHA256 under a random secret that start() makes
        // afresh. Amazon S3's AWSAccessKeyId/signature form fields use HMAC-SHA1 of the Base64
        // policy under the account's secret key, so a signature made the S3 way never matches
        // here, and policies issued before a restart stop matching.
        if (!signer.signatureMatches(policy, signature)) throw Fail(403, "UPLOAD_SIGNATURE_INVALID", "The signature does not match the policy")
        val (policyKey, expires) = signer.read(policy) ?: throw Fail(403, "UPLOAD_POLICY_INVALID", "The policy cannot be read")
        // The policy read here carries only a key and an expiration, and the key must equal the
        // form's key field exactly. An S3 POST policy instead states its rules in a conditions
        // list, such as exact or starts-with matches on key and content-length ranges, and none of
        // those are checked.
        if (policyKey != key) throw Fail(403, "UPLOAD_POLICY_INVALID", "The policy is for another key")
        if (!Instant.now().isBefore(expires)) throw Fail(403, "UPLOAD_POLICY_EXPIRED", "The policy expired at $expires")
        val target = uploadTargets[key] ?: throw Fail(403, "UPLOAD_POLICY_INVALID", "No upload was issued for this key")
        // The last part named "file" is taken wherever it sits in the form. Amazon S3 requires the
        // file to be the last field and ignores any fields after it.
        val file = parts.lastOrNull { it.name == "file" }?.bytes ?: throw bad("file is missing")
        if (file.isEmpty()) throw bad("file is empty")
        val s = sessionOf(target.token)
        sessions[s.token] = if (target.scanRef != null) s.copy(recordings = s.recordings + (target.scanRef to file))
        else storePhoto(s, target.step!!, Photo(file, target.via))
        return Reply(204, null)
    }

    private fun stepsOf(s: Session): List<String> =
        partnerOf(s).documentTypes.firstOrNull { it.type == s.documentType }?.steps ?: emptyList()

    private fun startProcessing(token: String?): Reply {
        val s = startedSessionOf(token)
        if (s.attemptsLeft <= 0) throw conflict("TOO_MANY_REATTEMPTS", "No identification attempts are left")
        if (s.documentType == null) throw conflict("DOCUMENT_TYPE_NOT_SET", "No document type was chosen")
        if (s.country == null) throw conflict("COUNTRY_NOT_SET", "No issuing country was chosen")
        val missing = stepsOf(s).filter { it !in s.photos }
        if (missing.isNotEmpty()) throw conflict("UPLOADS_INCOMPLETE", "Photos missing for: ${missing.joinToString()}")
        return update(s.copy(processingStarted = true, rounds = s.rounds + 1, polls = 0, result = null))
    }

    private fun result(token: String?): AuthenticationResultResponseInternal {
        val s = sessionOf(token)
        if (!s.processingStarted) return status("NOT_STARTED")
        val polled = s.copy(polls = s.polls + 1)
        if (polled.polls == 1) return status("PROCESSING").also { sessions[s.token] = polled }
        val result = polled.result ?: judge(polled)
        val denied = polled.result == null && result.identificationStatus == "DENIED"
        sessions[s.token] = polled.copy(result = result, attemptsLeft = polled.attemptsLeft - if (denied) 1 else 0)
        return result
    }

    private fun status(processingStatus: String) =
        AuthenticationResultResponseInternal().apply { this.processingStatus = processingStatus; retakeSteps = null }

    /** Judges the chosen document's steps from the latest photos (and the liveness check for FACE). */
    private fun judge(s: Session): AuthenticationResultResponseInternal {
        val steps = stepsOf(s)
        val problems = LinkedHashMap<String, Problem>()
        for (step in steps) {
            val problem = judgePhoto(s.photos[step]?.bytes, blankThreshold) ?: if (step == "FACE" &&
                partnerOf(s).zoomLiveliness && !s.livenessPassed) {
                if (s.livenessChecks.isEmpty()) Problem.NO_LIVENESS else Problem.LIVENESS_FAILED
            } else null
            if (problem != null) problems[step] = problem
        }
        fun verdict(step: String): Boolean? = if (step in steps) step !in problems else null
        val attemptsLeft = if (problems.isEmpty()) s.attemptsLeft else s.attemptsLeft - 1
        return AuthenticationResultResponseInternal().apply {
            processingStatus = "FINISHED"
            identificationStatus = if (problems.isEmpty()) "APPROVED" else "DENIED"
            retakeSteps = RetakeSteps().apply { FRONT = verdict("FRONT"); BACK = verdict("BACK"); FACE = verdict("FACE") }
            errorMessage = if (problems.isEmpty()) null else errorMessage(problems)
            this.attemptsLeft = attemptsLeft.toString()
        }
    }

    private fun docScanningData(exchange: HttpExchange, body: ByteArray): Reply {
        val est = required(exchange.requestHeaders.getFirst("X-Key-Est"), "X-Key-Est header")
        val token = required(exchange.requestHeaders.getFirst("X-Auth-Token"), "X-Auth-Token header")
        if (est !in issuedEsts) throw Fail(403, "DOC_SCANNING_KEY_INVALID", "The key was not issued or was used")
        val s = sessionOf(token)
        val text = VigenereCipher.decrypt(String(body, Charsets.UTF_8), est + docScanningSalt + token)
        val json = try { JsonParser.parseString(text) } catch (e: RuntimeException) { null }
        if (json == null || !(json.isJsonObject || json.isJsonArray)) {
            throw Fail(400, "DOC_SCANNING_DATA_INVALID", "The data does not decrypt to JSON")
        }
        issuedEsts -= est
        return update(s.copy(docScanningData = s.docScanningData + text))
    }

    companion object {
        /** The fixed stand-in access id sent as AWSAccessKeyId. */
        const val ACCESS_KEY_ID = "LOCALSTANDINACCESSID"
    }
}
