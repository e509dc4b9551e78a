package com.elralin.app.taxcore

import android.os.Handler
import android.os.Looper
import com.elralin.app.security.provider.SmartCardAndroidSslContextProvider
import com.elralin.app.security.provider.SslContextProvider
import com.elralin.app.utils.dLog
import com.elralin.app.utils.eLog
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayInputStream
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import java.util.zip.InflaterInputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.CacheControl
import okhttp3.ConnectionSpec
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import java.io.IOException

object TaxCoreService {

    private fun loggingInterceptor(): HttpLoggingInterceptor {
        return HttpLoggingInterceptor().apply {
            // Request and response lines only: headers and bodies carry credentials and tokens.
            level = HttpLoggingInterceptor.Level.BASIC
        }
    }

    private fun okHttpClientBuilder(): OkHttpClient.Builder {
        return OkHttpClient.Builder().apply {
            addInterceptor(loggingInterceptor())
            connectTimeout(30, TimeUnit.SECONDS)
            readTimeout(1, TimeUnit.MINUTES)
            writeTimeout(1, TimeUnit.MINUTES)
        }
    }

    /**
     * fetch authenticate tokens
     *
     * @param tokenRequest -> TaxCoreTokenRequest url, clientCertificate, certificates
     */
    suspend fun fetchCardToken(tokenRequest: TaxCoreTokenRequest): String {

        return withContext(Dispatchers.IO) {

            var sslContextProvider: SslContextProvider? = null

            try {

                sslContextProvider =
                    SmartCardAndroidSslContextProvider(
                        tokenRequest.clientCertificate,
                        tokenRequest.rca,
                        tokenRequest.ica,
                        @Suppress("UNCHECKED_CAST")
                        (tokenRequest.generateSignature as (ByteArray, Boolean) -> ByteArray)
                    )

                val sslSocketFactory = sslContextProvider.sslContextAuth!!.socketFactory
                val trustManager = sslContextProvider.authTrustManagers.first()

                val client = OkHttpClient.Builder()
                    .sslSocketFactory(sslSocketFactory, trustManager)
                    .protocols(listOf(Protocol.HTTP_1_1))
                    .connectionSpecs(listOf(ConnectionSpec.MODERN_TLS))
                    .readTimeout(1, TimeUnit.MINUTES)
                    .writeTimeout(1, TimeUnit.MINUTES)
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .build()

                val request = Request.Builder()
                    .url(tokenRequest.url)
                    .addHeader("Accept", "application/json")
                    .cacheControl(CacheControl.FORCE_NETWORK)
                    .get()
                    .build()

                client.newCall(request).execute().use { response ->

                    if (!response.isSuccessful) {
                        dLog("Request failed: ${response.code} ${response.message}")
                        throw Exception("Request failed: ${response.code} ${response.message}")
                    }

                    val responseBody = response.body?.string() ?: ""
                    // The body is the authentication token, so only its size is logged
                    dLog("Response received: ${responseBody.length} chars")
                    return@withContext responseBody
                }

            } catch (error: Exception) {
                dLog("Error during request: ${error.message}")
                throw error
            } finally {
                sslContextProvider?.cleanup() // Clean up resources
            }
        }
    }

    // Function to read a certificate from the byte array
    private fun readCertificate(certData: ByteArray): X509Certificate {
        dLog("Reading certificate")
        if (certData.isEmpty()) {
            eLog("No certificate data retrieved")
            throw Exception("No certificate data retrieved")
        }

        try {
            // Now proceed with creating the CertificateFactory and generating the certificate
            val certFactory = CertificateFactory.getInstance("X.509")
            val data = certData.copyOfRange(4, certData.size)
            val inputStream = ByteArrayInputStream(data)
            val inflaterInputStream = InflaterInputStream(inputStream)
            val certificate =
                certFactory.generateCertificate(inflaterInputStream) as X509Certificate
            dLog(certificate.encoded.toString())
            // Log certificate details
            dLog("Certificate information:")
            dLog("  Version: " + certificate.version)
            dLog("  Issuer: " + certificate.issuerDN)
            dLog("  Subject: " + certificate.subjectDN)
            dLog("  Not Before: " + certificate.notBefore)
            dLog("  Not After: " + certificate.notAfter)
            return certificate
        } catch (e: Exception) {
            eLog("Certificate parsing exception + ${e.message}")
            throw Exception("Error parsing certificate", e)
        }

    }

    // Function to remove the TLV header
    private fun removeTlvHeader(data: ByteArray): ByteArray {
        // Check if the data length satisfies the minimum requirement for TLV processing.
        if (data.size < 3) {
            throw IllegalArgumentException("Data too short for TLV header.")
        }

        val lengthByte = data[2].toInt() and 0xFF // Get the length byte as an unsigned byte
        var offset = 3 // Start after the first 3 bytes (Tag and first part of length)

        // Check if it is a long-form length
        if (lengthByte and 0x80 != 0) {
            val numLengthBytes = lengthByte and 0x7F // Remove the long-form indicator
            offset += numLengthBytes // Move the offset to after the actual length bytes
        }

        // Ensure we do not exceed the bounds of the array
        if (data.size <= offset) {
            throw IllegalArgumentException("Data too short after removing header.")
        }

        // Return the remaining data after removing the TLV header
        return data.copyOfRange(offset, data.size)
    }

    private fun okHttpClient(): OkHttpClient {
        try {
            // Server certificates and host names are checked against the platform's trust store.
            val builder = okHttpClientBuilder()

            builder.protocols(listOf(Protocol.HTTP_1_1)) // Specify HTTP/1.1 protocol

            return builder.build()
        } catch (e: Exception) {
            throw RuntimeException(e)
        }
    }

    /**
     * fetch authenticate tokens
     *
     * @param endpoint -> url taxcore
     * @param cardCertResponse -> card certificates
     * @param generateSignature -> function to generate signature
     * @param callback -> callback to receive token
     */
    fun fetchAuthToken(
        endpoint: String,
        cardCertResponse: ByteArray,
        generateSignature: (ByteArray, Boolean) -> ByteArray,
        callback: (String?, String?) -> Unit
    ) {
        dLog("Fetching authentication token -> $endpoint")
        // Extract clientCert from certificates and parse it to X509Certificate
        val cleanCertificate = removeTlvHeader(cardCertResponse)
        val clientCert = readCertificate(cleanCertificate)

        // Create token request instance
        val tokenRequest = TaxCoreTokenRequest.Builder()
            .url(endpoint)
            .clientCertificate(clientCert)
            .generateSignature(generateSignature)
            .build()

        CoroutineScope(Dispatchers.IO).launch {
            try {
                val tokenResponse = fetchCardToken(tokenRequest)
                withContext(Dispatchers.Main) {
                    callback(tokenResponse, null)
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    callback(null, e.message)
                }
            }
        }
    }

    /**
     * make custom request and return the result
     *
     * @param method -> GET or POST
     * @param url -> url
     * @param headers -> headers
     * @param body -> body
     * @param result -> callback to receive result
     */
    fun makeRequest(
        method: String,
        url: String,
        headers: Map<*, *>,
        body: String?,
        result: MethodChannel.Result
    ) {
        try {
            val client = okHttpClient()
            val requestBuilder = Request.Builder().url(url)

            // Add headers
            for ((key, value) in headers) {
                requestBuilder.addHeader(key.toString(), value.toString())
            }

            // Build request
            when (method) {
                "GET" -> {
                    // GET is the builder's default method
                }
                "POST" -> requestBuilder.method(
                    "POST",
                    body?.toRequestBody("application/json".toMediaType()) ?: "".toRequestBody()
                )

                else -> {
                    result.error("UNSUPPORTED_METHOD", "Method $method not supported", null)
                    return
                }
            }

            // Execute request; OkHttp calls back on its worker threads, so the result is
            // answered on the platform thread.
            val request = requestBuilder.build()
            val mainHandler = Handler(Looper.getMainLooper())
            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    mainHandler.post { result.error("REQUEST_FAILED", e.message, null) }
                }

                override fun onResponse(call: Call, response: Response) {
                    response.use {
                        val responseMap = HashMap<String, Any>()
                        responseMap["statusCode"] = response.code
                        val headersMap = HashMap<String, String>()
                        for ((name, values) in response.headers.toMultimap()) {
                            headersMap[name] = values.joinToString(", ")
                        }
                        responseMap["headers"] = headersMap
                        responseMap["body"] = response.body?.string() ?: ""

                        mainHandler.post { result.success(responseMap) }
                    }
                }
            })

        } catch (e: Exception) {
            result.error("CLIENT_ERROR", e.message, null)
        }
    }

}
