package eye.util;

import java.io.InputStream;
import java.net.URL;

public class ClassLoaderUtil {
	/**
	 * Gets a stream to a resource given its name.
	 */
	public static InputStream getResourceAsStream(String fileName) {
		// Returns null when the class loader finds nothing; there is no file fallback on this
		// path, and the caller closes the stream.
		return (InputStream) getResourceGeneric(fileName, true);
	}

	public static URL getResourceAsURL(String fileName) {
		return(URL)getResourceGeneric(fileName, false);
	}
	private static InputStream getResourceAsStreamFromClassloader(String fileName, ClassLoader loader) {
		return loader.getResourceAsStream(fileName);
	}
	private static Object getResourceGeneric(String fileName, boolean asStream) {
		if (fileName == null) throw new UtilException("Attempted to load a file with a null name");
		ClassLoader loader = ClassLoaderUtil.class.getClassLoader();
		// getClassLoader returns null for bootstrap-loaded classes, so the system loader is used
		// instead.
		if (loader == null) {
			loader = ClassLoader.getSystemClassLoader();
		}
		if (!asStream) {
			return getResourceNameFromClassloader(fileName, loader);
		}
		return getResourceAsStreamFromClassloader(fileName, loader);
	}

	/**
	 * Falls back to a file URL when the class loader does not find the resource.
	 */
	private static URL getResourceNameFromClassloader(String fileName, ClassLoader loader) {
		URL fileURL = loader.getResource(fileName);
		// Falls back to a URL built from the name itself, for resources outside the class path.
		if (fileURL == null) fileURL = FileUtil.createURL(fileName);
		return fileURL;
	}

}
