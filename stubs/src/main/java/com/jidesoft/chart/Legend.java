// Stand-in for JIDE's commercial com.jidesoft.chart.Legend: a panel with an entry (swatch and label) for every
// model of its charts, less the excluded ones, followed by the items added by hand. Entries flow in one row
// (horizontal, 0 columns), one column (vertical, 0 columns) or a grid of the given number of columns.
package com.jidesoft.chart;

import com.jidesoft.chart.model.ChartModel;
import com.jidesoft.chart.style.ChartStyle;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class Legend extends JPanel {
	private final List<Chart> charts = new ArrayList<Chart>();
	private final Set<ChartModel> excluded = new HashSet<ChartModel>();
	private final List<LegendItem> items = new ArrayList<LegendItem>();
	private final boolean horizontal;

	public Legend() {
		this(true, 0);
	}

	public Legend(boolean horizontal, int columns) {
		this.horizontal = horizontal;
		setColumns(columns);
	}

	public void addChart(Chart chart) {
		charts.add(chart);
		updateLegend();
	}

	public void addExcludedModels(ChartModel model) {
		excluded.add(model);
		updateLegend();
	}

	public void addLegendItem(LegendItem item) {
		items.add(item);
		updateLegend();
	}

	public void setColumns(int columns) {
		setLayout(columns > 0 ? new GridLayout(0, columns) : horizontal ? new FlowLayout(FlowLayout.LEFT) : new GridLayout(0, 1));
		revalidate();
	}

	protected JLabel createLegendLabel(ChartModel model) {
		return new JLabel(model.getName());
	}

	protected JLabel createLegendLabel(String label) {
		return new JLabel(label);
	}

	protected LegendItem createModelLegendItem(final ChartModel model, final Chart chart) {
		ChartStyle style = chart.getStyle(model);
		final JLabel swatch = new JLabel(new Swatch(style == null ? Color.gray : style.getLineColor()));
		return new LegendItem<ChartModel, Chart>() {
			public Component getComponent() {
				return swatch;
			}

			public ChartModel getItem() {
				return model;
			}

			public String getLabel() {
				return model.getName();
			}

			public Chart getSource() {
				return chart;
			}
		};
	}

	protected void updateLegend() {
		removeAll();
		for (Chart chart : charts) {
			for (ChartModel model : chart.getModels()) {
				if (!excluded.contains(model)) {
					addEntry(createModelLegendItem(model, chart).getComponent(), createLegendLabel(model));
				}
			}
		}
		for (LegendItem item : items) {
			addEntry(item.getComponent(), createLegendLabel(item.getLabel()));
		}
		revalidate();
		repaint();
	}

	private void addEntry(Component component, JLabel label) {
		JPanel entry = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
		entry.setOpaque(false);
		entry.add(component);
		entry.add(label);
		add(entry);
	}

	private static class Swatch implements Icon {
		private final Color color;

		Swatch(Color color) {
			this.color = color;
		}

		public void paintIcon(Component c, Graphics g, int x, int y) {
			g.setColor(color);
			g.fillRect(x, y + getIconHeight() / 2 - 1, getIconWidth(), 3);
		}

		public int getIconWidth() {
			return 12;
		}

		public int getIconHeight() {
			return 10;
		}
	}
}
