/*
 * Stores the signed-in user's token in an encrypted file and publishes it through a
 * BehaviorSubject. Construction loads the file into that subject. logIn, refreshUserInfo and
 * logOut each write or delete the file first, then push the new token or null, which keeps the
 * file and the subject in step. The file can only be read back if generateKey returns the same
 * bytes on every run.
 */
package com.bririzo.auth

import android.os.Bundle
import android.util.Base64
import android.util.Log

import com.bririzo.app.MainApplication
import com.bririzo.auth.model.Token
import com.bririzo.network.MapParser
import com.my.tracker.MyTracker

import java.io.File
import java.security.SecureRandom

import kotlin.experimental.xor

import rx.Observable
import rx.subjects.BehaviorSubject

class AuthService(val app: MainApplication) {
    /**
     * File where user token info is stored
     */
    val tokenFile = File(app.filesDir, "userdata.bin")

    var authError: Throwable? = null

    /**
     * Contains user's credentials if auth was successful
     */
    val token: BehaviorSubject<Token?>

    var testMode = false

    val authorized: Boolean
        get() = token.value != null

    /**
     * The random part of the key is created once and stored in settings, and later calls reuse it.
     * The result is that stored text plus a fixed suffix, XOR-ed with a fixed mask.
     */
    private fun generateKey(): ByteArray {
        var userTokenKey = app.settings.userTokenKey

        if (userTokenKey == null) {
            try {
                val bytes = ByteArray(32)
                SecureRandom().nextBytes(bytes)
                userTokenKey = Base64.encodeToString(bytes, 0)
            } catch (e: Exception) {
                userTokenKey = "EMjn9EbKdajd" // backup
            }

            app.settings.userTokenKey = userTokenKey
        }

        return encryptDecrypt((userTokenKey + "KxzGbcTPP84k").toByteArray(), "h8BCMXzMFCTZ".toByteArray())
    }

    fun loadToken(): Token? {
        if (!tokenFile.exists())
            return null

        val bytes = tokenFile.readBytes()
        // XOR with the same key is its own inverse, so encryptDecrypt both encrypts and decrypts.
        val decrypted = encryptDecrypt(bytes, generateKey())
        return Token.fromJson(String(decrypted))
    }

    private fun saveToken(token: Token) {
        val json = token.toJson().toString()
        val bytes = json.toByteArray()
        val encrypted = encryptDecrypt(bytes, generateKey())
        tokenFile.writeBytes(encrypted)
    }

    fun logIn(token: Token) {
        authError = null

        saveToken(token)
        this.token.onNext(token)

        // custom user identifier for MyTracker
        MyTracker.getTrackerParams().setCustomUserId(token.userId)

        // log the login event with the user identifier
        val analytics = app.analytics
        val bundle = Bundle()
        bundle.putString("user_id", token.userId)
        analytics.logEvent("user_login", bundle)
    }

    fun notifyAuthTokenInvalid() {
        logOut()
    }

    fun logOut() {
        // In test mode only the subject is cleared; the file and favorites are left alone.
        if (testMode)
            token.onNext(null)
        else if (!tokenFile.exists() || tokenFile.delete()) {
            app.places.clearFavorites() // clear favorites
            token.onNext(null)
        }

        MyTracker.getTrackerParams().setCustomUserId(null)
    }

    /**
     * Attempts to read user info from API and returns the success result
     */
    fun refreshUserInfo(): Observable<Token> =
            app.session
                    .get("api/info", null, MapParser(), token.value)
                    .map {
                        // Throwing here surfaces as an error to the subscriber, for example when
                        // no username came back or the user logged out during the request.
                        val name = it["username"] as? String
                        val token = token.value
                        if (name == null || token == null) throw IllegalStateException("name = $name, token = $token")

                        // just save new name
                        val newToken = token.copy(userName = name)
                        saveToken(newToken)
                        this.token.onNext(newToken)
                        newToken
                    }

    fun buildLoginUrl(service: String): String =
            app.session.mapBaseUrl + "api/auth/${service}/login/"

    companion object {
        const val SERVICE_VKONTAKTE = "vk"
        const val SERVICE_FACEBOOK = "facebook"
        const val SERVICE_GOOGLE = "google"

        /**
         * The key repeats over the input: with a 3-byte key, input byte 5 is combined with key[2].
         */
        internal fun encryptDecrypt(input: ByteArray, key: ByteArray) =
                ByteArray(input.size, { i -> (input[i] xor key[i % key.size]).toByte() })
    }

    init {
        var token: Token? = null

        try {
            token = loadToken()
        } catch (e: Exception) {
            Log.e(javaClass.simpleName, "Failed to load token", e)
        }

        // A subject created without a value holds null, so authorized stays false until logIn
        // emits.
        this.token = if (token != null)
            BehaviorSubject.create(token)
        else
            BehaviorSubject.create()
    }
}
