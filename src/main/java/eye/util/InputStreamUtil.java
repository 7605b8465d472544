package eye.util;

import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * issues with reading text properly via a stream.
 *
 *
 */
public class InputStreamUtil
{

	/**
	 * Returns the contents of the stream in a byte array.
	 *
	 * @param is
	 * @return byteArray
	 * @throws IOException
	 */
	public static byte[] getBytesFromInputStream(InputStream is) throws IOException
	{
		// Reads to the end of the stream; closing it stays with the caller.
		return ByteStreams.toByteArray(is);
	}

	public static String loadResource(Class clazz, String path)
	{
		URL url = clazz.getResource(path);
		// A relative path resolves against the package of clazz, an absolute one against the
		// classpath root.
		if (url == null) throw new FileUtil.NotFoundException("'" + path + "' does not exist in the same package as " + clazz.getPackage());
		String lines = loadResource(url);
		return lines;
	}

	public static String loadResource(Object source, String resource)
	{
		// Uses the runtime class, so a subclass in another package resolves against its own
		// package.
		return loadResource(source.getClass(), resource);
	}

	/**
	 * @return string lines contained in a local resource.
	 */
	public static String loadResource(String resourceName)
	{

		// Frame 1 is the direct caller, so the resource resolves relative to the calling class;
		// calling through another helper changes that class.
		StackTraceElement elem = new Exception().getStackTrace()[1];

		try
		{
			Class c = Class.forName(elem.getClassName());
			return loadResource(c, resourceName);

		}
		catch (ClassNotFoundException e)
		{
			throw ExceptionUtil.wrap(e);
		}
	}

	public static String loadResource(URL url)
	{
		try
		{
			return FileUtil.load(url.openStream());
		}
		catch (IOException e)
		{
			throw ExceptionUtil.wrap(e);
		}
	}

	public static InputStream toStream(File file)
	{
		try
		{
			return new FileInputStream(file);
		}
		catch (FileNotFoundException e)
		{
			throw ExceptionUtil.wrap(e);
		}
	}

	/** default = UTF8 */
	public static String toString(InputStream stream)
	{
		return toString(stream, true);
	}

	public static String toString(InputStream stream, boolean useUTF)
	{
		try
		{
			assert stream != null;
			byte[] fileData = getBytesFromInputStream(stream); //WARNING - this reads the entire thing into memory
			// ASCII when useUTF is false, UTF-8 otherwise.
			String encode = "ASCII";
			if (useUTF) encode = "UTF8";
			return new String(fileData, encode);
		}
		catch (Exception e)
		{
			// Any failure, including an unsupported charset name, is rethrown wrapped.
			throw ExceptionUtil.wrap(e);
		}
	}

}
