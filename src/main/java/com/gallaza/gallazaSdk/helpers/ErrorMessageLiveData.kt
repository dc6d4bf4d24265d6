package com.gallaza.gallazaSdk.helpers

import android.arch.lifecycle.MutableLiveData

/**
 * The error identifiers a repository reports; a null value means no error.
 */
class ErrorMessageLiveData<T> : MutableLiveData<T>()
