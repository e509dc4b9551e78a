package com.elralin.app.security.provider

import java.security.KeyStore
import java.security.cert.X509Certificate
import javax.net.ssl.KeyManager
import javax.net.ssl.KeyManagerFactorySpi
import javax.net.ssl.ManagerFactoryParameters

class SmartCardKeyManagerFactory(private val clientCertificate: X509Certificate) : KeyManagerFactorySpi() {

    override fun engineInit(keyStore: KeyStore, password: CharArray) {
        // We don't need to do anything here as we have our own certificate and key management
    }

    override fun engineInit(spec: ManagerFactoryParameters) {
        // We don't need to do anything here as we have our own certificate and key management
    }

    override fun engineGetKeyManagers(): Array<KeyManager> {
        return arrayOf(SmartCardKeyManager(clientCertificate))
    }
}
