package app.api.model

/**
 * Asks for a presigned address to upload the recording of one step.
 */
class PreSignedUrlRequest(val authToken: String, val scanRef: String)
