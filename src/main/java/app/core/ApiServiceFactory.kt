/*
 * Builds a Retrofit client for ApiService with fixed timeouts, Gson bodies and RxJava 2 results;
 * ComponentRegistry keeps one per API address.
 */
package app.core

import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaController
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/**
 * Builds the ApiService for the API address that the host set in GallazaSettings.
 */
class ApiServiceFactory {
    companion object {
        /**
         * Reads the address at call time, so GallazaController's settings must already be set;
         * otherwise getSettings() is null and this throws.
         */
        fun create(): ApiService = create(GallazaController.getInstance().settings.apiUrl)

        fun create(baseUrl: String): ApiService {
            // Waits up to 30 s to connect and up to 60 s between reads of a response.
            val client = OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build()
            // Retrofit rejects a base address that does not end in a slash, so an apiUrl ending in
            // /api/ works while one ending in /api throws.
            return Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(ApiService::class.java)
        }
    }
}
