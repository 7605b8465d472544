package eye.vodel.common.screen.controltree;

import com.google.common.base.Predicate;

import eye.transfer.EyeType;
import eye.util.Namable;
import eye.util.StringUtil;
import eye.util.charactoristic.Lambda;
import eye.util.collection.ListUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * This class represents a generic leaf or control tree item. All leafs have text
 * to present as the leaf. subclasses have additional fields as needed. It is
 * populated by populating ControlTreeVodel
 */
public class ControlNode extends DefaultMutableTreeNode implements Namable, Iterable<ControlNode>, Comparable<ControlNode> {

    /** longer explanatory text, also used as the secondary search text */
    private String description;

    public ControlTreeVodel.Style style;

    private String label;
    private String name;
    public boolean internal;
    private EyeType type;

    /**
     * text to match 'closed' perspective content.
     */
    public String closedContent;
    /**
     * this is an internal redundant structure that holds the search text in lower case.
     */
    private String primarySearch;
    /**
     * this is an internal redundant structure that holds the secondary search text in lower case.
     * It is the description, when there is one.
     */
    private String secondarySearch;
    /** 10 means not included by the current filter */
    public int searchLevel = 10;
    /**
     * set when this node matched a search so it is shown open
     */
    public boolean openInSearch;
    /** user opened this item to play with it */
    private boolean userOpened;
    /**
     * used to rank default order
     */
    public int initRank;

    /**
     * This constructor is generally just used by the ControlTreeVodel's populated
     * method to provide a group of leaves.
     */
    public ControlNode(ControlTreeVodel.Style style) {
        this.style = style;
    }

    public ControlNode(ControlTreeVodel.Style style, String name) {
        this(style);
        setName(name);
        // The node is its own user object.
        userObject = this;
    }

    public ControlNode(ControlTreeVodel.Style style, String label, String description) {
        this(style, label, null, description);
    }

    /**
     * The label argument becomes the name and the title becomes the label; description may be
     * null.
     */
    public ControlNode(ControlTreeVodel.Style style, String label, String title, String description) {
        this(style, label);
        setLabel(title);
        setDescription(description);
    }

    public void addCategory(ControlNode customAction) {
        add(customAction);
    }

    /**
     * Applies the function to descendants, not to this node. A child's subtree is visited only
     * when the function returns true for that child.
     */
    public void apply(Lambda<ControlNode> function) {
        assert function != null;
        // if we applied to ancestors we could not remove ancestors
        for (ControlNode child : this) {
            if (function.apply(child)) {
                child.apply(function);
            }
        }
    }

    /**
     * recursively test everything from here down.
     * Children already included are not traversed again.
     */
    public void applyFilter(Filter filter) {
        // 10 means not yet included. A matching child takes the filter level for its whole subtree
        // and counts once in filtered. A non-matching child is searched further down.
        assert filter != null;
        for (ControlNode child : this) {
            if (child.searchLevel != 10)
                continue;// already passed - do not re-apply
            if (child.searchLevel == 10 && filter.include(child)) {
                child.setSearchLevel(filter.level);
                filter.filtered++;
            } else {
                // if self and parent are both hit, just include self, not children
                child.applyFilter(filter);

            }
        }
    }

    /**
     * sort by search level, then by type, and if tied by initial rank.
     */
    @Override
    public final int compareTo(ControlNode o) {
        // Lower search levels sort first. Type decides only when both types are set and differ.
        if (searchLevel != o.searchLevel)
            return Integer.compare(searchLevel, o.searchLevel);
        if (getType() != null && getType() != o.getType() && o.getType() != null)
            return getType().compareTo(o.getType());
        // to make sorting consistent, compare rank without regard to sign
        return Integer.compareUnsigned(initRank, o.initRank);
    }

    /**
     * this produces a new node with copies of the children accepted by include.
     * used to create a non-destructive filtered copy of the portion of the tree needed by a
     * perspective. If null, copy everything
     *
     * @param include
     * @return
     */
    public ControlNode copy(Predicate<ControlNode> include) {
        // The clone starts with no parent or children and keeps this node's fields, including
        // search text. A rejected child drops its whole subtree.
        ControlNode copy = (ControlNode) clone();
        for (int i = 0; i < getChildCount(); i++) {
            ControlNode child = getChildAt(i);
            if (include == null || include.apply(child)) {
                ControlNode childCopy = child.copy(include);
                copy.add(childCopy);
            }
        }
        return copy;
    }

    /**
     * this is done when the node is attached to a parent, if no search text exists yet
     */
    public void createSearchText() {
        // Name, then subclass additions, then label, lower-cased. For example, name "save" with
        // label "Save File" gives "save save file".
        StringBuilder start = new StringBuilder();
        start.append(getName());
        addToSearchText(start);
        if (getLabel() != null) {
            start.append(" " + getLabel());
        }
        setPrimarySearch(start.toString());
        if (getDescription() != null) {
            setSecondarySearch(getDescription());
        }
    }

    @Override
    public ControlNode getChildAt(int index) {
        return (ControlNode) super.getChildAt(index);
    }

    /**
     * this is the text used as the secondary search of the item.
     *
     * @return
     */
    public String getDescription() {
        return description;
    }

    @Override
    public String getLabel() {
        return label;
    }

    /**
     * get all descendants, no matter how deeply buried, that are leaves
     *
     * @return
     */
    public <X extends ControlNode> List<X> getLeaves() {
        // Breadth-first; this node itself is returned if it has no children.
        List accum = new ArrayList();
        Enumeration<TreeNode> e = breadthFirstEnumeration();
        while (e.hasMoreElements()) {
            ControlNode control = (ControlNode) e.nextElement();
            if (control.isLeaf())
                accum.add(control);
        }
        return accum;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * @return null if this node is not inside a tree with a root node
     */
    public ControlTreeVodel getOwner() {
        TreeNode parent = getParent();
        if (parent == null)
            return null;
        // Climbs until a RootNode; a detached branch yields null.
        while (!(parent instanceof ControlTreeVodel.RootNode)) {
            parent = parent.getParent();
            if (parent == null)
                return null;// will return null if we have a clone not yet added to tree (for search)
        }
        ControlTreeVodel.RootNode root = (ControlTreeVodel.RootNode) parent;
        return root.getOwner();
    }

    public String getPrettyDescription() {
        return getDescription();
    }

    public String getPrimarySearch() {
        return primarySearch;
    }

    public String getSecondarySearch() {
        return secondarySearch;
    }

    public EyeType getType() {
        return type;
    }

    public boolean isFirstLevel() {
        return getParent() == null || ((ControlNode) getParent()).isRoot();
    }

    /**
     * is this node satisfying the filter?
     *
     * @return
     */
    public boolean isIncluded() {
        return searchLevel < 10;
    }

    public boolean isSecondLevel() {
        TreeNode x = getParent();
        return x instanceof ControlNode && ((ControlNode) x).isFirstLevel();
    }

    public boolean isUserOpened() {
        return userOpened;
    }

    @Override
    public Iterator<ControlNode> iterator() {
        // The children vector stays null until the first add, so an empty iterator is returned
        // instead.
        if (children == null)
            return ListUtil.EMPTY_LIST.iterator();
        Iterator iter = children.iterator();
        return iter;
    }

    public Iterator leafIterator() {
        // Same leaves as getLeaves, but in depth-first order.
        Enumeration<TreeNode> e = depthFirstEnumeration();
        List<ControlNode> accum = new ArrayList();
        while (e.hasMoreElements()) {
            ControlNode next = (ControlNode) e.nextElement();
            if (next.isLeaf()) {
                accum.add(next);
            }
        }
        return accum.iterator();
    }

    /**
     * longer text to present to user as an explanation.
     *
     * @param description
     */
    public void setDescription(String description) {
        this.description = description;
    }

    public void setLabel(String title) {
        this.label = title;
    }

    public void setName(String item) {
        this.name = item;
    }

    @Override
    public void setParent(MutableTreeNode newParent) {
        super.setParent(newParent);
        // Search text is built only on first attach. Later name or label changes do not update it.
        if (primarySearch == null) {
            createSearchText();
        }
        assert primarySearch != null : this + " should not have a null search text, parent:" + newParent;
    }

    public void setPrimarySearch(String primarySearch) {
        // Null or empty text is stored unchanged; anything else is lower-cased.
        if (StringUtil.hasContent(primarySearch)) {
            primarySearch = primarySearch.toLowerCase();
        }
        this.primarySearch = primarySearch;
    }

    /**
     * Make this the search level for this node and all descendants
     *
     * @param includedLevel
     * @return
     */
    public int setSearchLevel(int includedLevel) {
        // Every node in the subtree gets the level. The enumeration also visits this node, so a
        // lone leaf returns 2.
        searchLevel = includedLevel;
        int accum = 1;
        Enumeration<TreeNode> e = breadthFirstEnumeration();
        while (e.hasMoreElements()) {
            ControlNode control = (ControlNode) e.nextElement();
            control.searchLevel = includedLevel;
            accum++;
        }
        // Having a section match (even on name) makes content visible.
        if (includedLevel == 10) {
            openInSearch = false;
        } else {
            openInSearch = true;
        }
        return accum;
    }

    public void setSecondarySearch(String secondarySearch) {
        if (StringUtil.hasContent(secondarySearch)) {
            secondarySearch = secondarySearch.toLowerCase();
        }
        this.secondarySearch = secondarySearch;
    }

    public void setType(EyeType type) {
        this.type = type;
    }

    public void setUserOpened(boolean userOpened) {
        this.userOpened = userOpened;
    }

    /**
     * sorts the children by their natural order (see compareTo)
     */
    public void sort() {
        // Natural order from compareTo; a node with no children is left alone.
        if (children != null) {
            children.sort(null);
        }
    }

    public void sort(Comparator<ControlNode> b) {
        if (children != null) {
            Collections.sort((java.util.List) children, b);
        }
    }

    @Override
    public String toString() {
        return getName();

    }

    /**
     * hook for subclasses to add to the primary search text. empty here
     *
     * @param primary
     */
    protected void addToSearchText(StringBuilder primary) {

    }

    /**
     * level is given to matching nodes; filtered counts the matched subtrees.
     */
    public static abstract class Filter {
        int filtered;
        int topFiltered;
        int level;

        public abstract boolean include(ControlNode node);

    }

}
