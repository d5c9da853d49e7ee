/*
 * Turns a JSON command into an OkHttp request on one shared client and runs it asynchronously; the
 * callback is invoked on an OkHttp thread, not the caller's.
 */
package com.taltero.utils

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

private val client = OkHttpClient()

/** Sends the page's `{url, method?, body?}` to the dongle; calls back `{status, body}`, or null on no answer. */
fun handleFetchDongleMessage(cmd: String, callback: (Any?) -> Unit) {
    val message = JSONObject(cmd)
    val body = if (message.has("body")) RequestBody.create(null, message.getString("body")) else null
    // OkHttp throws here for a method that needs a body, such as POST, when body is absent.
    val request = Request.Builder().url(message.getString("url")).method(message.optString("method", "GET"), body).build()

    client.newCall(request).enqueue(object : Callback {
        override fun onFailure(call: Call, e: IOException) {
            callback(null)
        }

        override fun onResponse(call: Call, response: Response) {
            // Any status counts as an answer; only a failed connection gives null.
            callback(JSONObject().put("status", response.code()).put("body", response.body()!!.string()))
        }
    })
}
