// Stand-in for the document scanning module: one repository per process.
package com.gallaza.docscanning.docScanningRepo

import android.content.Context

object DocScanningRepositoryProvider {
    private var instance: DocScanningRepository? = null

    @JvmStatic
    fun getInstance(context: Context): DocScanningRepository {
        return instance ?: DocScanningRepository().also { instance = it }
    }
}
