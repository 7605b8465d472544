package eye.vodel.school;

import eye.vodel.term.PageSummaryVodel;

/** Summary dock for simulation pages.
 */
public class SimPageSummaryVodel extends PageSummaryVodel {

/**
 * This passes the default description straight to PageSummaryVodel.
 */
public SimPageSummaryVodel(String newDefaultDescription) {
	super(newDefaultDescription);
	}

}
