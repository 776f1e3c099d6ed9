/*
 * Holds an auth token with its user id and name, and converts it to and from a JSONObject under
 * the same three keys, so toJson output reads back through fromJson.
 */
package com.bririzo.auth.model

import org.json.JSONException
import org.json.JSONObject

data class Token(
    val token: String,
    val userId: String,
    val userName: String
) {
    /**
     * True only when a name is present and differs from the id; e.g. userName "u1" with userId
     * "u1" gives false.
     */
    val hasUserName get() = userName.isNotBlank() && userName != userId

    fun toJson(): JSONObject {
        val o = JSONObject()
        o.put("token", token)
        o.put("userId", userId)
        o.put("userName", userName)
        return o
    }

    companion object {
        /**
         * getString throws JSONException when any of the three keys is missing, so partial JSON
         * fails rather than yielding defaults.
         */
        @Throws(JSONException::class)
        fun fromJson(json: JSONObject): Token {
            val token = json.getString("token")
            val userId = json.getString("userId")
            val userName = json.getString("userName")
            return Token(token, userId, userName)
        }

        fun fromJson(json: String): Token {
            return fromJson(JSONObject(json))
        }
    }
}
