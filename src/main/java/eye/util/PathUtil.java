/*
 * Thin wrappers over java.nio Files that rethrow IOException unchecked. Text is encoded and
 * decoded with the platform default charset through getBytes and new String.
 */
package eye.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

public class PathUtil {
	public static void append(Path path, StringBuilder content) {
		try {
			// When the file is missing, save creates it, so append works on a fresh path too.
			if (Files.exists(path)) {
				Files.write(path, content.toString().getBytes(), StandardOpenOption.APPEND);
			} else {
				save(path, content);
			}
		} catch (IOException e) {
			throw ExceptionUtil.wrap(e);
		}
	}

	public static void ensureDir(Path dir) {
		try {
			// createDirectories also creates missing parents and does nothing if the directory
			// already exists.
			Files.createDirectories(dir);
		} catch (IOException e) {
			throw new RuntimeException("While ensuring " + dir + " exists", e);
		}
	}
	public static String loadFile(Path path) {
		try {
			return new String(Files.readAllBytes(path));
		} catch (IOException e) {
			throw ExceptionUtil.wrap(e);
		}
	}

	public static void save(Path path, CharSequence content) {
		try {
			Files.write(path, content.toString().getBytes());
		} catch (IOException e) {
			throw ExceptionUtil.wrap(e);
		}
	}

}
