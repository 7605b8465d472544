package eye.util.swing;

import eye.util.ClassLoaderUtil;
import eye.util.ExceptionUtil;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;

import net.coobird.thumbnailator.Thumbnails;
import net.coobird.thumbnailator.geometry.Positions;

import org.apache.commons.collections4.map.AbstractReferenceMap;
import org.apache.commons.collections4.map.ReferenceMap;
import org.filthy.RomainImageUtil;

/**
 * Caches the icon and the buffered images
 * 
 */
public class ImageUtil {

	/**
	 * Strong cache: entries stay until clear(); keys are a location, or a location plus sizes.
	 */
	private static Map<String, ImageIcon> icons = new HashMap<String, ImageIcon>();
	
	/**
	 * WeakMap has the benefit of unreferenced icons
	 * getting GCd. This is nice for more intermediate icons.
	 * 
	 * You cannot cache an infinite number of strong reference icons w/o
	 * blowing the heap.
	 */
	private static final Map<String, ImageIcon> WEAK_ICONS = new ReferenceMap<String, ImageIcon>(AbstractReferenceMap.ReferenceStrength.HARD, AbstractReferenceMap.ReferenceStrength.WEAK);
	/**
	 * Decoded images keyed by location; values are weakly held, so they may be collected and then
	 * reloaded.
	 */
	private static Map<String, BufferedImage> bufferedImages = new ReferenceMap<String, BufferedImage>(AbstractReferenceMap.ReferenceStrength.HARD, AbstractReferenceMap.ReferenceStrength.WEAK);
	
	/**
	 * Scale factor applied to requested icon sizes when greater than 1.
	 */
	public static float scale = 1.0f;
	
	/**
	 * Clear all the saved icons
	 */
	public static void clear() {
		icons.clear();
		bufferedImages.clear();
		WEAK_ICONS.clear();
	}
	
	
	/**
	 * crop and return the image about the center.
	 * @param file
	 * @return
	 */
	public static ImageIcon getCroppedIcon(String file, int width, int height) {
		try {
			URL url = getUrl(file);
			// Not cached: each call reads and crops the resource again, keeping the center region.
			BufferedImage img = Thumbnails.of(url).crop(Positions.CENTER).size(width, height).asBufferedImage(); 
			return new ImageIcon( img);
		} catch (IOException e) {
			throw ExceptionUtil.wrap( e);
		}
	}

	
	public static ImageIcon getIcon(String urlLoc) {
		// Unscaled icon, cached strongly under the plain location.
		ImageIcon icon = icons.get(urlLoc);
		if (icon != null) {
			return icon;
		}
		URL url = getUrl(urlLoc);
		
	
		icon = new ImageIcon(url);
		icons.put(urlLoc, icon);
		return icon;		
	}
	
	/**
	 * image will take up a max 'width', height follows proportionally
	 * 
	 * The images are strongly cached. For more intermediate images, call getUnscaledIcon directly
	 * @return
	 */
	public static ImageIcon getIcon(String urlLoc, int width) {
		return getScaledIcon(urlLoc, width, -1);
	}
	
	/**
	 * Width is limited by both the width and maxHeight
	 * @return
	 */
	@Deprecated
	public static ImageIcon getProportionIcon(String urlLoc, int width, int maxHeight) {
		if (urlLoc == null) {
			return null;
		}
		// Scale applies only above 1; smaller values are ignored.
		if (scale > 1) {
			width = (int) ( width * scale);
			maxHeight = (int) ( maxHeight* scale);
		}
		// The "_U_" suffix keeps these keys apart from getUnscaledIcon keys for the same sizes.
		String key = urlLoc + "___" + width + "___" + maxHeight+"_U_";
		ImageIcon icon = icons.get( key);
		if (icon == null) {
			BufferedImage image = getImage(urlLoc);
			image = getUnscaledImage( image, width, maxHeight);
			icon = new ImageIcon(image);
			icons.put( key, icon);
		}
		return icon;		
	}
	
	/**

	 * Only height or width can be specified -- the other -1'ed 
	 * @param urlLoc
	 * @param width
	 * @param height
	 * @return
	 */
	public static ImageIcon getScaledIcon(String urlLoc, int width, int height) {
		
		// With scale 1.5, width 100 becomes 150, while a height of -1 stays -1 because the cast
		// truncates -1.5 toward zero.
		if (scale > 1) {
			width = (int) ( width * scale);
			height = (int) ( height* scale);
		}
		
		
		return getUnscaledIcon( urlLoc, width, height, true);
	}
	
	/**
	 * Only height or width can be specified -- the other -1'ed 
	 * @param urlLoc - can be null
	 * @param width
	 * @param height
	 * @return
	 */
	public static ImageIcon getUnscaledIcon(String urlLoc, int width, int height, boolean useStrongMap) {
		
		if (urlLoc == null) {
			return null;
		}
		
		// The weak map lets icons be collected once no caller holds them.
		Map<String, ImageIcon> caching = useStrongMap ? icons : WEAK_ICONS;
		
		String key = urlLoc + "___" + width + "___" + height;
		ImageIcon icon = caching.get(key);
		if (icon == null) {
			BufferedImage image = getImage(urlLoc);
			image = getUnscaledImage( image, width, height);
			icon = new ImageIcon(image);		
			caching.put(key, icon);
		}
		return icon;
	}

	
	
	protected static BufferedImage getImage(String urlLoc) {
		// On a miss, loads through getUrl; an IOException is rethrown wrapped.
		BufferedImage image = bufferedImages.get( urlLoc);
		if (image == null) {
			URL url = getUrl(urlLoc);
			try {
				image = RomainImageUtil.loadCompatibleImage( url);
				bufferedImages.put(urlLoc, image);
			} catch (IOException e) {
				throw ExceptionUtil.wrap( e);
			}
		}
		return image;
		
	}
	
	/**
	 * A negative width is derived from maxHeight, and height follows width's ratio. A positive
	 * maxHeight then caps it. Example: 200x100 image, width -1, maxHeight 50 gives 100x50.
	 */
	protected static BufferedImage getUnscaledImage(BufferedImage image, int width, int maxHeight) {
		int realWidth = image.getWidth();
		assert realWidth != 0;
		if (width < 0) {
			width = (int) (realWidth * (maxHeight / (float) image.getHeight()));
		}
		float percent =  width / (float) realWidth;
		int height = image.getHeight();
		assert height != 0;
		height = (int) (height * percent);
		assert height != 0 : percent + " of " + height;
		if (maxHeight > 0) {
			if (height > maxHeight) {
				height = Math.min(height, maxHeight);					
			}
		}
		try {
			// Thumbnails.size keeps the aspect ratio and fits the image inside width x height.
			return Thumbnails.of( image).size( width, height).asBufferedImage();
		} catch (IOException e) {
			throw ExceptionUtil.wrap( e);
		}			
	}
	
	/**
	 * Appends ".png" when the last segment has no extension, and prefixes "lib/images/" when there
	 * is no '/'. Example: "star" becomes "lib/images/star.png".
	 */
	private static URL getUrl(String urlLoc) {
		
		int endOfPath = Math.max(urlLoc.lastIndexOf( "/"), urlLoc.lastIndexOf( "/"));
		int lastDot = urlLoc.lastIndexOf(".");
		if (lastDot == -1 || lastDot  < endOfPath) {				
			urlLoc = urlLoc + ".png";
		}

		if (endOfPath == -1) {
			urlLoc =  "lib/images/" +urlLoc;	
		}
		
		
		URL url = ClassLoaderUtil.getResourceAsURL( urlLoc);
		return url;
	}
	
	
}
