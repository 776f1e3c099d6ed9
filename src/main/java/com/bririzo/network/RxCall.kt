package com.bririzo.network

import android.util.JsonReader
import com.bririzo.app.MainApplication
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import rx.Observable
import rx.schedulers.Schedulers
import java.io.IOException
import java.io.InputStreamReader

/**
 * Runs the request off the main thread and emits its Response, whatever its status; I/O errors
 * pass on unchanged. A 401 to a request that carries a token tells AuthService the token is invalid.
 */
fun OkHttpClient.rxCall(request: Request, app: MainApplication?): Observable<Response> =
        Observable.fromCallable { newCall(request).execute() }
                .doOnNext {
                    if (it.code() == 401 && request.header("Authorization") != null) {
                        app?.auth?.notifyAuthTokenInvalid()
                    }
                }
                .subscribeOn(Schedulers.io())

/**
 * Emits what the parser reads from the body, parsed on the same background thread. A non-2xx
 * answer is an IOException with the status code and message.
 */
fun <T> OkHttpClient.rxCall(request: Request, parser: JsonParser<out T>, app: MainApplication?): Observable<T> =
        rxCall(request, app).map { response ->
            response.use {
                if (!it.isSuccessful) {
                    throw IOException("HTTP ${it.code()} ${it.message()}")
                }
                parser.parse(JsonReader(InputStreamReader(it.body()!!.byteStream(), Charsets.UTF_8)))
            }
        }
