// Stand-in for the Filthy Rich Clients sample class org.filthy.RomainImageUtil: loads an image into the pixel
// layout of the screen, so that drawing it needs no conversion.
package org.filthy;

import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;

public class RomainImageUtil {
	public static BufferedImage loadCompatibleImage(URL url) throws IOException {
		BufferedImage image = ImageIO.read(url);
		if (image == null)
			throw new IOException("Not an image: " + url);
		if (GraphicsEnvironment.isHeadless())
			return image;
		BufferedImage compatible = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
				.getDefaultConfiguration().createCompatibleImage(image.getWidth(), image.getHeight(),
						image.getColorModel().hasAlpha() ? Transparency.TRANSLUCENT : Transparency.OPAQUE);
		if (compatible.getColorModel().equals(image.getColorModel()))
			return image;
		Graphics2D g = compatible.createGraphics();
		g.drawImage(image, 0, 0, null);
		g.dispose();
		return compatible;
	}
}
