/*
 * Serves a Flutter method channel that runs HTTP requests through OkHttp for Dart code. The
 * constructor registers the instance as the channel handler, so every call passes through
 * onMethodCall, which accepts only makeRequest. handleRequest reads the arguments, builds a GET,
 * POST or PUT request, and enqueues it on a copy of the shared client that carries the per-call
 * timeout. OkHttp's callback turns the outcome into a status/headers/body map or a REQUEST_FAILED
 * error, posted to the main looper. Bad arguments are reported at once as CLIENT_ERROR.
 */
package com.elralin.app.security

import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import java.io.IOException
import java.util.concurrent.TimeUnit

class HttpClientMethodChannel(methodChannel: MethodChannel) : MethodChannel.MethodCallHandler {
    /**
     * Built on first request only; the per-call copies made by newBuilder share its connection
     * pool and dispatcher.
     */
    private val client: OkHttpClient by lazy { createOkHttpClient() }
    // OkHttp calls back on its worker threads; the result is answered on the platform thread.
    private val mainHandler = Handler(Looper.getMainLooper())

    init {
        methodChannel.setMethodCallHandler(this)
    }

    // Server certificates and host names are checked against the platform's trust store.
    private fun createOkHttpClient(): OkHttpClient {
        return OkHttpClient.Builder().apply {
            addNetworkInterceptor(HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.NONE })
            // HTTP/2 is never negotiated.
            protocols(listOf(Protocol.HTTP_1_1))
        }.build()
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "makeRequest" -> handleRequest(call, result)
            else -> result.notImplemented()
        }
    }

    private fun handleRequest(call: MethodCall, result: MethodChannel.Result) {
        try {
            // A missing url or method, or a URL OkHttp cannot parse, throws here and is answered
            // as CLIENT_ERROR before any network work starts.
            val url = call.argument<String>("url") ?: throw IllegalArgumentException("URL is required")
            val method = call.argument<String>("method") ?: throw IllegalArgumentException("Method is required")
            val headers = call.argument<Map<String, String>>("headers") ?: mapOf()
            val body = call.argument<String>("body")
            // Seconds, applied separately to connect, read and write; a value of 10 allows up to
            // 10 s for each phase.
            val timeout = call.argument<Int>("timeoutSeconds") ?: 30

            val request = Request.Builder().apply {
                url(url)
                headers.forEach { (k, v) -> addHeader(k, v) }

                // The verb is matched case-insensitively, so "post" works; verbs other than GET,
                // POST and PUT fail with CLIENT_ERROR.
                when (method.uppercase()) {
                    "GET" -> get()
                    "POST" -> {
                        val contentType = "application/json".toMediaType()
                        // A null body becomes an empty body with no media type, so POST always
                        // carries a body; a non-null body is always tagged application/json.
                        val requestBody = body?.toRequestBody(contentType) ?: ByteArray(0).toRequestBody()
                        method("POST", requestBody)
                    }
                    "PUT" -> {
                        val contentType = "application/json".toMediaType()
                        val requestBody = body?.toRequestBody(contentType) ?: ByteArray(0).toRequestBody()
                        method("PUT", requestBody)
                    }
                    else -> throw IllegalArgumentException("Unsupported method: $method")
                }
            }.build()

            // Copying keeps the timeout local to this call, so the shared client's settings never
            // change.
            val clientWithTimeouts = client.newBuilder()
                .connectTimeout(timeout.toLong(), TimeUnit.SECONDS)
                .readTimeout(timeout.toLong(), TimeUnit.SECONDS)
                .writeTimeout(timeout.toLong(), TimeUnit.SECONDS)
                .build()

            // enqueue returns at once, so handleRequest finishes before the response arrives; the
            // result is answered from whichever callback fires.
            clientWithTimeouts.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    mainHandler.post {
                        result.error("REQUEST_FAILED", e.message ?: "Request failed", e.stackTraceToString())
                    }
                }

                override fun onResponse(call: Call, response: Response) {
                    // Closes the response once the body has been read into a string.
                    response.use {
                        // Non-2xx status codes such as 404 still go through success, with the code
                        // in statusCode. Repeated headers are joined, so two values "a=1" and
                        // "b=2" become "a=1, b=2". A missing body becomes "".
                        val responseMap = hashMapOf<String, Any>(
                            "statusCode" to response.code,
                            "headers" to response.headers.toMultimap().mapValuesTo(HashMap()) { (_, v) ->
                                v.joinToString(", ")
                            },
                            "body" to (response.body?.string() ?: "")
                        )
                        // The map is built on the OkHttp thread; only the reply is posted.
                        mainHandler.post { result.success(responseMap) }
                    }
                }
            })

        } catch (e: Exception) {
            // Reached synchronously on the thread that delivered the method call.
            result.error("CLIENT_ERROR", e.message ?: "Unknown error occurred", e.stackTraceToString())
        }
    }

}
