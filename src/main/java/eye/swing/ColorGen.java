/*
 * Holds a palette of base colors and shades derived from it, and hands colors out either by
 * even/odd index or in turn for each target. The varargs constructor fills all five arrays; the
 * string constructor parses space-separated codes and leaves tabs and backgrounds null. The
 * even/odd methods read only entries 0 and 1.
 */
package eye.swing;

import com.jidesoft.utils.ColorUtils;

import java.awt.Color;

public class ColorGen {
    private final Color[] colors;
	private final Color[] dark;
	private final Color[] tabs;
	private final Color[] darkTabs;
	private final Color[] backgrounds;
    private int next;
    private Object lastUsed;

    public ColorGen(Color... colors) {
    	
        this.colors = colors;
        // Each derived array is a clone whose entries are replaced by getDerivedColor at factor
        // .44 (dark), .4 (tabs) or .3 (darkTabs); every backgrounds entry gets one fixed decoded
        // color.
        dark = colors.clone();
        for (int i = 0; i < dark.length; i++) {
            dark[i] = ColorUtils.getDerivedColor(colors[i], .44f);
        }
        tabs = colors.clone();
        for (int i = 0; i < dark.length; i++) {
            tabs[i] = ColorUtils.getDerivedColor(colors[i], .4f);
        }
        darkTabs = colors.clone();
        for (int i = 0; i < dark.length; i++) {
            darkTabs[i] = ColorUtils.getDerivedColor(colors[i], .3f);
        }

        backgrounds = colors.clone();
        for (int i = 0; i < dark.length; i++) {
        	backgrounds[i] = Color.decode("#E1DDED");
        }

	}

    public ColorGen(String colorText) {
    	// Splits on single spaces; each token must be a code Color.decode accepts, such as
    	// "#336699", or a NumberFormatException is thrown.
    	String[] cols = colorText.split(" ");
    	colors = new Color[cols.length];
    	for (int i = 0; i < colors.length; i++) {
			colors[i] = Color.decode(cols[i]);
		}
        dark = colors.clone();
        for (int i = 0; i < dark.length; i++) {
            dark[i] = ColorUtils.getDerivedColor(colors[i], .44f);
        }
        tabs = null;
        darkTabs = colors.clone();
        for (int i = 0; i < dark.length; i++) {
            darkTabs[i] = ColorUtils.getDerivedColor(colors[i], .3f);
        }

        backgrounds = null;

	}
    /**
     * Even indexes give entry 0 and odd ones entry 1, e.g. index 3 gives dark[1]; the palette
     * needs at least two colors.
     */
    public Color genDarkEvenOdd(final int index) {
		if (index % 2 == 0)
            return dark[0];

        return dark[1];
    }
	
    public Color genDarkTabEvenOdd(final int index) {
		if (index % 2 == 0)
            return darkTabs[0];

        return darkTabs[1];
    }

    public Color genEvenOdd(final int index) {
		if (index % 2 == 0)
            return colors[0];

        return colors[1];
    }

    public Color genTabEvenOdd(final int index) {
		if (index % 2 == 0)
            return tabs[0];

        return tabs[1];
	}
    public  Color genVerticalBackground(final int index) {
		if (index % 2 == 0)
			return backgrounds[0];

		return backgrounds[1];
	}

	/**
     * cycle through the colors, restarting when the target changes
     */
    public Color next(Object target) {
        // Targets are compared by identity; a new target restarts at the first color.
        if (target != lastUsed) {
            next = 0;
            lastUsed = target;
        }
        // Past the last color the counter wraps: with three colors and one target, calls give
        // colors 0, 1, 2, 0.
        if (next < colors.length)
            return colors[next++];
        next = 0;
        return next(target);
    }

}
