/*
 * A single-line text field that normalizes user-typed text and validates it. setValue trims user
 * input and turns blank text into null; values set by code are stored as given. validate skips
 * empty values, then checks the optional regular-expression format, the maximum length and the
 * minimum length in that order, returning the first failure message, before falling through to
 * StringVodel's required check.
 */
package eye.vodel.common;

import eye.EyeConstants;
import eye.util.ObjectUtil;
import eye.util.StringUtil;
import eye.vodel.validation.ValidationConstants;

/**
 * A Vodel whose value is usually displayed in a single-line input box.
 * 
 */
public class TextBoxVodel extends StringVodel {

    public static String EMAIL_REG_EX = "\\b[\\w.%-+]+@[-.\\w]+\\.[A-Za-z]{2,4}\\b";

    private String format;

    /**
     * Returned as is when format fails to match; it may be null if setFormat was given a null
     * message.
     */
    private String formatErrorMessage;

    /**
     * Zero or less disables the check, and zero is the default.
     */
    private int maxLength;

    private int minLength;

    /**
     * Can only change before rendering; see setValueUpdatedOnKeyEvent.
     */
    private boolean valueUpdatedOnKeyEvent;

    public TextBoxVodel() {

    }

    public TextBoxVodel(String name) {
        setName(name);
    }

    public TextBoxVodel(String name, String initValue) {
        setName(name);
        // Passing userInput false stores the initial value untrimmed.
        setValue(initValue, false);
    }

    public String getFormat() {
        return format;
    }

    public String getFormatErrorMessage() {
        return formatErrorMessage;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public int getMinLength() {
        return minLength;
    }

    public boolean isValueUpdatedOnKeyEvent() {
        return valueUpdatedOnKeyEvent;
    }

    public void setFormat(String format, String errorMessage) {
        this.format = format;
        this.formatErrorMessage = errorMessage;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public void setMinLength(int minLength) {
        this.minLength = minLength;
    }

    /**
     * For user input, non-empty content is trimmed, and content that is empty
     * after trimming is set to null.
     */
    @Override
    public void setValue(String content, boolean userInput) {
        // The comparison uses the raw, untrimmed text: with current value "abc", input "abc " is
        // not equal, so it is trimmed to "abc" and still passed on to super.setValue.
        if (ObjectUtil.equals(content, getValue())) {
            return;
        }
        if (userInput) {
            // Whitespace-only input such as "   " trims to an empty string and is stored as null,
            // the same as empty input.
            if (StringUtil.notEmpty(content)) {
                content = content.trim();
                if (content.length() == 0) {
                    content = null;
                }
            } else {
                content = null;
            }
        }
        super.setValue(content, userInput);
    }

    /**
     * Set this to true when the data is supposed to be refreshed on every key
     * press. This is useful when the data is used to drive a change to the
     * view.
     */
    public void setValueUpdatedOnKeyEvent(boolean updateValueOnKeyPress) {
        // Returning early here lets a call that changes nothing succeed even after rendering, when
        // assertNotRendered would otherwise apply.
        if (valueUpdatedOnKeyEvent == updateValueOnKeyPress) {
            return;
        }
        assertNotRendered();
        valueUpdatedOnKeyEvent = updateValueOnKeyPress;
    }

    @Override
    protected String validate(String value) {
        // Empty values skip the format and length checks; whether an empty value is allowed is
        // left to the required check in super.validate.
        if (StringUtil.notEmpty(value)) {
            if (StringUtil.notEmpty(format)) {
                // String.matches must match the whole value, not just a part of it.
                if (!value.matches(format)) {
                    return formatErrorMessage;
                }
            }

            if (maxLength > 0) {
                // For example, with maxLength 5 the value "abcdef" (6 characters) fails here
                // before minLength is looked at.
                if (value.length() > maxLength) {
                    return EyeConstants.getMsg(ValidationConstants.INPUT_BOX_MAX_CHARS, getLabel(),
                            String.valueOf(maxLength));
                }
            }

            if (minLength > 0) {
                if (value.length() < minLength) {
                    return EyeConstants.getMsg(ValidationConstants.INPUT_BOX_MIN_CHARS, getLabel(),
                            String.valueOf(minLength));
                }
            }
        }
        return super.validate(value);
    }
}
