/*
 * Wraps an EyeRef, a reference to a record of a fixed EyeType, as a field value. Both constructors
 * start it with an empty EyeRef of that type, and clear does the same, while populate with a null
 * node leaves no value at all. The record getters read fields of the current ref, and
 * getRecordLabel reshapes its label for display. toHtml emits a field only once the label, record
 * label and record id are all present.
 */
package eye.page.stock;

import eye.transfer.EyeData;
import eye.transfer.EyeType;
import eye.util.HtmlUtil;
import eye.util.event.HandlerRegistration;
import eye.vodel.FieldVodel;
import eye.vodel.event.ValueChangeEvent;

public class RefVodel extends FieldVodel<EyeRef> {

	public EyeType recordType;
	/** appended to label */
	public String suffix;
	public String filter;
	/** no eraser */
	public boolean supressClear;
	/** uses the parent's scrolling if set to true */
	public boolean useParentScroll;

	public RefVodel(String name, EyeType type) {
		this.recordType = type;
		setLocal(true); // never persisted
		setName(name);
		assert getName() != null;
		assert name != null;
		setValue(new EyeRef(type), false);
	}

	public RefVodel(String name, String filter) {
		this(name, EyeType.macro);
		this.filter = filter;
		setLabel(filter);
		setDefaultContent("Add " + filter);
	}

	@Override
	public HandlerRegistration addValueChangeHandler(ValueChangeEvent.ValueChangeHandler handler) {
		return super.addHandler(handler, ValueChangeEvent.ValueChangeHandler.class);
	}

	@Override
	public boolean beginNormalize() {
		// Normalizing makes the field non-local, undoing the constructor's setLocal(true); the
		// method always returns true.
		setLocal(false);
		super.beginNormalize();
		return true;
	}

	/** user or default clears */
	public void clear(boolean userInput) {
		// Resets to a fresh empty ref of recordType rather than to null, so isEmpty then depends
		// on EyeRef.isEmpty.
		setValue(new EyeRef(recordType), userInput);
	}

	public void copyFrom(HasAccountPage other) {
		setValue(new EyeRef(other), false);
	}

	public void copyFrom(RefVodel other) {
		setValue(other.getValue(), false);
	}

	public void fireChangeEvent() {
		fireEvent(new ValueChangeEvent(false));
	}

	public EyeData getRecordData() {
		return getValue().recordData;
	}

	public String getRecordDescription() {
		return getValue().recordDescription;
	}

	/** Short internal reference to record */
	public Long getRecordId() {
		EyeRef ref = (EyeRef) getValue();
		if (ref == null) {
			return null;
		}
		return ref.getRecordId();
	}

	public String getRecordLabel() {
		if (getValue() == null) {
			return null;
		}

		String label = getValue().recordLabel;
		if (label == null) {
			return getClass().getName() + " instance";
		}
		// Keeps only the text after the last colon, so "Sector: Tech" with suffix "Tear Sheet"
		// gives "Tech Tear Sheet"; a label that already ends with the suffix is left unchanged.
		if (label.contains(":")) {
			label = label.substring(label.lastIndexOf(":") + 1).trim(); // strip the category
		}
		if (suffix != null && !label.endsWith(suffix)) {
			label += " " + suffix;
		}
		return label;
	}

	public String getRecordName() {
		return getValue().recordName;
	}

	public boolean isEmpty() {
		return (getValue() == null || getValue().isEmpty());
	}

	/** pass null to clear */
	public final void populate(LoadTreeVodel.LoadNode newValue,
	        boolean userInput) {
		if (newValue == null) {
			// A null node clears to no value at all, unlike clear(); getRecordData,
			// getRecordDescription and getRecordName need a non-null value.
			super.setValue(null, userInput);
		} else {
			setValue(newValue.createRef(), userInput);
		}
	}

	@Override
	public void populate(String toParse) {
		throw new IllegalStateException( "Not supported");
	}

	@Override
	public void toHtml(StringBuilder accum) {
		if (getValue() == null || getLabel() == null
		        || getRecordLabel() == null || getRecordId() == null) {
			return;
		}

		HtmlUtil.emitField(getLabel(), getRecordDescription(), accum);
	}
}
