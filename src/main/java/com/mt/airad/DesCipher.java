/*
 * Encrypts and decrypts text with single DES in ECB mode under a fixed eight-byte key, with the
 * ciphertext carried as Base64 text through Base64Codec. Both helpers pass UTF-8 text through
 * run() and return null on any exception.
 */
package com.mt.airad;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

// DES 加密与解密，密文以 Base64 传输
class DesCipher {

	private static final byte[] key = { 'a', 'i', 'r', 'A', 'D', '1', '2', '6' };

	private static byte[] run(int mode, byte[] data) throws Exception {
		// A new Cipher is built on every call, so callers share no cipher state; PKCS5 padding
		// fills the plaintext to a multiple of 8 bytes.
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key)));
		return cipher.doFinal(data);
	}

	// 加密文本，失败时返回null
	protected static String encryptToBase64(String text) {
		try {
			// Null text throws here, inside the try, so it also comes back as null.
			byte[] data = run(Cipher.ENCRYPT_MODE, text.getBytes(StandardCharsets.UTF_8));
			return new String(Base64Codec.encode(data), StandardCharsets.US_ASCII);
		} catch (Exception e) {
			return null;
		}
	}

	// 解密文本，失败时返回null
	protected static String decryptFromBase64(String text) {
		try {
			byte[] data = run(Cipher.DECRYPT_MODE, Base64Codec.decode(text));
			return new String(data, StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}
}
