package eye.vodel.common;

import eye.util.event.HandlerRegistration;
import eye.vodel.event.ValueChangeEvent;

/**
 * A TextBoxVodel with multiple lines ... note this is HTML
 */
public class TextAreaVodel extends TextBoxVodel {

    public final static String PROGRAM_REF = "programRef";

    private int characterWidth = 80;

    /* The number of visible lines to display. */
    private int visibleLines = 5;

    public boolean isHtml;

    public boolean usePopup = true;

    public boolean delegateMouseScroll;

    /**
     * Only this constructor turns HTML on; the other constructors leave isHtml false.
     */
    public TextAreaVodel() {
        isHtml = true;
    }

    public TextAreaVodel(String name) {
        super(name);
    }

    public TextAreaVodel(String label, String defParams) {
        super(label, defParams);
    }

    @Override
    public HandlerRegistration addValueChangeHandler(ValueChangeEvent.ValueChangeHandler handler) {
        return addHandler(handler, ValueChangeEvent.ValueChangeHandler.class);
    }

    public int getCharacterWidth() {
        return characterWidth;
    }

    public int getVisibleLines() {
        return this.visibleLines;
    }

    /** Sets the number of characters who can fit into one row */
    public void setCharacterWidth(int cwidth) {
        // Width and line count can only change before rendering; assertNotRendered guards this.
        assertNotRendered();
        characterWidth = cwidth;
    }

    /**
     * Sets the number of visible text lines.
     */
    public void setVisibleLines(int visibleLines) {
        assertNotRendered();
        this.visibleLines = visibleLines;
    }

}
