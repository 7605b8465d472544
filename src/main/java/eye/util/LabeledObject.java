/*
 * NamedObject that adds a label and a description; toString falls back from label to name to the
 * simple class name.
 */
package eye.util;

public abstract class LabeledObject extends NamedObject
{
	private String label;

	protected String description;

	public String getDescription() {
		return description;
	}

	@Override
	public String getLabel()
	{
		return label;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setLabel(String label)
	{
		this.label = label;
	}

	public void toPrettyString(String prefix, StringBuilder buf)
	{
		// The label is appended as it is, so a null label prints as "null".
		buf.append(prefix).append(getName()).append(" ").append(label);
	}

	public String toString()
	{
		if (getLabel() != null) return getLabel();
		if (getName() != null) return getName();
		return getClass().getSimpleName();
	}
}
