/*
 * Answers the client side of TLS authentication from one certificate. Every client alias request
 * returns the fixed alias SmartCard. The chain is that single certificate, and the private key is
 * a new SmartCardPrivateKey whatever alias is asked. The server alias methods return null, so this
 * manager offers nothing when acting as a server.
 */
package com.elralin.app.security.provider

import com.elralin.app.utils.dLog
import com.elralin.app.utils.eLog
import java.net.Socket
import java.security.Principal
import java.security.PrivateKey
import java.security.cert.X509Certificate
import javax.net.ssl.SSLEngine
import javax.net.ssl.X509ExtendedKeyManager

class SmartCardKeyManager(clientCertificate: X509Certificate) : X509ExtendedKeyManager() {
    /**
     * Set in init to a one-element array holding the client certificate.
     */
    private var certificateChain: Array<X509Certificate>? = null

    init {
        try {
            certificateChain = arrayOf(clientCertificate)
            dLog("Successfully initialized with certificate")
        } catch (e: Exception) {
            eLog("Failed to initialize SmartCardKeyManager", e)
            throw RuntimeException("Failed to initialize SmartCardKeyManager", e)
        }
    }

    override fun chooseClientAlias(keyTypes: Array<out String>, issuers: Array<out Principal>, socket: Socket): String {
        dLog("Choosing client alias for keyTypes: ${keyTypes.toList()}")
        // keyTypes and issuers are only logged, so the same alias is offered whatever key types or
        // certificate authorities the server asks for.
        return DEFAULT_ALIAS
    }

    override fun chooseEngineClientAlias(
        keyTypes: Array<out String>,
        issuers: Array<out Principal>,
        engine: SSLEngine
    ): String {
        dLog("Choosing engine client alias for keyTypes: ${keyTypes.toList()}")
        return DEFAULT_ALIAS
    }

    override fun chooseServerAlias(keyType: String, issuers: Array<out Principal>, socket: Socket): String? {
        return null
    }

    override fun chooseEngineServerAlias(
        keyType: String,
        issuers: Array<out Principal>,
        engine: SSLEngine
    ): String? {
        return null
    }

    override fun getCertificateChain(alias: String): Array<X509Certificate> {
        dLog("Getting certificate chain for alias: $alias")
        // The alias is not checked; any alias gets the same chain.
        return certificateChain ?: throw IllegalStateException("Certificate chain not initialized")
    }

    override fun getClientAliases(keyType: String, issuers: Array<out Principal>): Array<String> {
        // The same single alias is returned for every key type.
        return arrayOf(DEFAULT_ALIAS)
    }

    override fun getPrivateKey(alias: String): PrivateKey {
        dLog("Getting private key for alias: $alias")
        // A new key object is created on each call, with no alias check.
        return SmartCardPrivateKey()
    }

    override fun getServerAliases(keyType: String, issuers: Array<out Principal>): Array<String>? {
        return null
    }

    companion object {
        private const val DEFAULT_ALIAS = "SmartCard"
    }
}
