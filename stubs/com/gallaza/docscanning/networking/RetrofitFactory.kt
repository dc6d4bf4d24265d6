// Stand-in for the document scanning module's networking: it talks to the same backend address as
// the SDK, through the SDK's ApiService.
package com.gallaza.docscanning.networking

import app.core.ApiService
import app.core.ApiServiceFactory

object RetrofitFactory {
    @JvmStatic
    fun makeRetrofitService(): ApiService = ApiServiceFactory.create()
}
