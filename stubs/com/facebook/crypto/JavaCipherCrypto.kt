// Stands in for Conceal's native cipher (libconcealjni, built for Android only, so it cannot load on
// the build machine's JVM): a Crypto whose streams do AES-GCM through javax.crypto, laid out as
// Conceal lays out its files (version 1, cipher id, IV, cipher text, tag) with the key and IVs of
// the given KeyChain. Used where the framework's FileCrypto runs off a device.
package com.facebook.crypto

import com.facebook.crypto.keychain.KeyChain
import com.facebook.crypto.util.NativeCryptoLibrary
import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.CipherOutputStream
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

class JavaCipherCrypto(
    private val keyChain: KeyChain,
    private val config: CryptoConfig = CryptoConfig.KEY_256
) : Crypto(keyChain, NativeCryptoLibrary { }, config) {

    override fun isAvailable(): Boolean = true

    override fun getCipherOutputStream(cipherStream: OutputStream, entity: Entity): OutputStream {
        val header = byteArrayOf(VERSION, config.cipherId)
        val iv = keyChain.newIV
        cipherStream.write(header)
        cipherStream.write(iv)
        return CipherOutputStream(cipherStream, cipher(Cipher.ENCRYPT_MODE, iv, header, entity))
    }

    override fun getCipherInputStream(cipherStream: InputStream, entity: Entity): InputStream {
        val input = DataInputStream(cipherStream)
        val header = byteArrayOf(input.readByte(), input.readByte())
        if (header[0] != VERSION || header[1] != config.cipherId)
            throw IOException("Unexpected crypto header")
        val iv = ByteArray(config.ivLength)
        input.readFully(iv)
        return CipherInputStream(input, cipher(Cipher.DECRYPT_MODE, iv, header, entity))
    }

    private fun cipher(mode: Int, iv: ByteArray, header: ByteArray, entity: Entity): Cipher =
        Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(mode, SecretKeySpec(keyChain.cipherKey, "AES"), GCMParameterSpec(config.tagLength * 8, iv))
            updateAAD(header)
            updateAAD(entity.bytes)
        }

    private companion object {
        const val VERSION: Byte = 1
    }
}
