/*
 * Drives fingerprint authentication through FingerprintManagerCompat, backed by a cipher built on
 * a key generated from a KeyGenParameterSpec that needs user authentication. A caller either
 * creates a fresh key and authenticates with it, or loads a stored key from the key store and
 * authenticates with that. Both paths pass a CryptoObject, the shared cancellation signal and one
 * FingerprintAuthCallback to the manager. Problems found while loading or initialising the stored
 * key are reported through the listener's onFail instead of being thrown, while the new-key path
 * lets its exceptions reach the caller.
 */
package com.evvavel.auth

import android.content.Intent
import android.provider.Settings
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import androidx.core.hardware.fingerprint.FingerprintManagerCompat
import androidx.core.os.CancellationSignal
import androidx.fragment.app.FragmentActivity
import com.selrilia.security.simpleauth.simpleauth_connector.listener.SAAuthKeyListener
import java.io.IOException
import java.security.InvalidKeyException
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

class FingerprintAuthHelper(private val activity: FragmentActivity?, ssaListener: SAAuthKeyListener) {

    val listener = ssaListener

    val className = javaClass.simpleName

    private val cancellationSignal = CancellationSignal()

    private var cryptoObject: FingerprintManagerCompat.CryptoObject? = null

    /**
     * Throws NullPointerException during construction when activity is null, so a constructed
     * instance always has a manager.
     */
    private val fingerprintManager =
        FingerprintManagerCompat.from(activity?.applicationContext ?: throw NullPointerException())

    /**
     * The key store is loaded once at construction with a null parameter, and every later key
     * lookup reads from this instance.
     */
    private val keyStore = KeyStore.getInstance(AuthConstants.decode("")).apply {
        load(null)
    }

    private fun createSecretKey(): SecretKey {

        val secretKey = KeyGenerator.getInstance(
            AuthConstants.decode(""),
            TracerDetector.decodeString("")
        ).apply {

            // From API N the key is also invalidated when new biometrics are enrolled; below N
            // that builder setting is unavailable, so only the user-authentication requirement is
            // set.
            val keyGenParameterSpec = if (android.os.Build.VERSION.SDK_INT >=
                android.os.Build.VERSION_CODES.N
            ) KeyGenParameterSpec.Builder(AuthConstants.decode(""), KeyProperties.PURPOSE_ENCRYPT
                    or KeyProperties.PURPOSE_DECRYPT).setBlockModes(TracerDetector.decodeString(""))
                .setEncryptionPaddings(AuthConstants.decode(""))
                .setUserAuthenticationRequired(true)
                .setInvalidatedByBiometricEnrollment(true)
                .build()
            else {
                KeyGenParameterSpec.Builder(AuthConstants.decode(""), KeyProperties.PURPOSE_ENCRYPT
                        or KeyProperties.PURPOSE_DECRYPT).setBlockModes(TracerDetector.decodeString(""))
                    .setEncryptionPaddings(AuthConstants.decode(""))
                    .setUserAuthenticationRequired(true)
                    .build()
            }
            init(keyGenParameterSpec)

        }.generateKey()

        return secretKey

    }

    /**
     * Joins three decoded parts with a decoded separator; both authenticate paths call this, so
     * their ciphers use the same transformation.
     */
    private fun getCipherTransformation(): String {

        return listOf(AuthConstants.decode(""),
            TracerDetector.decodeString(""),
            AuthConstants.decode(""))
            .joinToString(separator = TracerDetector.decodeString(""))

    }

    private fun getStoredKey(): Key? {
        var key: Key? = null
        try {
            // A null return from getKey, as when nothing is stored under the name, is passed
            // through as null.
            key = keyStore.getKey(AuthConstants.decode(""), null)
        } catch (e: KeyPermanentlyInvalidatedException) {
            // Only a permanently invalidated key is reported; every other caught failure returns
            // null without telling the listener.
            listener.onFail(TracerDetector.decodeString(""))
            return null
        } catch (e: KeyStoreException) {
            // other key store failures leave the key null
        } catch (e: CertificateException) {
        } catch (e: UnrecoverableKeyException) {
        } catch (e: IOException) {
        } catch (e: NoSuchAlgorithmException) {
        } catch (e: InvalidKeyException) {
        }
        return key
    }

    /**
     * Exceptions from key generation, Cipher.getInstance or cipher setup are not caught here and
     * reach the caller.
     */
    fun authenticateWithNewKey() {

        val mSecretKey = createSecretKey()

        val cipher = Cipher.getInstance(getCipherTransformation())

        cipher.init(Cipher.ENCRYPT_MODE, mSecretKey)

        cryptoObject = FingerprintManagerCompat.CryptoObject(cipher)

        fingerprintManager.authenticate(
            cryptoObject,
            0,
            cancellationSignal,
            authCallback,
            null
        )
    }

    fun authenticateWithStoredKey() {

        // When no key can be loaded nothing is started and, apart from the invalidation report in
        // getStoredKey, no listener method is called.
        getStoredKey()?.let { key ->
            try {

                val cipher = Cipher.getInstance(getCipherTransformation())

                // Cipher.init is where an invalidated or unusable key shows up, which is why each
                // failure type is turned into an onFail message.
                cipher.init(Cipher.ENCRYPT_MODE, key)

                cryptoObject = FingerprintManagerCompat.CryptoObject(cipher)

                fingerprintManager.authenticate(
                    cryptoObject,
                    0,
                    cancellationSignal,
                    authCallback,
                    null
                )

            } catch (e: KeyPermanentlyInvalidatedException) {
                listener.onFail(TracerDetector.decodeString(""))
            } catch (e: KeyStoreException) {
                listener.onFail(AuthConstants.decode(""))
            } catch (e: CertificateException) {
                listener.onFail(TracerDetector.decodeString(""))
            } catch (e: UnrecoverableKeyException) {
                listener.onFail(AuthConstants.decode(""))
            } catch (e: IOException) {
                listener.onFail(TracerDetector.decodeString(""))
            } catch (e: NoSuchAlgorithmException) {
                listener.onFail(AuthConstants.decode(""))
            } catch (e: InvalidKeyException) {
                listener.onFail(TracerDetector.decodeString(""))
            }
        }
    }

    /**
     * Though declared after the methods, it is initialised at construction after the properties
     * above it, so it exists before any authenticate call.
     */
    private val authCallback = FingerprintAuthCallback(this)

    fun cancelAuthentication() {
        // A cancelled signal stays cancelled, and this same signal is passed to every authenticate
        // call made by this instance.
        cancellationSignal.cancel()
    }

    /** 지문 인증을 쓸 수 있는지 (센서가 있고 지문이 등록되어 있는지) */
    fun isEnabled(): Boolean = fingerprintManager.isHardwareDetected && fingerprintManager.hasEnrolledFingerprints()

    /** 지문을 등록하도록 기기의 보안 설정 화면을 연다 */
    fun enable() {
        activity?.startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS))
    }

    companion object {
        val KEY_NAME = AuthConstants.decode("")
        val TRANSFORMATION_PARAM = TracerDetector.decodeString("")
        val KEY_ALGORITHM = AuthConstants.decode("")
    }
}
