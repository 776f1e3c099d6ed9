/*
 * Builds HTTP requests for several backend hosts and runs them through one OkHttpClient, returning
 * Observables. buildUrl maps a path to a host: search, alt and map paths go to their own bases,
 * listed paths go to altBaseUrl2, and anything else goes to baseUrl with a .json suffix. get sends
 * params as the query string and post sends them as a form body. Both add a bearer Authorization
 * header when a token is given.
 */
package com.bririzo.network

import android.net.Uri
import com.bririzo.app.MainApplication
import com.bririzo.auth.model.Token
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import rx.Observable

class ApiSession(val searchUrl: String,
                 val baseUrl: String,
                 val altBaseUrl: String,
                 val altBaseUrl2: String,
                 val mapBaseUrl: String,
                 val app: MainApplication) {
    /**
     * These are exact paths, not prefixes, that go to altBaseUrl2 instead of baseUrl, and they
     * still get .json appended.
     */
    val altBaseUrl2Paths = setOf(
            "placeslastupdate", "places", "placetypes", "bookslastupdate", "books",
            "booktypes")
    val httpClient = OkHttpClient.Builder().build()

    private fun buildUrl(path: String): HttpUrl {
        // The exact matches are tested before the prefix checks, and else applies only when none
        // fits. For example, "books" becomes altBaseUrl2 + "books.json" and "news" becomes baseUrl
        // + "news.json". HttpUrl.parse returns null for an invalid URL, which the trailing !!
        // turns into an exception.
        return when {
            path == "articles/search" -> HttpUrl.parse(searchUrl + "search")
            path == "alt" -> HttpUrl.parse(altBaseUrl)
            path == "api/place/add/" -> HttpUrl.parse(altBaseUrl2 + path)
            path.startsWith("api/info") || path.startsWith("api/places/favorites") ->
                HttpUrl.parse(mapBaseUrl + path)
            else -> {
                HttpUrl.parse((if (altBaseUrl2Paths.contains(path)) altBaseUrl2
                else baseUrl) + path + ".json")
            }
        }!!
    }

    fun <T> get(path: String, params: Map<String, Any>?, parser: JsonParser<out T>,
                token: Token? = null): Observable<T> {
        var url = buildUrl(path)
        if (params != null) {
            val urlBuilder = url.newBuilder()
            for ((key, value) in params) {
                // Each value is sent as its toString text.
                urlBuilder.addQueryParameter(key, value.toString())
            }
            url = urlBuilder.build()
        }
        val requestBuilder = Request.Builder().get().url(url)
        if (token != null) {
            requestBuilder.addHeader("Authorization", "Bearer ${token.token}")
        }
        val request = requestBuilder.build()
        return httpClient.rxCall(request, parser, app)
    }

    fun post(url: String, params: Map<String, Any>,
             token: Token? = null): Observable<Response> {
        var uri = Uri.parse(url)
        // A url without a host is treated as a path and resolved through buildUrl. A full url is
        // used as it is.
        if (uri.host == null) {
            uri = Uri.parse(buildUrl(url).toString())
        }
        val formBuilder = FormBody.Builder()
        for ((key, value) in params) {
            formBuilder.add(key, value.toString())
        }
        val requestBuilder = Request.Builder()
                .post(formBuilder.build())
                .url(uri.toString())
        if (token != null) {
            requestBuilder.addHeader("Authorization", "Bearer ${token.token}")
        }
        val request = requestBuilder.build()
        return httpClient.rxCall(request, app)
    }

    /**
     * Works like the overload above, but parses the response with parser instead of returning the
     * raw Response.
     */
    fun <T> post(url: String, params: Map<String, Any>, parser: JsonParser<out T>,
                 token: Token? = null): Observable<T> {
        var uri = Uri.parse(url)
        if (uri.host == null) {
            uri = Uri.parse(buildUrl(url).toString())
        }
        val formBuilder = FormBody.Builder()
        for ((key, value) in params) {
            formBuilder.add(key, value.toString())
        }
        val requestBuilder = Request.Builder().post(formBuilder.build()).url(uri.toString())
        if (token != null) {
            requestBuilder.addHeader("Authorization", "Bearer ${token.token}")
        }
        val request = requestBuilder.build()
        return httpClient.rxCall(request, parser, app)
    }
}
