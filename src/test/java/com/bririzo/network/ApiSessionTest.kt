/*
 * Checks how ApiSession routes each path to one of its base URLs, and how its calls and
 * OkHttpClient.rxCall turn HTTP answers into values or errors. Session tests run against the stub
 * server. rxCall is driven by an interceptor that stands in for the network. A last check covers
 * how the article parser reads a final page's pagination.
 */
package com.bririzo.network

import com.bririzo.StubServer
import com.bririzo.app.MainApplication
import com.bririzo.article.ArticleQueryResultParser
import com.bririzo.auth.model.Token
import com.bririzo.parse
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import rx.Observable
import java.io.IOException
import java.net.UnknownHostException

@RunWith(RobolectricTestRunner::class)
class ApiSessionTest {

    private val app = RuntimeEnvironment.getApplication() as MainApplication

    /**
     * materialize turns the stream's error into an item, so the blocking call returns the
     * throwable instead of throwing it.
     */
    private fun <T> Observable<T>.error(): Throwable = materialize().toBlocking().first().throwable

    @Test
    fun pathsGoToTheirServers() {
        StubServer.start()
        val base = "http://localhost:8765/"
        // The five base URLs are passed in constructor order. The assertions below show which
        // paths each one takes.
        val session = ApiSession(base + "search/", base + "api/", base + "alt/", base + "alt2/", base + "map/", app)
        // use closes each response once its request URL has been read.
        fun url(path: String) = session.post(path, emptyMap()).toBlocking().single().use { it.request().url().toString() }
        // The articles/ prefix is dropped and the rest goes to the first base.
        assertEquals(base + "search/search", url("articles/search"))
        assertEquals(base + "alt/", url("alt"))
        assertEquals(base + "alt2/api/place/add/", url("api/place/add/"))
        assertEquals(base + "map/api/info", url("api/info"))
        assertEquals(base + "map/api/places/favorites/add/", url("api/places/favorites/add/"))
        // A bare name with no slash gets .json added, as places/1 and the topics path do on the
        // api base.
        assertEquals(base + "alt2/bookslastupdate.json", url("bookslastupdate"))
        assertEquals(base + "api/places/1.json", url("places/1"))
        assertEquals(base + "api/topics/5/ru/articles.json", url("topics/5/ru/articles"))
        // A full URL passes through unchanged.
        assertEquals(base + "elsewhere", url(base + "elsewhere"))
    }

    @Test
    fun answersAndFailuresOfCalls() {
        StubServer.start()
        val session = app.session
        // 200: the parsed body
        assertTrue(session.get("placeslastupdate", null, MapParser()).toBlocking().single().containsKey("unixtimestamp"))

        // 401 to a call without a token leaves the user signed in; with the token, signs out
        app.auth.logIn(Token("stale", "501", "Давид"))
        // A 401 on a call made without a token fails the call but leaves the user signed in.
        assertTrue(session.get("api/info", null, MapParser()).error().message!!.startsWith("HTTP 401"))
        assertTrue(app.auth.authorized)
        // The same 401 on a call that carries the token fails with an IOException and signs the
        // user out.
        assertTrue(session.get("api/info", null, MapParser(), app.auth.token.value).error() is IOException)
        assertFalse(app.auth.authorized)

        // 500 is an error of the parsed form and an answer of the raw form; an I/O error passes
        // on as it is
        val failure = UnknownHostException("no network")
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            if (chain.request().url().encodedPath() == "/offline") throw failure
            Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(500).message("Server Error")
                .body(ResponseBody.create(null, "")).build()
        }.build()
        val broken = Request.Builder().url("http://localhost:8765/broken").build()
        assertEquals("HTTP 500 Server Error", client.rxCall(broken, MapParser(), app).error().message)
        // The raw form hands back the 500 response itself instead of an error.
        assertEquals(500, client.rxCall(broken, app).toBlocking().single().code())
        // The I/O error arrives as the very same object that was thrown, not wrapped.
        assertSame(failure, client.rxCall(Request.Builder().url("http://localhost:8765/offline").build(), MapParser(), app).error())
    }

    @Test
    fun theLastPageOfAListHasNoNextPage() {
        val last = """{"items": [], "pagination": {"currentPage": 3, "itemsPerPage": 20, "itemsCount": 40, "nextPageLink": null}}"""
        // A null nextPageLink gives a Page with no next link.
        assertEquals(Page(3, 20, 40, null), ArticleQueryResultParser(true, "h", app.articles).parse(last).page)
    }
}
