/*
 * One homework requirement: minimum, maximum and result boxes, an export checkbox, and fields
 * recording the table type and label. All keys are built as "meta-…-" plus the requirement name.
 * init must run before report, because report uses the boxes it creates. report stores the actual
 * value and writes pass or fail lines into a shared HomeworkReport, updating its criteria and
 * failure counts.
 */
package eye.vodel.school;

import eye.transfer.EyeType;
import eye.util.NumberUtil;
import eye.vodel.FieldVodel;
import eye.vodel.Vodel;
import eye.vodel.common.CheckBoxVodel;
import eye.vodel.common.DoubleVodel;
import eye.vodel.common.TextBoxVodel;

/**
 * This represents an overall requirement for a homework. 
 */
public class HomeReqVodel extends Vodel {
	public DoubleVodel max;
	public DoubleVodel min;
	/** This is set by report()
	*/
	public DoubleVodel result;
	public HomeReqsVodel master;
	public CheckBoxVodel export;
	public TextBoxVodel tableInfo;
	public EyeType type;
	public String instructions;
	
	/**
	 * Creates the minimum, maximum and result boxes for the named requirement
	 */
	public void init (String name, String label, String instructions, EyeType type) {
		// Example: name "std" gives keys meta-min-std, meta-max-std, meta-homework-std,
		// meta-export-std, meta-type-std and meta-label-std.
		setLabel(label);
		this.type = type;
		min= createPercentBox("meta-min-" + name, "Minimum:");  
		max= createPercentBox("meta-max-" + name, "Maximum:");  
		result = createPercentBox("meta-homework-" + name,  label);
		this.instructions = instructions;
		export = add(new CheckBoxVodel("meta-export-" + name, "Export"));
		
		// these are needed to determine what type of table to create from
		tableInfo  = add(new TextBoxVodel("meta-type-" + name));
		tableInfo.setValue(type.name(), false);
		TextBoxVodel tableLabel = add(new TextBoxVodel("meta-label-" + name));
		tableLabel.setValue(label, false);
	}
	
	/**
	 * Evaluates min and max relative to target, then reports the pass or fail in the SG report
	 * @param target
	 * @param report
	 */
	public void report (double target, HomeReqsVodel.HomeworkReport report) {
		// Stored without notification.
		result.setValue(target, false);

		Double minValue=min.getValue();
		Double maxValue=max.getValue();
		// A zero or null bound counts as unset.
		boolean useMax=NumberUtil.isNonZero(maxValue);
		boolean useMin=NumberUtil.isNonZero(minValue);
		boolean failed=false;
		boolean used=  useMax || useMin;

		// A requirement adds one criterion if either bound is set, and at most one failure even if
		// both bounds fail.
		if (used) { 
			report.numCriteria++;
		}
		// Example: max 0.05, min 0.01. A target of 0.03 gives two green lines and no failure; 0.06
		// fails the max and adds one failure. With both bounds 0, only the plain value line is
		// emitted.
		if (useMax) {
			if (target > maxValue) {
				report.emitFailed(getLabel() + " of " + type.format(target) + " greater then allowed " + type.format(maxValue)); 
				failed=  true;
			} else {
				report.emitLine("<font color=green>" +getLabel() + " of " + type.format(target) + " less than " + type.format(maxValue) + "</font>"); 
			}
		}
		if (useMin) {
			if (target < minValue) {
				report.emitFailed(getLabel() + " of " + type.format(target) + " less then required " + type.format(minValue)+ "</h3>");
				failed= true;
			} else {
				report.emitLine("<font color=green>" + getLabel() + " of " + type.format(target) + " greater than " + type.format(minValue)+ "</font>");
			}
		}
		if (failed) {
			report.failed++;
		} else {
			if (!used) {
				report.emitLine(getLabel() + " of " + type.format(target));
			}
		}
	}
	
	/**
	 * Box that starts at 0, meaning undefined. The type is read when formatting, so a later change
	 * to type changes the display.
	 */
	protected DoubleVodel createPercentBox (String name, String label) {
		DoubleVodel box= new DoubleVodel() {
			@Override
			public String formatValue() {
				Double val=(Double) getValue();
				// Null or zero shows as NaN formatted by the type, so undefined bounds do not read
				// as 0.
				if (val == null || val == 0) {
					val= Double.NaN;
				}
				return HomeReqVodel.this.type.format(val);
			}
		};
		add (box);
		box.setName(name);
		box.setLabel("<HTML><b>" + label+ "</b></body>");
		box.setToolTip(label  +  " allowed value. Use 0 to specify undefined"); 
		box.labelPos=FieldVodel.LabelPos.West;
		box.setValue(0d, false);
		return box;
	}
}
