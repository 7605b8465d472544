/*
 * Text area field whose text is a list of numbers. Entries sit one per line or are separated by
 * spaces, and any line may carry a label as "label:value". Validation parses the whole text and
 * reports a bad entry through a UserParseException.
 */
package eye.vodel.common;

import eye.util.NumberUtil;
import eye.util.ObjectUtil;
import eye.util.StringUtil;
import eye.vodel.term.UserParseException;

import java.util.ArrayList;

public class DoubleListVodel extends TextAreaVodel {

	/**
	 * One parsed entry; entries order by value alone, and getLabel falls back to the formatted
	 * value when no label was given.
	 */
	public static class LabeledDouble implements Comparable<LabeledDouble> {

		private String label;
		public double      value;
		public String      pieColor;

		public LabeledDouble() {
		}

		public LabeledDouble(final double value) {
			this.value = value;
		}

		public LabeledDouble(final String label, final double value) {
			this(value);
			this.label = label;
		}

		public LabeledDouble(final String label, final double value, final String pieColor) {
			this(value);
			this.label = label;
			this.pieColor = pieColor;
		}

		public int compareTo(final LabeledDouble o) {
			return Double.compare(value, o.value);
		}

		public String getLabel() {
			if (label == null) {
				return ObjectUtil.format(value);
			}
			return label;
		}

		@Override
		public String toString() {
			if (label == null) {
				return value + "";
			}
			return label + ":" + value;
		}
	}

	/**
	 * Returns null for empty text. Commas are removed first, so "Rent:1,200" gives the label
	 * "Rent" and the value parsed from "1200". Lines are split on runs of newlines. A line with a
	 * colon yields one value, split at the first colon. Any other line is split on single spaces,
	 * so "3 4" yields two entries.
	 */
	public static ArrayList<LabeledDouble> calcDouble(String doubleValue) {
		if (StringUtil.isEmpty(doubleValue)) {
			return null;
		}
		doubleValue = doubleValue.replace(",", "");
		final String[] accum = doubleValue.split("[\n]+");
		final ArrayList<LabeledDouble> doubles = new ArrayList<LabeledDouble>();
		for (String item : accum) {
			if (StringUtil.hasContent(item)) {
				try {
					if (item.contains(":")) {
						final LabeledDouble target = new LabeledDouble();
						final int index = item.indexOf(":");
						target.label = item.substring(0, index);
						item = item.substring(index + 1);
						target.value = NumberUtil.parseWithUnits(item);
						doubles.add(target);
					} else {
						for (final String num : item.split(" ")) {
							final LabeledDouble target = new LabeledDouble();
							target.value = NumberUtil.parseWithUnits(num);
							doubles.add(target);
						}
					}
				} catch (final NumberFormatException e) {
					// Only a NumberFormatException is converted. For a labeled line the message
					// shows just the value part, because item was cut down to it.
					throw new UserParseException("We could not parse " + item);
				}
			}
		}
		return doubles;
	}

	public DoubleListVodel() {
		super();
		isHtml = false;
		setCharacterWidth(6);
		setVisibleLines(10);
	}

	public DoubleListVodel(final String name) {
		super(name);
		isHtml = false;
		setCharacterWidth(6);
		setVisibleLines(10);
	}

	public ArrayList<LabeledDouble> getDouble() {
		return calcDouble(getValue());
	}

	@Override
	public String validate(final String value) {
		final String validate = super.validate(value);
		if (validate != null) {
			return validate;
		}
		// throws a UserParseException if the value cannot be parsed
		calcDouble(value);
		return null;
	}
}
