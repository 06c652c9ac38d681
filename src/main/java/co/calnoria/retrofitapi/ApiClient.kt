package co.calnoria.retrofitapi

import android.os.Handler
import android.os.Looper
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds the Retrofit client of the shop server and keeps its ApiInterface.
 * The server's base URL is the setting (system property) "calnoria.api.base_url";
 * callbacks run on the main thread.
 */
object ApiClient {
    private var baseUrl: String? = null
    private var apiInterface: ApiInterface? = null

    fun getApiInterface(): ApiInterface? {
        val url = System.getProperty("calnoria.api.base_url", "http://localhost:8080/")
        if (apiInterface == null || url != baseUrl) {
            baseUrl = url
            apiInterface = Retrofit.Builder()
                .baseUrl(url)
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
                .build()
                .create(ApiInterface::class.java)
        }
        return apiInterface
    }
}
