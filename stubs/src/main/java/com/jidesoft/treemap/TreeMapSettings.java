// Stand-in for JIDE's commercial com.jidesoft.treemap.TreeMapSettings: which fields group, size, colour and
// label the cells, with which layout algorithm and rendering.
package com.jidesoft.treemap;

import java.util.List;

public interface TreeMapSettings {

	TreeMapFieldSettings getFieldSettings(TreeMapField field);

	List<TreeMapField> getGroupByFields();

	void setGroupByFields(TreeMapField... fields);

	TreeMapField getSizeField();

	void setSizeField(TreeMapField field);

	TreeMapField getColorField();

	void setColorField(TreeMapField field);

	TreeMapField getLabelField();

	void setLabelField(TreeMapField field);

	AbstractAlgorithm getAlgorithm();

	void setAlgorithm(AbstractAlgorithm algorithm);

	Rendering getRendering();

	void setRendering(Rendering rendering);
}
