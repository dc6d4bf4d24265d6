// Stand-in for the liveness engine module: the outcome of an asynchronous liveness call.
package com.gallaza.idenfyliveness

sealed class Result<out T> {
    class Success<out T>(val data: T) : Result<T>()

    class Error(val exception: Exception) : Result<Nothing>()
}
