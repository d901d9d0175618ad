/*
 * Unit tests for Base64Codec and DesCipher that need neither the server nor an Activity.
 */
package com.mt.airad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class CodecTest {

	@Test
	public void base64RoundTripsEveryLengthAndTheUrlSafeCharacters() {
		// The bits of 0xfb 0xff 0xbf split into the 6-bit groups 62, 63, 62, 63, which the
		// URL-safe alphabet writes as '-' and '_'.
		byte[] urlSafe = { (byte) 0xfb, (byte) 0xff, (byte) 0xbf };
		assertEquals("-_-_", new String(Base64Codec.encode(urlSafe), StandardCharsets.US_ASCII));
		assertArrayEquals(urlSafe, Base64Codec.decode("-_-_"));
		assertArrayEquals(urlSafe, Base64Codec.decode("-_-_".getBytes(StandardCharsets.US_ASCII)));
		// Lengths 1 to 7 cover every remainder mod 3, so every padding case is tried through both
		// decode overloads.
		for (int length = 1; length <= 7; length++) {
			byte[] data = new byte[length];
			for (int i = 0; i < length; i++) {
				data[i] = (byte) (0xf8 + i * 37);
			}
			byte[] encoded = Base64Codec.encode(data);
			assertArrayEquals(data, Base64Codec.decode(new String(encoded, StandardCharsets.US_ASCII)));
			assertArrayEquals(data, Base64Codec.decode(encoded));
		}
	}

	@Test
	public void desRoundTripsTextAndRefusesForeignText() {
		String text = "{\"AI\":\"10001\",\"AN\":\"广告 ünï\"}";
		String sealed = DesCipher.encryptToBase64(text);
		// The ciphertext uses only URL-safe Base64 characters and '='.
		assertTrue(sealed.matches("[A-Za-z0-9_=-]+"));
		assertEquals(text, DesCipher.decryptFromBase64(sealed));
		// Text that is not our ciphertext, empty text and null input all give null instead of an
		// exception.
		assertNull(DesCipher.decryptFromBase64("not ours"));
		assertNull(DesCipher.decryptFromBase64(""));
		assertNull(DesCipher.encryptToBase64(null));
	}
}
