package eye.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/*
 * Hides passwords and keys that travel in urls. The server reverses it with the same shared key:
 * AES/ECB/PKCS5Padding over the UTF-8 text, key = first 16 bytes of SHA-256("market-eyes-url-key"),
 * result in url-safe Base64 without padding. The same text always gives the same result, so a
 * published url stays valid.
 */
public final class EncryptUtil {

	private static final String KEY_PHRASE = "market-eyes-url-key";

	private EncryptUtil() {
	}

	public static String encrypt(String text) {
		try {
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(KEY_PHRASE.getBytes(StandardCharsets.UTF_8));
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(hash, 16), "AES"));
			byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
			return Base64.getUrlEncoder().withoutPadding().encodeToString(encrypted);
		} catch (GeneralSecurityException e) {
			throw ExceptionUtil.wrap(e);
		}
	}
}
