/*
 * Builds a weighted grid operator whose term has a column row at index 0 and data rows after it;
 * each data row holds a boolean condition followed by numeric weights. The grid, ColsOp and RowOp
 * keep the rows aligned with the column row: adding a column cell adds a matching cell to each
 * data row, and a new data row is padded to the column count. Cells are ValueTermVodels whose
 * formatter parses and stores entries: GridColFormatter shows thresholds as "up to", and
 * GridRowFormatter also allows numeric props and named terms. COLS and ROWS are static and are
 * replaced by each WeightedGridOp constructor.
 */
package eye.vodel.term;

import eye.prop.OpType;
import eye.prop.Prop;
import eye.util.ObjectUtil;
import eye.util.UserException;
import eye.vodel.Vodel;
import eye.vodel.term.userparser.ValueParserService;

import java.util.Stack;

/**
 * A weighted grid: the first child holds the column thresholds, each further child is a row
 * made of a condition followed by one weight per column.
 */
public class WeightedGridOp extends AbstractBossOp {
		
	/**
	 * createChild and onBecome compare against whichever instances the latest WeightedGridOp
	 * constructor assigned.
	 */
	public static ColsOp COLS;
	public static RowOp ROWS;

	public WeightedGridOp() {
		super("weighted-grid-op", OpType.numOp, OpType.wildcardOp, null, "weighted");
		setVerticalThreshold(0);
		mustBeLocal = false;
		verticalLabel = "grid";
		defaultVarName = "weights";
		COLS = new ColsOp();
		ROWS = new RowOp();
	}

	@Override
	public TermVodel addArg(TermVodel parent, TermVodel child) {
		TermVodel newRow = super.addArg(parent, child);
		int colCount = parent.getChild(0).getChildCount();
		for (int i = newRow.getChildCount(); i < colCount; i++) {
			newRow.op.addArg(newRow, (TermVodel) newRow.getLastChild());
		}
		return newRow;
	}

	/*
	 * Index 0 is the column worker, every other index is a data row
	 */
	@Override
	public TermVodel createChild(int childIndex) {
		if (childIndex == 0) {
			return new TermVodel(COLS);
		} else {
			return new TermVodel(ROWS);
		}
	}

	/**
	 * Gets the cell of the grid, or null if it is not there
	 * 
	 * @param rowIndex zero based row index
	 * @param colX zero based column index
	 */
	public TermVodel getCell(TermVodel grid, int rowIndex, int colX) {
		// rowIndex addresses grid children directly, so 0 is the column row and data rows start at
		// 1.
		if (rowIndex >= grid.getChildCount() || rowIndex < 0) {
			return null;
		}
		TermVodel row = grid.getChild(rowIndex);
		if (colX >= row.getChildCount() || colX < 0) {
			return null;
		}
		return row.getChild(colX);
	}

	@Override
	protected TermVodel onBecome(TermVodel vodel, Operator oldOp) {
		if (vodel.getChildCount() > 0) {
			TermVodel col = (TermVodel) vodel.getChild(0);
			if (col.op != COLS) {
				// After clearing, the recursive call takes the empty branch and builds a fresh
				// grid.
				vodel.getChildren().removeAll(true);
				return onBecome(vodel, oldOp);
			} else {
				return vodel;
			}
		} else {
			TermVodel boss = vodel;
			TermVodel colRow = new TermVodel(COLS);
			boss.add(colRow);
			TermVodel row = new TermVodel();
			row.becomeOp(ROWS);
			boss.add(row);
			return boss;
		}
	}

	/**
	 * A row of the grid: the first child has its own type, the remaining children share the argument type and the
	 * formatter.
	 */
	public static abstract class AbstractRowOp extends AbstractSeqOp implements IsMinion {
		/**
		 * Type of the cell at index 0; every later cell uses argType.
		 */
		OpType first;
		/**
		 * Given to every cell after the first.
		 */
		public ValueFormatter formatter;

		public AbstractRowOp(String name, OpType first, OpType argType, ValueFormatter formatter) {
			super(name, OpType.stringOp, argType, null, "DUMMY");
			minArgs = 2;
			this.first = first;
			this.formatter = formatter;
			// Registers itself with OpService, so each new grid's row ops are registered too.
			OpService.register(this);
		}

		@Override
		public TermVodel addArg(/* row */TermVodel parent, TermVodel src) {
			int index = parent.getChildren().indexOf(src);
			TermVodel sibling = createChild(index + 1);
			parent.addAfter(src, sibling);
			return sibling;
		}

		@Override
		public boolean canWorkFor(Operator boss) {
			return boss instanceof WeightedGridOp;
		}

		@Override
		public TermVodel createChild(int childIndex) {
			// Cell 0 gets the first type and no formatter; later cells get argType and the row
			// formatter.
			ValueTermVodel child = new ValueTermVodel();
			if (childIndex == 0) {
				child.becomeOp(Ops.getValueFor(first));
			} else {
				child.becomeOp(Ops.getValueFor(argType));
				child.setCodedFormatter(formatter);
			}
			return child;
		}

		@Override
		public OpType getChildType(int index) {
			if (index == 0) {
				return first;
			} else {
				return argType;
			}
		}

		@Override
		public void toPrettyHString(TermVodel vodel, String prefix, StringBuilder accum, Stack<TermVodel> vars) {
			accum.append(prefix + " " + getLabel() + ":");
			boolean first = true;
			for (Vodel child : vodel) {
				if (first) {
					first = false;
				} else {
					accum.append("\t");
				}
				child.toPrettyString(prefix, accum);
			}
		}
		
		/**
		 *   Makes sure every child after the first uses this row's formatter
		 */
		@Override
		protected TermVodel onBecome(TermVodel vodel, Operator oldOp) {
			TermVodel checking = super.onBecome(vodel, oldOp);
			for (int i = 1; i < vodel.getChildCount(); i++) {
				ValueTermVodel child = (ValueTermVodel) vodel.getChild(i);
				if (child.codedFormatter != formatter) {
					child.setCodedFormatter(formatter);
				}
			}
			return checking;
		}
	}

	public static class ColsOp extends AbstractRowOp {

		public ColsOp() {
			super("cols-weighted-item", OpType.numOp, OpType.numOp, new GridColFormatter());
		}

		@Override
		public TermVodel addArg(TermVodel col, TermVodel child) {
			TermVodel added = super.addArg(col, child);
			int index = added.getIndex();
			TermVodel grid  = (TermVodel) col.getParent();
			assert grid.op instanceof WeightedGridOp;
			for (int i = 1; i < grid.getChildCount(); i++) {
				TermVodel row = grid.getChild(i);
				TermVodel sibling = row.getChild(index -1);
				row.op.addArg(row, sibling);
			}
			return added;
		}
	}

	public static class GridColFormatter extends GridEntryFormatter {

		@Override
		public String getFormattedValue(Object value) {
			if (value == null) {
				return "up to ?";
			}
			return "up to " + ObjectUtil.format(value);
		}
	}

	public static abstract class GridEntryFormatter implements ValueFormatter {

		@Override
		public boolean addSuggestions(TermSuggestor termSuggestor, String text) {
			return false;
		}

		@Override
		public String getFormattedValue(Object value) {
			return ObjectUtil.format(value);
		}

		@Override
		public String getLabel() {
			return "grid formatter";
		}

		@Override
		public boolean handles(Object obj) {
			// Strings are accepted for parsing, and numbers are stored directly.
			return obj instanceof String || obj instanceof Number;
		}

		@Override
		public TermVodel setValue(ValueTermVodel owner, Object value) {
			if (value == null) {
				owner.setRawValue(null, "?");
			} else if (value instanceof Number) {
				owner.setRawValue(value, getFormattedValue(value));
			} else if (value instanceof String) {
				Object answer = ValueParserService.get().parseValue(owner, (String) value);
				if (answer instanceof Number) {
					owner.setRawValue(answer, getFormattedValue(answer));
				} else {
					throw new UserException(value + " must be a number", true);
				}
			} else {
				throw new UserException("Sorry " + value + " is not supported", true);
			}
			return owner;
		}
	}

	public static class GridRowFormatter extends GridEntryFormatter {
		
		@Override
		public boolean handles(Object obj) {
			// Also accepts terms, so weights can refer to variables.
			return (obj instanceof TermVodel || super.handles(obj));
		}

		@Override
		public TermVodel setValue(ValueTermVodel owner, Object value) {
			if (value instanceof String) {
				Object result = ValueParserService.get().parseValue(owner, (String) value);
				if (result == null) {
					throw new UserException("Sorry, could not parse " + value, true);
				}
				value = result;
			} 
			if (value instanceof Prop) {
				Prop prop = (Prop) value;
				if (prop.opType == OpType.numOp) {
					owner.doSetValue(value);
					return owner;
				} else {
					throw new UserException("Sorry, must use a numeric property", false);
				}
			} else if (value instanceof ValueTermVodel) {
				ValueTermVodel vodel = (ValueTermVodel) value;
				if (vodel.getCurrentType() != OpType.numOp) {
					throw new UserException("Must evaluate to a number", true);
				}
				owner.doSetValue(value);
				return owner;
			} else if (value instanceof TermVodel) {
				TermVodel vodel = (TermVodel) value;
				if (vodel.getName() != null) {
					owner.doSetValue(vodel);
					return owner;
				} else {
					throw new UserException("Sorry, if you want a complex term, you must create a variable in another tab first", true);
				}
			} else {
				return super.setValue(owner, value);
			}
		}
	}

	
	public static class RowOp extends AbstractRowOp {

		public RowOp() {
			super("rows-weighted-item", OpType.boolOp, OpType.numOp, new GridRowFormatter());
		}

		@Override
		public TermVodel createChild(int childIndex) {
			TermVodel child = super.createChild(childIndex);
			// Weight cells start at 0, so a new row has no empty weights.
			if (childIndex > 0) {
				((ValueTermVodel)child).setValue(0, false);
			}
			return child;
		}
		
		@Override
		public boolean isVarArg() {
			return false;
		}
	}
}
