// Stand-in for JIDE's commercial com.jidesoft.treemap.DefaultTreeMapSettings: the settings of a
// DefaultTreeMapModel, telling its one listener (the model) of every change. Without an algorithm set, cells
// are laid out slice-and-dice along the longer side.
package com.jidesoft.treemap;

import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class DefaultTreeMapSettings implements TreeMapSettings {
	private final DefaultTreeMapModel<?> model;
	private final TreeMapFieldSettings defaultFieldSettings;
	private final Map<TreeMapField, TreeMapFieldSettings> fieldSettings = new HashMap<TreeMapField, TreeMapFieldSettings>();
	private List<TreeMapField> groupByFields = new ArrayList<TreeMapField>();
	private TreeMapField sizeField;
	private TreeMapField colorField;
	private TreeMapField labelField;
	private AbstractAlgorithm algorithm = new AbstractAlgorithm() {
		@Override
		public boolean doLayout(Shape shape, MutableTreeMapNode parent, MutableTreeMapNode[] children, double sumSize,
				TreeMapWorker worker) {
			Rectangle2D r = shape.getBounds2D();
			boolean across = r.getWidth() >= r.getHeight();
			double offset = 0;
			for (MutableTreeMapNode child : children) {
				double part = sumSize > 0 ? child.getSize() / sumSize : 1.0 / children.length;
				child.setShape(across ? new Rectangle2D.Double(r.getX() + offset * r.getWidth(), r.getY(), part * r.getWidth(), r.getHeight())
						: new Rectangle2D.Double(r.getX(), r.getY() + offset * r.getHeight(), r.getWidth(), part * r.getHeight()));
				offset += part;
			}
			return false;
		}
	};
	private Rendering rendering = RenderingFactory.FLAT;
	private ChangeListener listener;

	DefaultTreeMapSettings(DefaultTreeMapModel<?> model, ChangeListener listener) {
		this.model = model;
		this.listener = listener;
		defaultFieldSettings = createFieldSettings(null);
	}

	public TreeMapFieldSettings getDefaultFieldSettings() {
		return defaultFieldSettings;
	}

	public void removeTreeMapSettingsListener() {
		listener = null;
	}

	@Override
	public TreeMapFieldSettings getFieldSettings(TreeMapField field) {
		return fieldSettings.computeIfAbsent(field, f -> createFieldSettings(f));
	}

	private TreeMapFieldSettings createFieldSettings(TreeMapField field) {
		Aggregation aggregation = defaultFieldSettings == null ? AggregationFactory.AVERAGE_AGGREGATION : defaultFieldSettings.getAggregation();
		TreeMapFieldSettings s = new TreeMapFieldSettings(model, field, aggregation);
		s.addPropertyChangeListener(e -> changed(s));
		return s;
	}

	@Override
	public List<TreeMapField> getGroupByFields() {
		return groupByFields;
	}

	@Override
	public void setGroupByFields(TreeMapField... fields) {
		groupByFields = new ArrayList<TreeMapField>(Arrays.asList(fields));
		changed();
	}

	@Override
	public TreeMapField getSizeField() {
		return sizeField;
	}

	@Override
	public void setSizeField(TreeMapField sizeField) {
		this.sizeField = sizeField;
		changed();
	}

	@Override
	public TreeMapField getColorField() {
		return colorField;
	}

	@Override
	public void setColorField(TreeMapField colorField) {
		this.colorField = colorField;
		changed();
	}

	@Override
	public TreeMapField getLabelField() {
		return labelField;
	}

	@Override
	public void setLabelField(TreeMapField labelField) {
		this.labelField = labelField;
		changed();
	}

	@Override
	public AbstractAlgorithm getAlgorithm() {
		return algorithm;
	}

	@Override
	public void setAlgorithm(AbstractAlgorithm algorithm) {
		this.algorithm = algorithm;
		changed();
	}

	@Override
	public Rendering getRendering() {
		return rendering;
	}

	@Override
	public void setRendering(Rendering rendering) {
		this.rendering = rendering;
		changed();
	}

	private void changed() {
		changed(this);
	}

	/** Tells the listener; the source is the field settings that changed, else these settings. */
	private void changed(Object source) {
		if (listener != null) {
			listener.stateChanged(new ChangeEvent(source));
		}
	}
}
