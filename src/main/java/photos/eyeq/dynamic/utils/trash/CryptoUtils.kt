/*
 * Decrypts AES data with a key given as a Base64 string. The ByteBuffer overload reads the whole
 * mapped buffer into an array and decrypts it through the array overload. It then copies the
 * plaintext into a new direct buffer in native order, rewound to position 0.
 */
package photos.eyeq.dynamic.utils.trash

import android.util.Base64
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.MappedByteBuffer
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

private object CryptoUtils {

  private const val algorithm = "AES"

  fun decrypt(encryptedBuffer: MappedByteBuffer, key: String): ByteBuffer {
    // MappedByteBuffer - represents memory-mapped I/O buffer, created specially by such classes as FileChannel
    // Copy its content into a direct ByteBuffer after decryption
    val encryptedBytes = ByteArray(encryptedBuffer.capacity())
    // The whole mapping is read from the start, whatever the buffer's current position.
    encryptedBuffer.rewind()
    encryptedBuffer.get(encryptedBytes)
    val decryptedBytes = decrypt(encryptedBytes, key)
    val decryptedBuffer = ByteBuffer.allocateDirect(decryptedBytes.size)
    decryptedBuffer.order(ByteOrder.nativeOrder())
    decryptedBuffer.put(decryptedBytes)
    decryptedBuffer.rewind()
    return decryptedBuffer
  }

  fun decrypt(cipherText: ByteArray, key: String): ByteArray {
    // Flag 0 is Base64.DEFAULT. The decoded key must be a valid AES key length (16, 24 or 32
    // bytes), or cipher.init throws.
    val decodedKey: ByteArray = Base64.decode(key, 0)
    val originalKey = SecretKeySpec(decodedKey, 0, decodedKey.size, algorithm)
    val cipher = Cipher.getInstance(algorithm)
    cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(originalKey.encoded, algorithm))
    // The whole input is decrypted in one call. Failures come out as exceptions from the cipher.
    return cipher.doFinal(cipherText)
  }

}
