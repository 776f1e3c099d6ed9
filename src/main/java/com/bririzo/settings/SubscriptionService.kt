package com.bririzo.settings

import com.bririzo.network.ApiSession
import org.jsoup.HttpStatusException
import rx.Observable

// Подписка на рассылку
class SubscriptionService(val session: ApiSession) {

    /**
     * Posts the sign-up form to the "subscribe" API path. Emits true on a 2xx answer; any other
     * status ends with an error carrying the text the server sent back, or its status message
     * when the body is empty.
     */
    fun subscribe(name: String, email: String): Observable<Boolean> {
        val params = mapOf(
            "name" to name,
            "email" to email
        )

        return session.post("subscribe", params)
            .map { response ->
                val body = response.body()?.use { it.string() }
                if (!response.isSuccessful)
                    throw HttpStatusException(if (body.isNullOrBlank()) response.message() else body,
                        response.code(), response.request().url().toString())
                true
            }
    }
}
