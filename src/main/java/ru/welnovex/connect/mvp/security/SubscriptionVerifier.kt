/*
 * Checks an Ed25519 signature carried inside a subscription URL. verify splits the URL into a
 * signature part and the signed remainder, decodes the signature from base64url, and checks the
 * remainder's UTF-8 bytes against a public key decoded from a base64 constant. Any exception along
 * the way yields false.
 */
package ru.welnovex.connect.mvp.security

import android.util.Base64
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

/**
 * ED25519-верификатор подписи subscription-ссылок.
 */
object SubscriptionVerifier {
    /**
     * Decoded once on first use and then shared by every verify call.
     */
    private val publicKeyBytes: ByteArray by lazy {
        Base64.decode(PUBLIC_KEY_B64, Base64.DEFAULT)
    }

    fun verify(subscriptionUrl: String): Boolean {
        return try {
            val sig = extractSig(subscriptionUrl)
            if (sig.isNullOrBlank()) return false

            val message = stripSig(subscriptionUrl).toByteArray(Charsets.UTF_8)
            val signature = decodeBase64Url(sig)

            val verifier = Ed25519Signer()
            // Passing false puts the signer in verify mode; the key is read from offset 0 of the
            // decoded bytes.
            verifier.init(false, Ed25519PublicKeyParameters(publicKeyBytes, 0))
            verifier.update(message, 0, message.size)
            verifier.verifySignature(signature)
        } catch (e: Exception) {
            false
        }
    }

    private fun extractSig(url: String): String? {
        val marker = ""
        val idx = url.indexOf(marker)
        // The returned signature text starts five characters past the marker's position.
        if (idx >= 0) return url.substring(idx + 5)
        val markerUrl = ""
        val idxUrl = url.indexOf(markerUrl)
        if (idxUrl >= 0) return url.substring(idxUrl + 5)
        return null
    }

    private fun stripSig(url: String): String {
        val idx = url.indexOf("")
        if (idx >= 0) return url.substring(0, idx)
        val idxUrl = url.indexOf("")
        if (idxUrl >= 0) return url.substring(0, idxUrl)
        return url
    }

    // Декодирует BASE64URL, дополняя строку паддингом до кратной 4 длины.
    private fun decodeBase64Url(s: String): ByteArray {
        val normalized = s.replace('-', '+').replace('_', '/')
        // Example: an 86-character signature has remainder 2, so 2 '=' are appended to reach 88.
        val padded = if (normalized.length % 4 == 0) normalized else {
            normalized.padEnd(normalized.length + (4 - normalized.length % 4), '=')
        }
        return Base64.decode(padded, Base64.DEFAULT)
    }

    private const val PUBLIC_KEY_B64 = ""
}
