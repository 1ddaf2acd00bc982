/*
 * Builds one Retrofit service for the API and exposes it as requestService. The base URL comes
 * from a system property when that is set, and otherwise from Animation's fragments joined in
 * hostStart-then-hostEnd order. HOST is declared before requestService because object properties
 * initialize top to bottom and newInstance reads HOST.
 */
package app.jalnetec.tunnellight.server

import app.jalnetec.tunnellight.entity.ServersContainer
import app.jalnetec.tunnellight.log.Animation
import io.reactivex.Single
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET

object Transport {

    /**
     * The base URL is the scheme pieces plus pathPrefix, followed by the host pieces. Reordering
     * the Animation fields changes the final string. The system property API_URL_PROPERTY, when
     * set, points the app at another API server instead.
     */
    const val API_URL_PROPERTY = "tunnellight.api.url"

    private val HOST = System.getProperty(API_URL_PROPERTY) ?: (hostStart() + hostEnd())

    /*Host start*/
    private fun hostStart(): String {
        val animation = Animation()
        return animation.schemeStart + animation.schemeEnd + animation.pathPrefix
    }

    /*Host end*/
    private fun hostEnd(): String {
        val animation = Animation()
        return animation.reversedHostPart + animation.reversedSuffix + animation.hostSuffix
    }

    /**
     * Created once on first access to Transport, and every caller shares this client.
     */
    val requestService: TransportService = newInstance()

    private fun newInstance(): TransportService {

        val httpLoggingInterceptor = HttpLoggingInterceptor()
        // NONE makes the logging interceptor write nothing.
        httpLoggingInterceptor.level = HttpLoggingInterceptor.Level.NONE
        val httpClient = OkHttpClient.Builder()
            .addInterceptor(httpLoggingInterceptor)
            .addInterceptor(HeadersInterceptor())

        // Gson parses JSON into ServersContainer, while getCountry's ResponseBody is returned raw
        // by Retrofit's built-in handling.
        return Retrofit.Builder()
            .client(httpClient.build())
            .baseUrl(HOST)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
            .create(TransportService::class.java)
    }


    private class HeadersInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val request: Request = chain.request().newBuilder()
                .build()
            return chain.proceed(request)
        }
    }

    /**
     * The RxJava2 adapter lets these return Single, which emits one body or an error.
     */
    interface TransportService {

        /**
         * A leading slash makes Retrofit resolve each path against the host root, replacing any
         * path in the base URL.
         */
        @GET("/api/servers?isPremium=1")
        fun getServerPremium(): Single<ServersContainer>

        @GET("/api/servers?isPremium=0")
        fun getServer(): Single<ServersContainer>

        @GET("/api/client_country")
        fun getCountry(): Single<ResponseBody>
    }
}
