package eye.util;

import java.io.File;
import java.io.FileFilter;

/**
 * Visits a directory tree (see FileUtil.process): accept picks the files and
 * directories to visit, processFile handles each accepted file.
 */
public abstract class FileVisitor implements FileFilter {

	@Override
	public abstract boolean accept(File file);

	public abstract void processFile(File file) throws Exception;
}
