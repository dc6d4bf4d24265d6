package com.gallaza.idenfysdk.core.networking

/**
 * A value with the state of the request that produces it.
 */
class Resource<T>(val status: Status, val data: T?, val message: String?) {
    companion object {
        @JvmStatic
        fun <T> success(data: T?): Resource<T> = Resource(Status.SUCCESS, data, null)

        @JvmStatic
        fun <T> error(message: String?, data: T?): Resource<T> = Resource(Status.ERROR, data, message)

        @JvmStatic
        fun <T> loading(data: T?): Resource<T> = Resource(Status.LOADING, data, null)

        @JvmStatic
        fun <T> idle(data: T?): Resource<T> = Resource(Status.IDLE, data, null)
    }
}
