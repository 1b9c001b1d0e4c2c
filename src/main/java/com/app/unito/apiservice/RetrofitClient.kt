package com.app.unito.apiservice

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Holds a single Retrofit instance that is shared across all callers until resetRetrofit() is
 * called or another timeout is asked for.
 */
object RetrofitClient {

    private var retrofit: Retrofit? = null
    private var timeOutSeconds = 0L

    @JvmStatic
    fun resetRetrofit() {
        retrofit = null
    }

    @JvmStatic
    fun getClient(
        baseUrl: String,
        TIME_OUT_SECONDS: Long,
    ): Retrofit {
        val interceptor = HttpLoggingInterceptor()
        // The same timeout applies to the read, connect, write and whole-call limits.
        val client = OkHttpClient.Builder()
            .addInterceptor(interceptor)
            .readTimeout(TIME_OUT_SECONDS, TimeUnit.SECONDS)
            .connectTimeout(TIME_OUT_SECONDS, TimeUnit.SECONDS)
            .writeTimeout(TIME_OUT_SECONDS, TimeUnit.SECONDS)
            .callTimeout(TIME_OUT_SECONDS, TimeUnit.SECONDS)

        // Only the first call's baseUrl takes effect. Later calls return the cached instance while
        // the timeout stays the same, so changing the baseUrl needs resetRetrofit() first.
        if (retrofit == null || timeOutSeconds != TIME_OUT_SECONDS) {
            timeOutSeconds = TIME_OUT_SECONDS
            retrofit = Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(client.build())
                .build()
        }
        return retrofit!!


    }


}
