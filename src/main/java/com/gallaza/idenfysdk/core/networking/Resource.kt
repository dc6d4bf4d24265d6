package com.gallaza.idenfysdk.core.networking

/**
 * A value with the state of the request that produces it.
 */
class Resource<T>(val status: Status, val data: T?) {
    companion object {
        /**
         * data may be null in every state, so readers check it even on SUCCESS.
         */
        @JvmStatic
        fun <T> success(data: T?): Resource<T> = Resource(Status.SUCCESS, data)

        @JvmStatic
        fun <T> loading(data: T?): Resource<T> = Resource(Status.LOADING, data)

        @JvmStatic
        fun <T> idle(data: T?): Resource<T> = Resource(Status.IDLE, data)
    }
}
