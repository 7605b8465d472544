// Stand-in for JIDE's commercial com.jidesoft.chart.fit.PolynomialFitter: least-squares polynomial of a given
// degree. x is centred and scaled before solving the normal equations; singular data throws commons-math's
// SingularMatrixException.
package com.jidesoft.chart.fit;

import com.jidesoft.chart.model.ChartModel;
import com.jidesoft.chart.model.Chartable;
import com.jidesoft.range.Range;

import org.apache.commons.math.linear.Array2DRowRealMatrix;
import org.apache.commons.math.linear.LUDecompositionImpl;

public class PolynomialFitter implements CurveFitter {
	private final int degree;

	public PolynomialFitter(int degree) {
		this.degree = degree;
	}

	@Override
	public ChartModel performRegression(String name, ChartModel model, Range<?> xRange, int numPoints) {
		int n = model.getPointCount();
		double mean = 0, spread = 0;
		for (int i = 0; i < n; i++) {
			mean += model.getPoint(i).getX().position() / n;
		}
		for (int i = 0; i < n; i++) {
			spread = Math.max(spread, Math.abs(model.getPoint(i).getX().position() - mean));
		}
		final double center = mean, scale = spread == 0 ? 1 : spread;
		double[][] a = new double[degree + 1][degree + 1];
		double[] b = new double[degree + 1];
		for (int i = 0; i < n; i++) {
			Chartable p = model.getPoint(i);
			double u = (p.getX().position() - center) / scale, y = p.getY().position();
			if (Double.isNaN(u) || Double.isNaN(y)) {
				continue;
			}
			for (int r = 0; r <= degree; r++) {
				b[r] += Math.pow(u, r) * y;
				for (int c = 0; c <= degree; c++) {
					a[r][c] += Math.pow(u, r + c);
				}
			}
		}
		final Polynomial fit = new Polynomial(new LUDecompositionImpl(new Array2DRowRealMatrix(a)).getSolver().solve(b));
		Polynomial curve = new Polynomial(new double[0]) {
			@Override
			public double eval(double x) {
				return fit.eval((x - center) / scale);
			}
		};
		return LineFitter.createModel(name, curve, xRange, numPoints);
	}
}
