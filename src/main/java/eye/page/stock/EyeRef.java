/*
 * Holds a lightweight reference to a stored record (type, id, name, label, description and
 * optional data) that pages and lists pass around. The constructors fill it from a record, a page,
 * a type or plain strings, and put fills it field by field from server data. Equality uses only
 * data and id, so a relabelled ref still matches; ordering goes by type, label, name and id.
 * inferOpType guesses boolean or numeric from a label.
 */
package eye.page.stock;

import eye.prop.OpType;
import eye.transfer.EyeRecord;
import eye.transfer.EyeType;
import eye.util.ExceptionUtil;
import eye.util.NamedObject;
import eye.util.ObjectUtil;
import eye.util.StringUtil;
import eye.vodel.term.TermVodel;

/**
 * Identifies a specific Eye artifact, for easy rendering and passing around as
 * a live object
 * 
 * Some mix of a Vodel and FetchRecord with a tiny bit of extra
 * 
 * maps well to a Object ref name, id
 * 
 *
 */
public class EyeRef extends NamedObject implements Cloneable,
		Comparable<EyeRef> {

	public String recordDescription;
	public String recordLabel;
	public Long recordId;
	public String recordName;
	public EyeRecord recordData;
	public EyeType recordType;
	public String recordAccount;
	public boolean hasVars;

	/**
	 * Description and data stay null here.
	 */
	public EyeRef(EyeRecord record, EyeType type) {
		this.recordLabel = record.getLabel();
		this.recordId = record.getId();
		this.recordName = record.getName();
		recordType = type;
	}

	public EyeRef(EyeType typeAndName) {
		// The type's name serves as both type and name.
		this(typeAndName.name(), typeAndName.name());
	}

	public EyeRef(EyeType type, String name) {
		this(type.name(), name);
		
	}

	/**
	 * Takes id, label, type and the summary description from the page as they are now.
	 */
	public EyeRef(HasAccountPage page) {
		setRecordId(page.getRecordId());
		this.recordDescription = page.summary.description.getValue();
		this.recordLabel = page.getLabel();
		this.recordType = page.getRecordType();
	}

	public EyeRef(String typeAndName) {
		this(typeAndName, typeAndName);
	}

	public EyeRef(String name, Long id, String label, String description) {
		set(name, label, description);
		setRecordId(id);
		
	}

	public EyeRef(String type, String name) {
		// EyeType.valueOf throws IllegalArgumentException when the string is not a type name.
		this.recordType = EyeType.valueOf(type);
	}

	/**
	 * Returns a best guess for the corresponding operation
	 * 
	 * 
	 */
	public static OpType inferOpType(String formulaLabel) {
		// Trimmed label, matched in lower case: "isRising" or "Highest Volume" start with listed
		// words and "Up?" ends with "?", so all give boolOp; "Price" gives numOp.
		formulaLabel = formulaLabel.trim();
		if (StringUtil.startsWith(formulaLabel.toLowerCase(), "is,high,low,rebalance,not,has".split(","))
				|| formulaLabel.endsWith("?")) {
			return OpType.boolOp;
		} else {
			return OpType.numOp;
		}
	}

	@Override
	public int compareTo(EyeRef other) {
		// A null argument sorts before this ref; equal types fall through to label, then name,
		// then id.
		if (other == null) {
			return 1;
		} else {
			int result = ObjectUtil.compare(recordType, other.recordType);
			if (result == 0) {
				result = ObjectUtil.compare(recordLabel, other.recordLabel);
			}
			if (result == 0) {
				result = ObjectUtil.compare(recordName, other.recordName);
			}
			if (result == 0) {
				result = ObjectUtil.compare(recordId, other.recordId);
			}
			return result;
		}
	}

	// ------------------- actions

	public EyeRef copy() {
		try {
			return (EyeRef) clone();
		} catch (CloneNotSupportedException e) {
			throw ExceptionUtil.wrap(e);
		}
	}

	@Override
	public boolean equals(Object other) {
		if (other == this) {
			return true;
		} else if (!(other instanceof EyeRef)) {
			return false;
		} else {
			EyeRef otherRef = (EyeRef) other;
			// labels are not compared, so a ref can be relabelled
			// to reflect the latest one in the server

			boolean dataEquals = ObjectUtil.equals(recordData, otherRef.recordData);
			if (!dataEquals) {
				return false;
			}
			

				return ObjectUtil.equals(recordId, otherRef.recordId);
			
		}
	}

	@Override
	public String getLabel() {
		return recordLabel;
	}

	/**
	 * The description, with variables rendered as labels when the ref has any
	 */

	public String getPrettyDescription() {
		if (hasVars) {
			return TermVodel.getLabel(recordDescription);
		}
		return recordDescription;
	}

	public Long getRecordId() {
		return recordId;
	}

	// ------------------- misc
	@Override
	public int hashCode() {
		// Falls back to identity hash when there is no id.
		return recordId == null ? super.hashCode() : recordId.intValue();
	}

	/**
	 * Returns a best guess for the corresponding operation
	 */
	public OpType inferOpType() {
		return inferOpType(getLabel());
	}

	public boolean isEmpty() {
		// A ref with neither id nor label counts as empty even if other fields are set.
		return recordId == null && recordLabel == null;
	}

	/** for setting stuff form server */
	public void put(String key, Object value) {
		// Keys are label, name, id, description and data; id must be a Number, data an EyeRecord,
		// and any other key throws IllegalStateException.
		if (key.equals("label")) {
			recordLabel = value.toString();
		} else if (key.equals("name")) {
			recordName = value.toString();
			assert !recordName.contains("<");
		} else if (key.equals("id")) {
			setRecordId(((Number) value).longValue());
		} else if (key.equals("description")) {
			recordDescription = value.toString();
		} else if (key.equals("data")) {
			recordData = (EyeRecord) value;
		} else {
			throw new IllegalStateException(key + " not supported for refs");
		}
	}

	// ----------------- data

	public void setRecordId(Long recordId) {
		this.recordId = recordId;
	}

	@Override
	public String toHandle() {
		// Label "Growth" with id 42 gives "Growth[42]"; no label and no id gives "unknown".
		String handle = recordLabel == null ? "unknown" : recordLabel;
		if (recordId != null) {
			handle += "[" + recordId + "]";
		}
		return handle;
	}

	@Override
	public String toString() {
		return toHandle();
	}

	// ------------------- util

	@Override
	protected String getTypeSuffix() {
		return "Ref";
	}

	private void set(String name, String label) {
		recordName = name;
		recordLabel = label;
	}

	private void set(String name, String label, String description) {
		set(name, label);
		this.recordDescription = description;
	}

}
