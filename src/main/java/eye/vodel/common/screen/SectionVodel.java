package eye.vodel.common.screen;

import eye.vodel.Vodel;
import eye.vodel.common.LayoutVodel;

/**
 * A section of the screen that
 * allows placement of controls by grid
 *
 */
public class SectionVodel extends LayoutVodel {
    /**
     * Grid setting for placing controls in this section.
     */
    public int grid;

    /**
     * do nothing so grids with no children do not disappear
     */
    @Override
    public void removeIfEmpty() {
    }

    /**
     * Unlike buttons, a section accepts any child vodel.
     */
    @Override
    protected boolean isAllowed(Vodel child) {
        return true;
    }
}
