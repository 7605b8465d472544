package eye.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.SystemUtils;

/*
 * File helpers that report IO problems as unchecked exceptions; text is UTF-8.
 */
public final class FileUtil {

	/** a file or url that is not there */
	public static class NotFoundException extends UtilException {
		public NotFoundException(String msg) {
			super(msg);
		}
	}

	private FileUtil() {
	}

	public static boolean isMac() {
		return SystemUtils.IS_OS_MAC;
	}

	public static boolean isWindows() {
		return SystemUtils.IS_OS_WINDOWS;
	}

	/** the java version, e.g. 1.8 or 17 */
	public static double getVersion() {
		return Double.parseDouble(System.getProperty("java.specification.version"));
	}

	public static File getHome() {
		return SystemUtils.getUserHome();
	}

	public static String load(File file) {
		try {
			return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw ExceptionUtil.wrap(e);
		}
	}

	public static String load(String path) {
		return load(new File(path));
	}

	/** reads and closes the stream */
	public static String load(InputStream in) {
		try (InputStream stream = in) {
			return IOUtils.toString(stream, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw ExceptionUtil.wrap(e);
		}
	}

	/** writes the text, making the parent directories if needed */
	public static void save(File file, String contents) {
		try {
			FileUtils.writeStringToFile(file, contents, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw ExceptionUtil.wrap(e);
		}
	}

	public static void saveFile(String path, String contents) {
		save(new File(path), contents);
	}

	public static void delete(String path) {
		delete(path, false);
	}

	public static void delete(String path, boolean ignoreMissing) {
		File file = new File(path);
		if (!file.exists()) {
			if (ignoreMissing)
				return;
			throw new NotFoundException(path + " does not exist, so cannot be deleted");
		}
		try {
			FileUtils.forceDelete(file);
		} catch (IOException e) {
			throw ExceptionUtil.wrap(e);
		}
	}

	/** deletes what is in the directory */
	public static void clear(File dir) {
		try {
			if (dir.exists())
				FileUtils.cleanDirectory(dir);
		} catch (IOException e) {
			throw ExceptionUtil.wrap(e);
		}
	}

	public static File ensureDir(File dir) {
		try {
			FileUtils.forceMkdir(dir);
		} catch (IOException e) {
			throw ExceptionUtil.wrap(e);
		}
		return dir;
	}

	public static File ensureDir(String path) {
		return ensureDir(new File(path));
	}

	/** the directory exists and is empty */
	public static void ensureEmptyDir(String path) {
		clear(ensureDir(path));
	}

	/** the directory of the file exists */
	public static File ensureFile(String path) {
		File file = new File(path);
		ensureDir(file.getAbsoluteFile().getParentFile());
		return file;
	}

	/** Windows hides directories whose name starts with a dot; we want the user to find ours */
	public static void ensureNotHidden(File file) {
		if (isWindows() && file.isHidden()) {
			try {
				Files.setAttribute(file.toPath(), "dos:hidden", false);
			} catch (IOException e) {
				throw ExceptionUtil.wrap(e);
			}
		}
	}

	public static void moveToSubDir(File file, String subDir) {
		File dir = ensureDir(new File(file.getAbsoluteFile().getParentFile(), subDir));
		try {
			Files.move(file.toPath(), new File(dir, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw ExceptionUtil.wrap(e);
		}
	}

	/** walks the tree under dir: accepted directories are entered, accepted files processed */
	public static void process(FileVisitor visitor, File dir) {
		File[] files = dir.listFiles(visitor);
		if (files == null)
			return;
		for (File file : files) {
			if (file.isDirectory()) {
				process(visitor, file);
			} else {
				try {
					visitor.processFile(file);
				} catch (Exception e) {
					throw ExceptionUtil.wrap(e);
				}
			}
		}
	}

	public static List<File> getDirs(String path) {
		File[] dirs = new File(path).listFiles(File::isDirectory);
		return dirs == null ? new ArrayList<File>() : new ArrayList<File>(Arrays.asList(dirs));
	}

	/** the files of the directory with the extension */
	public static List<File> getFiles(String path, String extension) {
		File[] files = new File(path).listFiles(f -> f.isFile() && f.getName().endsWith("." + extension));
		return files == null ? new ArrayList<File>() : new ArrayList<File>(Arrays.asList(files));
	}

	/** a file url for a file that exists, otherwise null */
	public static URL createURL(String path) {
		File file = new File(path);
		if (!file.exists())
			return null;
		try {
			return file.toURI().toURL();
		} catch (MalformedURLException e) {
			throw ExceptionUtil.wrap(e);
		}
	}

	public static String getCannonicalPath(File file) {
		try {
			return file.getCanonicalPath();
		} catch (IOException e) {
			return file.getAbsolutePath();
		}
	}

	public static String toString(File file) {
		return getCannonicalPath(file);
	}

	/** name with the characters no file system allows replaced */
	public static String sanitizeFilename(String name) {
		return name.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1F]", "_").trim();
	}
}
