package com.gallaza.idenfysdk.core.networking.models.requestBodies

import okhttp3.MediaType
import okhttp3.RequestBody

/**
 * Where a file goes and the signed form fields that must go with it.
 */
class PresignedUrlModel(val url: String, val fields: Fields) {

    /**
     * Gson maps the JSON key "AWSAccessKeyId" onto awsAccessKeyId; the other keys match the
     * property names.
     */
    class Fields(
        val key: String,
        @com.google.gson.annotations.SerializedName("AWSAccessKeyId") val awsAccessKeyId: String,
        val policy: String,
        val signature: String
    ) {
        /**
         * The signed fields as multipart form parts, in the order the upload sends them.
         */
        fun build(): LinkedHashMap<String, RequestBody> {
            val text = MediaType.parse("text/plain")
            // Form part names are the backend's exact keys, and a linked map keeps them in this
            // order when they are sent.
            return linkedMapOf(
                "key" to RequestBody.create(text, key),
                "AWSAccessKeyId" to RequestBody.create(text, awsAccessKeyId),
                "policy" to RequestBody.create(text, policy),
                "signature" to RequestBody.create(text, signature)
            )
        }
    }
}
