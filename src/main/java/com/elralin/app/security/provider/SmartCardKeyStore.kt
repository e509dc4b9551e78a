/*
 * Presents the one client certificate as a read-only key store whose only alias is the
 * certificate's subject distinguished name. Lookups compare the requested alias with that name and
 * answer from the in-memory certificate. engineLoad does nothing, and delete, set and store all
 * throw ProviderException. With a null certificate the store is empty: size 0, no aliases, alias
 * lookups return null or false, and engineGetEntry throws. A matching alias counts as both a key
 * entry and a certificate entry.
 */
package com.elralin.app.security.provider

import com.elralin.app.utils.dLog
import com.elralin.app.utils.eLog
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.KeyStoreSpi
import java.security.ProviderException
import java.security.cert.Certificate
import java.security.cert.X509Certificate
import java.util.Collections
import java.util.Date
import java.util.Enumeration

class SmartCardKeyStore(private val clientCertificate: X509Certificate?) : KeyStoreSpi() {

    init {
        dLog("Initializing SmartCardKeyStore")
    }

    override fun engineLoad(stream: InputStream?, password: CharArray?) {
        // Don't need to load anything as we have the certificate in memory
    }

    override fun engineAliases(): Enumeration<String> {
        // A subject of "CN=Card,O=Org" yields the single alias "CN=Card,O=Org".
        return clientCertificate?.let {
            dLog("Checking alias: ${it.subjectDN.name}")
            Collections.enumeration(listOf(it.subjectDN.name))
        } ?: Collections.emptyEnumeration()
    }

    override fun engineContainsAlias(alias: String): Boolean {
        return try {
            dLog("Checking alias: $alias")
            // Exact, case-sensitive string comparison with the subject name.
            clientCertificate != null && clientCertificate.subjectDN.name == alias
        } catch (e: Exception) {
            eLog("Error checking alias: $alias", e)
            false
        }
    }

    override fun engineDeleteEntry(alias: String) {
        throw ProviderException("Delete operation not supported")
    }

    override fun engineGetCertificate(alias: String): Certificate? {
        return try {
            dLog("Checking alias: $alias")
            clientCertificate.takeIf { it?.subjectDN?.name == alias }
        } catch (e: Exception) {
            eLog("Error getting certificate for alias: $alias", e)
            null
        }
    }

    override fun engineGetCertificateAlias(cert: Certificate): String? {
        return try {
            dLog("Checking certificate: $cert")
            clientCertificate?.takeIf {
                // Matches by comparing encoded bytes, so only the identical certificate returns
                // the alias; non-X509 certificates yield null.
                cert is X509Certificate && cert.encoded.contentEquals(it.encoded)
            }?.subjectDN?.name
        } catch (e: Exception) {
            eLog("Error getting certificate alias", e)
            null
        }
    }

    override fun engineGetCertificateChain(alias: String): Array<Certificate>? {
        return try {
            // The chain holds only the client certificate, with no intermediate or root.
            clientCertificate?.takeIf { it.subjectDN?.name == alias }?.let { arrayOf<Certificate>(it) }
        } catch (e: Exception) {
            eLog("Error getting certificate chain for alias: $alias", e)
            null
        }
    }

    override fun engineGetCreationDate(alias: String): Date {
        // The certificate's notBefore date is used for any alias; with no certificate, the current
        // time is returned.
        return clientCertificate?.notBefore ?: Date()
    }

    override fun engineIsCertificateEntry(alias: String): Boolean {
        // True for the same alias that engineIsKeyEntry accepts.
        return engineGetCertificate(alias) != null
    }

    override fun engineIsKeyEntry(alias: String): Boolean {
        return engineContainsAlias(alias)
    }

    override fun engineGetKey(alias: String, password: CharArray?): Key? {
        return try {
            if (engineContainsAlias(alias)) {
                // The password is ignored; the returned key is a SmartCardPrivateKey.
                SmartCardPrivateKey()
            } else null
        } catch (e: Exception) {
            eLog("Error getting key for alias: $alias", e)
            null
        }
    }

    override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry {
        // An unknown alias throws KeyStoreException. A known one is wrapped as a
        // TrustedCertificateEntry, not a private key entry.
        val certificate = engineGetCertificate(alias) ?: throw KeyStoreException("No entry found for alias: $alias")
        return KeyStore.TrustedCertificateEntry(certificate)
    }

    override fun engineSetCertificateEntry(alias: String, cert: Certificate) {
        throw ProviderException("Certificate entry operation not supported")
    }

    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) {
        throw ProviderException("Key entry operation not supported")
    }

    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) {
        throw ProviderException("Key entry operation not supported")
    }

    override fun engineSize(): Int = if (clientCertificate != null) 1 else 0

    override fun engineStore(stream: OutputStream?, password: CharArray?) {
        throw ProviderException("Store operation not supported")
    }

    companion object {
        const val TYPE = "SmartCardKeyStore"
    }
}
