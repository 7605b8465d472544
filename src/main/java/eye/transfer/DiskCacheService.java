package eye.transfer;

import eye.EyeConstants;
import eye.service.EyeService;
import eye.service.ServiceUtil;
import eye.util.ExceptionUtil;
import eye.util.FileUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Text kept on the local disk under <EqDir>/cache/<path>/<key>. A cached entry is
 * stale when it is older than the lastValid date the caller passes.
 */
public class DiskCacheService extends EyeService {

	public DiskCacheService() {
		setGlobalService(true);
	}

	public static DiskCacheService get() {
		return ServiceUtil.requireService(DiskCacheService.class);
	}

	/** removes everything cached */
	public void clear() {
		FileUtil.clear(getRoot());
		config("Cleared disk cache");
	}

	public void clear(String path, String key) {
		FileUtil.delete(toFile(path, key).getPath(), true);
	}

	/** the cached text, or null when missing or older than lastValid */
	public String get(String path, String key, Date lastValid) {
		File file = getFile(path, key, lastValid);
		return file == null ? null : FileUtil.load(file);
	}

	/** as above, but also null when shorter than minLength */
	public String get(String path, String key, Date lastValid, int minLength) {
		String value = get(path, key, lastValid);
		if (value == null || value.length() < minLength)
			return null;
		return value;
	}

	public String getEncrypted(String path, String key) {
		String value = get(path, key, null);
		return value == null ? null : crypt(Cipher.DECRYPT_MODE, value.trim());
	}

	public File getFile(String path, String key) {
		return getFile(path, key, null);
	}

	/** the cached file, or null when missing or older than lastValid */
	public File getFile(String path, String key, Date lastValid) {
		File file = toFile(path, key);
		if (!file.exists())
			return null;
		if (lastValid != null && file.lastModified() < lastValid.getTime()) {
			config("Cached " + file + " is older than " + lastValid);
			return null;
		}
		return file;
	}

	public File put(String path, String key, String content) {
		File file = toFile(path, key);
		FileUtil.ensureDir(file.getParentFile());
		FileUtil.save(file, content);
		return file;
	}

	public void putEncrypted(String path, String key, String value) {
		put(path, key, crypt(Cipher.ENCRYPT_MODE, value));
	}

	@Override
	protected void init() {
		FileUtil.ensureDir(getRoot());
	}

	/** secrets are kept AES encrypted with a key tied to the local user */
	private String crypt(int mode, String value) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(
					("eye-disk-cache:" + System.getProperty("user.name")).getBytes(StandardCharsets.UTF_8));
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(mode, new SecretKeySpec(Arrays.copyOf(digest, 16), "AES"));
			if (mode == Cipher.ENCRYPT_MODE)
				return Base64.getEncoder().encodeToString(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)));
			return new String(cipher.doFinal(Base64.getDecoder().decode(value)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw ExceptionUtil.wrap(e);
		}
	}

	private File getRoot() {
		return new File(EyeConstants.getEqDir(), "cache");
	}

	/** keys such as urls are turned into safe file names */
	private File toFile(String path, String key) {
		String name = key.replaceAll("[^A-Za-z0-9._-]", "_");
		if (!name.equals(key) || name.length() > 120)
			name = name.substring(0, Math.min(name.length(), 100)) + "-" + Integer.toHexString(key.hashCode());
		return new File(new File(getRoot(), path), name);
	}
}
