package eye.util.swing;

import eye.util.ExceptionUtil;
import eye.util.logging.Log;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JComponent;

/** Saves pictures of components to image files and the clipboard */
public class ScreenshotUtil {

	/** Size and file format of a screenshot */
	public static class Options {
		public static final Options currentSize = new Options(0, 1, "png");
		public static final Options highRes = new Options(0, 2, "png");
		public static final Options blog = new Options(900, 1, "jpg");
		public static final Options medium = new Options(600, 1, "jpg");
		public static final Options small = new Options(400, 1, "jpg");

		/** width of the image in pixels; 0 keeps the width of the component times scale */
		public final int width;
		public final double scale;
		/** image format name, as ImageIO knows it; also the file extension */
		public final String format;

		public Options(int width, double scale, String format) {
			this.width = width;
			this.scale = scale;
			this.format = format;
		}
	}

	public static void captureExternal(JComponent component, File file, boolean toClipboard) {
		captureExternal(component, file, null, toClipboard);
	}

	/**
	 * Paints the component into an image and saves it to file, in the format of
	 * the options or else of the file extension. Without options the image has
	 * the size of the component. A component that was never laid out (a lazy
	 * dock not shown yet) has nothing to show, so nothing is saved.
	 */
	public static void captureExternal(JComponent component, File file, Options options, boolean toClipboard) {
		layOut(component);
		if (component.getWidth() <= 0 || component.getHeight() <= 0) {
			Log.warning("No screenshot " + file + ": " + component.getClass().getSimpleName() + " has not been laid out yet");
			return;
		}
		BufferedImage image = paint(component, options == null ? Options.currentSize : options);
		String format = options != null ? options.format : getFormat(file);
		try {
			if (!ImageIO.write(image, format, file))
				throw new IOException("No image writer for " + format);
		} catch (IOException e) {
			throw ExceptionUtil.wrap(e);
		}
		Log.config("Saved screenshot " + file, Log.Cat.CAPTURE);
		if (toClipboard)
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new ImageSelection(image), null);
	}

	private static String getFormat(File file) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		return dot == -1 ? "png" : name.substring(dot + 1).toLowerCase();
	}

	private static BufferedImage paint(JComponent component, Options options) {
		double scale = options.width > 0 ? options.width / (double) component.getWidth() : options.scale;
		int width = (int) Math.round(component.getWidth() * scale);
		int height = (int) Math.round(component.getHeight() * scale);
		// no alpha, so that it can be written as jpg too
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		try {
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, width, height);
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
			g.scale(scale, scale);
			component.paint(g);
		} finally {
			g.dispose();
		}
		return image;
	}

	/** Lays out what changed since the last layout (a dock just shown, a header just hidden): painting needs the sizes */
	private static void layOut(Component component) {
		Component top = null;
		for (Component c = component; c != null; c = c.getParent()) {
			if (!c.isValid())
				top = c;
		}
		if (top != null)
			top.validate();
	}

	private static class ImageSelection implements Transferable {
		private final BufferedImage image;

		ImageSelection(BufferedImage image) {
			this.image = image;
		}

		@Override
		public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
			if (!isDataFlavorSupported(flavor))
				throw new UnsupportedFlavorException(flavor);
			return image;
		}

		@Override
		public DataFlavor[] getTransferDataFlavors() {
			return new DataFlavor[] { DataFlavor.imageFlavor };
		}

		@Override
		public boolean isDataFlavorSupported(DataFlavor flavor) {
			return DataFlavor.imageFlavor.equals(flavor);
		}
	}
}
