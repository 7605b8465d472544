/*
 * Log scale that accepts values down to -100 by shifting them up 100 before taking log10;
 * inverseTransform subtracts the 100 again. For example, 0 maps to 2 and back to 0, and -100 maps
 * to negative infinity, which inverts to -100.
 */
package eye.swing.common.graph;

import com.jidesoft.chart.model.InvertibleTransform;

import eye.service.ServiceEnv;
import eye.util.NumberUtil;

class LogTransform implements InvertibleTransform<Double> {
    private boolean negativeWarning;

    public LogTransform() {
    }

    /**
     * Round-trip check from -100 to 2000 in steps of 0.1; it throws on the first value that does
     * not come back equal.
     */
    public static void main(String... strings) {
    	LogTransform t = new LogTransform();
    	for (double i = -100; i < 2000; i+= .1) {
    		double transformed = t.transform(i);
    		double inverse = t.inverseTransform(transformed);
    		if (!NumberUtil.equal(i, inverse)) {
    			throw new RuntimeException(i + " did not transform correctly, answer was " + i + "->" + transformed + " -> " + inverse);
    		}
    	}
    }
    
	/* (non-Javadoc)
	 * @see com.jidesoft.chart.model.Transform#inverseTransform(java.lang.Object)
	 */
	public Double inverseTransform(Double pos) {
	    double d = Math.pow(10, pos)-100;

		return d;
	}

	/* (non-Javadoc)
	 * @see com.jidesoft.chart.model.Transform#transform(java.lang.Object)
	 */
	public Double transform(Double pos) {
		// Null, NaN and values below -100 all map to 0, the position of -99; the warning is
		// reported only once per instance.
		if (pos == null || (pos < -100) || pos.isNaN()) {
			if (!negativeWarning) {
				negativeWarning = true;
				ServiceEnv.report("When using log scale, negative numbers below -100 are rounded up to -100");
			}
			return 0d;
		}

		double newPos = pos + 100;
	    newPos = Math.log10(newPos);

		return newPos;
	}
}
