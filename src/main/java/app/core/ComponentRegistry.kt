package app.core

import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaController

/**
 * Holds the ApiService for the current API address and builds a new one when the address changes.
 */
class ComponentRegistry {
    companion object {
        private var baseUrl: String? = null
        private var service: ApiService? = null

        val apiService: ApiService
            /**
             * Synchronized so that concurrent first calls do not build two services. Comparing the
             * address on each call picks up a changed apiUrl.
             */
            @Synchronized get() {
                val url = GallazaController.getInstance().settings.apiUrl
                if (service == null || url != baseUrl) {
                    service = ApiServiceFactory.create(url)
                    baseUrl = url
                }
                return service!!
            }
    }
}
