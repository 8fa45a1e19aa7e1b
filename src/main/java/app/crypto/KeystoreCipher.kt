/*
 * Encrypts and decrypts byte arrays with a key held by the Android Keystore, and the method
 * depends on the API level. On API 23 and up, a keystore AES key is used directly with GCM. Below
 * 23, a keystore RSA pair wraps a random AES key kept in default shared preferences, and that key
 * is used with the BC provider. The constructor creates whatever key is missing, and `loadKey`
 * picks the right key for each call. Note that `encrypt` returns Base64 text, while `decrypt`
 * takes raw bytes, so callers must Base64-decode before decrypting.
 */
package app.crypto

import android.content.Context
import android.os.Build
import android.security.KeyPairGeneratorSpec
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import androidx.core.content.edit
import androidx.preference.PreferenceManager
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.security.Key
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.SecureRandom
import java.util.Calendar
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.CipherOutputStream
import javax.crypto.KeyGenerator
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.security.auth.x500.X500Principal

/**
 * Every public method reads the keystore that `init` loads, and depends on the one alias naming
 * either the AES key or the RSA pair.
 */
class KeystoreCipher(context: Context) {

    /**
     * This is used only below API 23, on the AES key unwrapped from preferences.
     */
    private val aesTransformation = "AES/ECB/PKCS7Padding"

    /**
     * This is used only on API 23 and up, matching the GCM block mode and no-padding setting the
     * keystore key is generated with.
     */
    private val gcmTransformation = "AES/GCM/NoPadding"

    private val keyStoreProvider = "AndroidKeyStore"

    /**
     * Only one key kind ever exists under this alias on a device, because the API level at
     * creation decides which kind it is.
     */
    private val keyAlias = "com.zenrimex.rsakey"
    /**
     * This stays null until `initKeyStore` runs. Methods that find it null skip their work and
     * return null.
     */
    private var keyStore: KeyStore? = null
    private val rsaTransformation = "RSA/ECB/PKCS1Padding"

    // pref keys
    private val encryptedKeyPref: String = "AES_ENCRYPTED_KEY"


    /**
     * The same IV goes to every GCM init in both `encrypt` and `decrypt`, so `decrypt` only opens
     * data produced by `encrypt` with it.
     */
    private val gcmIv =
        byteArrayOf(0x0b, 0xc4.toByte(), 0x01, 0xbb.toByte(), 0x67, 0xde.toByte(), 0x33, 0xcf.toByte(), 0xcc.toByte(), 0x08, 0x0f, 0xbc.toByte())

    /**
     * The order matters: the keystore and RSA pair must exist before `ensureWrappedKey` calls
     * `encryptRsa`.
     */
    init {
        initKeyStore(context)

        if (Build.VERSION.SDK_INT < 23) {
            ensureWrappedKey(context)
        }
    }

    private fun initKeyStore(context: Context) {
        keyStore = KeyStore.getInstance(keyStoreProvider).apply {
            load(null)

            // create the key on first use: an AES key on M+, else an RSA pair that wraps a stored AES key
            if (!containsAlias(keyAlias)) {
                // Turning off randomized encryption is what lets `encrypt` pass its own
                // GCMParameterSpec. Without it, the keystore rejects a caller-supplied IV in
                // encrypt mode.
                if (Build.VERSION.SDK_INT >= 23) {
                    KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, keyStoreProvider).apply {
                        init(
                            KeyGenParameterSpec.Builder(
                                keyAlias,
                                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                            )
                                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                                .setRandomizedEncryptionRequired(false)
                                .build()
                        )
                    }.generateKey()
                } else {
                    // The self-signed certificate for the pair is valid from now until 30 years
                    // later.
                    val start = Calendar.getInstance()
                    val end = Calendar.getInstance().apply { add(Calendar.YEAR, 30) }

                    val spec = KeyPairGeneratorSpec.Builder(context)
                        .setAlias(keyAlias)
                        .setSubject(X500Principal("CN=$keyAlias"))
                        .setSerialNumber(BigInteger.TEN)
                        .setStartDate(start.time)
                        .setEndDate(end.time)
                        .build()

                    KeyPairGenerator
                        .getInstance("RSA", keyStoreProvider)
                        .apply { initialize(spec) }
                        .generateKeyPair()
                }
            }
        }
    }

    /**
     * This runs only below API 23 and creates the wrapped key once. An existing preference value
     * is left untouched.
     */
    private fun ensureWrappedKey(context: Context) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        if (prefs.getString(encryptedKeyPref, null) == null) {
            // Generate a random 128-bit AES key and store it wrapped with the RSA key
            val aesKey = ByteArray(16)
            SecureRandom().nextBytes(aesKey)

            val aesKeyEncrypted =
                Base64.encodeToString(
                    encryptRsa(
                        aesKey
                    ), 0
                )

            // `commit = true` writes synchronously, so the wrapped key is stored before any
            // `loadKey` reads it.
            prefs.edit(commit = true) {
                putString(encryptedKeyPref, aesKeyEncrypted)
            }
        }
    }

    /**
     * This returns null when no key is available. On API 23 and up, a failed GCM tag check throws
     * instead of returning null.
     */
    fun decrypt(context: Context, encrypted: ByteArray): ByteArray? {
        var decrypted: ByteArray? = null
        if (Build.VERSION.SDK_INT >= 23) {
            val key = loadKey(context)
            if (key != null) {
                val cipher = Cipher.getInstance(gcmTransformation)
                cipher.init(
                    Cipher.DECRYPT_MODE,
                    key,
                    GCMParameterSpec(128, gcmIv)
                )
                // `doFinal` checks the 128-bit tag and throws if the data, key or IV differ from
                // those used by `encrypt`.
                decrypted = cipher.doFinal(encrypted)
            }
        } else {
            if (loadKey(context) != null) {
                val cipher = Cipher.getInstance(aesTransformation, "BC")
                cipher.init(Cipher.DECRYPT_MODE, loadKey(context))
                decrypted = cipher.doFinal(encrypted)
            }
        }

        return decrypted
    }

    /**
     * The output uses Base64 flag 0 (`DEFAULT`), which breaks long output into lines. This returns
     * null when `loadKey` finds no key.
     */
    fun encrypt(context: Context, input: ByteArray): String? {
        var encrypted: String? = null

        loadKey(context)?.let {
            if (Build.VERSION.SDK_INT >= 23) {
                val cipher = Cipher.getInstance(gcmTransformation)
                cipher.init(Cipher.ENCRYPT_MODE, it, GCMParameterSpec(128, gcmIv))
                encrypted = Base64.encodeToString(cipher.doFinal(input), 0)
            } else {
                val cipher = Cipher.getInstance(aesTransformation, "BC")
                cipher.init(Cipher.ENCRYPT_MODE, it)
                encrypted = Base64.encodeToString(cipher.doFinal(input), 0)
            }
        }

        return encrypted
    }

    /**
     * On API 23 and up, this returns the keystore AES key. Below 23, it RSA-decrypts the stored
     * preference value and wraps the result as an AES `SecretKeySpec`.
     */
    fun loadKey(context: Context): Key? {
        var aesKey: Key? = null

        if (Build.VERSION.SDK_INT >= 23) {
            keyStore?.let {
                aesKey = it.getKey(keyAlias, null)
            }
        } else {
            val aesKeyEncrypted = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(encryptedKeyPref, null)
                .let { Base64.decode(it, 0) }


            aesKey = decryptRsa(aesKeyEncrypted)?.let { SecretKeySpec(it, "AES") }
        }

        return aesKey
    }

    /**
     * This decrypts with the pair's private key. The alias must hold an RSA pair, so it only works
     * below API 23; otherwise the cast fails.
     */
    fun decryptRsa(encrypted: ByteArray): ByteArray? {
        var byteArray: ByteArray? = null

        keyStore?.let {
            val entry = it.getEntry(keyAlias, null) as KeyStore.PrivateKeyEntry
            val cipher = Cipher.getInstance(rsaTransformation, "AndroidOpenSSL")
            cipher.init(Cipher.DECRYPT_MODE, entry.privateKey)

            val input = CipherInputStream(ByteArrayInputStream(encrypted), cipher)
            // The decrypted stream is read one byte at a time until `read` returns -1, and the
            // bytes are collected into the result.
            buildList {
                while (true) {
                    val next = input.read()
                    if (next != -1)
                        add(next.toByte())
                    else
                        return@buildList
                }
            }.let { byteArray = it.toTypedArray().toByteArray() }
        }

        return byteArray
    }

    /**
     * This encrypts with the public key from the pair's certificate, and it returns null if the
     * keystore was never loaded.
     */
    fun encryptRsa(secret: ByteArray): ByteArray? {
        var byteArray: ByteArray? = null

        keyStore?.let {
            val entry = it.getEntry(keyAlias, null) as KeyStore.PrivateKeyEntry
            val cipher = Cipher.getInstance(rsaTransformation, "AndroidOpenSSL")
            cipher.init(Cipher.ENCRYPT_MODE, entry.certificate.publicKey)

            val outputStream = ByteArrayOutputStream()
            val cipherOutputStream = CipherOutputStream(outputStream, cipher)

            cipherOutputStream.write(secret)
            // Closing the stream runs the cipher's `doFinal`. Without the close, RSA emits nothing
            // and the result would be empty.
            cipherOutputStream.close()

            byteArray = outputStream.toByteArray()
        }

        return byteArray
    }
}
