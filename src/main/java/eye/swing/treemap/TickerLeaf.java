package eye.swing.treemap;

import com.jidesoft.treemap.AbstractTreeMapNode;
import com.jidesoft.treemap.TreeMapField;

import eye.swing.Styles;

import java.util.Collections;

/**
 * A leaf in a tree map.  Can see the tree map model, so that it knows which vodel to consult
 */
public class TickerLeaf<T extends TickerTreeMapModel> extends AbstractTreeMapNode {

    public int index;
    public int rowId;
    public String detail;
    public String tooltipTitle;
    public String value;

    /**
     * With no live view or vodel, the leaf keeps index and rowId 0 and null strings.
     * TickerLabelRenderer skips a null value.
     */
    public TickerLeaf(T mapModel, int index) {
        super(mapModel);
        if (mapModel.view == null || mapModel.view.vodel == null || mapModel.view.vodel.killed) {
            return;
        }

        this.index = index;

        // index is the position in the view; rowId is the source id used for lookups.
        this.rowId = mapModel.view.getRowIndex(index);

        String company = (String) mapModel.view.getSource().getValueById(rowId, "Company");
        detail = "(" + (String) (mapModel.view.getSource().getValueById(rowId, "Company")) + ")";

        tooltipTitle = Styles.Fonts.s6(company + "(" + this.getLabelName() + ")") + "<div/>";
        this.value = getLabelName();
    }

    /**
     * Adds a child node to this node. This node won't have children.
     *
     * @param node the node to be added.
     */
    @Override
    public void add(AbstractTreeMapNode node) {
        // Leaves never take children.
        throw new IllegalStateException();
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }

        if (object == null || getClass() != object.getClass()) {
            return false;
        }

        TickerLeaf leafTreeMapNode = (TickerLeaf) object;

        // Equal only on the same model instance, row and index. hashCode uses index alone, which
        // stays consistent with this.
        return rowId == leafTreeMapNode.rowId && _model == leafTreeMapNode._model
                && index == leafTreeMapNode.index;
    }

    @Override
    public AbstractTreeMapNode getChild(Object key) {
        throw new IllegalStateException();
    }

    @Override
    public int getChildCount() {
        return 0;
    }

    @Override
    public Iterable getChildren() {
        return Collections.EMPTY_LIST;
    }

    @Override
    public TreeMapField getChildrenGroupByField() {
        return null;
    }

    @Override
    public TreeMapField getGroupByField() {
        return null;
    }

    /**
     * Returns the node name which is primitive type. For data model, the node name is the object. For preload model, the node name is row index.
     *
     * @return the node name.
     */
    @Override
    public Object getNodeName() {
        return index;
    }

    @Override
    public int getRow() {
        return index;
    }

    @Override
    public double getSize() {
        double size = super.getSize();
        // Every leaf gets at least size 1, so zero or negative sizes still take some area.
        size = Math.max(size, 1);
        return size;
    }

    @Override
    public int hashCode() {
        return index;
    }

    /**
     * Returns true if this node is a leaf.
     *
     * @return true or false.
     */
    @Override
    public boolean isLeaf() {
        return true;
    }

}
