/*
 * Signs a string with SHA1withRSA and returns the signature as unwrapped Base64. The key is
 * rebuilt on every call by decoding the Base64 PKCS#8 string that CloudSettings.apiKey returns.
 * Below Android P, both the key factory and the signature request the BC provider by name; from P
 * on, the default provider is used.
 */
package net.garvotia.core.domain

import net.garvotia.core.data.cloud.CloudSettings
import android.os.Build
import android.util.Base64
import net.garvotia.BuildConfig
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.security.KeyFactory
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec

class PrivateKeyFactory {

    companion object {
        /**
         * Whoever verifies the signature must encode the value with this same charset, or the
         * signature will not match.
         */
        private val BODY_CHARSET: Charset = StandardCharsets.UTF_8
    }

    fun createSignatureToken(value: String): String {
        val privateKey = getPrivateKey()
        val signature = getSignatureInstance()

        signature.initSign(privateKey)
        signature.update(value.toByteArray(BODY_CHARSET))

        val signatureBytes = signature.sign()
        val signatureEncoded = Base64.encode(signatureBytes, Base64.NO_WRAP)
        return String(signatureEncoded)
    }

    private fun getPrivateKey(): PrivateKey {
        val keyFactory = getKeyFactory()
        // Base64.decode throws IllegalArgumentException on malformed input, and generatePrivate
        // throws InvalidKeySpecException if the bytes are not a PKCS#8 key.
        val privateKeyEncoded = Base64.decode(CloudSettings.apiKey(BuildConfig.GARVOTIA_TRAFFIC_API_KEY), Base64.NO_WRAP)
        val privateKeySpec = PKCS8EncodedKeySpec(privateKeyEncoded)
        return keyFactory.generatePrivate(privateKeySpec)
    }

    private fun getKeyFactory(): KeyFactory =
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                // From Android P, asking for BC by name for these algorithms is rejected for apps
                // targeting P or higher, hence the split.
                KeyFactory.getInstance("RSA", "BC")
            } else {
                KeyFactory.getInstance("RSA")
            }

    private fun getSignatureInstance(): Signature =
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                Signature.getInstance("SHA1withRSA", "BC")
            } else {
                Signature.getInstance("SHA1withRSA")
            }
}
