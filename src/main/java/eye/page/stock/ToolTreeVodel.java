/*
 * Builds the drag-source tree of editor tools: property nodes grouped under category nodes,
 * operator nodes, and user formula (macro) nodes copied from the navigation home. The constructor
 * calls initData, which readies NavService, adds properties at once, and queues operators and
 * formulas through NavService.addPending. updateFormulas drops the top-level macro nodes and
 * copies them again. OpNode, PropNode and VarNode extend ToolNode, which marks them as not
 * first-level. Each reports its EyeType and sets search text from the item it wraps.
 */
package eye.page.stock;

import eye.prop.OpType;
import eye.prop.Prop;
import eye.prop.PropLookupService;
import eye.swing.LazyAction;
import eye.transfer.EyeType;
import eye.util.NamedMap;
import eye.util.ObjectUtil;
import eye.vodel.common.screen.controltree.ControlNode;
import eye.vodel.common.screen.controltree.ControlTreeVodel;
import eye.vodel.event.VodelRefreshEvent;
import eye.vodel.term.MinionOp;
import eye.vodel.term.OpService;
import eye.vodel.term.Operator;
import eye.vodel.term.TermVodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ToolTreeVodel extends ControlTreeVodel {

    /**
     * Whether to include internal formulas, as against user maintained formulas. This is false by default.
     */
    public static boolean INCLUDE_INTERNAL_FORMULAS = false;

    /**
     * Two checks pick one of four styles: operator or not, and institutional or not. For example,
     * an institutional non-operator prop gets institutionalProperty.
     */
    private static Style getPropStyle(Prop target) {
        if (target instanceof Operator) {
            if (target.isInstitutional) {
                return Style.institutionalOp;
            }
            return Style.op;
        }
        if (target.isInstitutional) {
            return Style.institutionalProperty;
        }
        return Style.property;
    }

    public ToolTreeVodel() {
        setToolTip("<h2>Drag items into your editor.</h2>"
                + "<b>Properties </b><br/>"
                + "Properties pertain to a security. Many are items "
                + "that you would find on or balance sheet or "
                + "ticker summary. For example "
                + "<pre>  Close, EPS_1Q, or Sales_1Q. </pre><b>Operators</b><br/>"
                + "Operators allow you to create powerful expressions from your properties. "
                + "For example "
                + "<pre>  Close > Open\n  classify as Dairy Products </pre>");
        searchHint = "Search for operators/properties";
        initData();
    }

    /**
     * Add all the known operators
     */
    public void addOps() {
        // Callers must have NavService ready and the user props table loaded.
        assert NavService.get().isReady();
        assert PropLookupService.get().isUserPropsTableLoaded();

        // The action is built with 1000 and runs associateOpsWithExamples; no reference to it is
        // kept, so any scheduling is up to LazyAction.
        new LazyAction(1000) {

            @Override
            public void run() {
                NavService.get().associateOpsWithExamples();
            }

            @Override
            public String toString() {
                return "associateOpsWithExamples";
            }

        };

        List<Operator> ops = OpService.get().getOpList();

        // Passing b before a puts common ops ahead of uncommon ones. Within the same group, ops
        // are first compared by whether their label starts with a letter, then by label.
        ops.sort((a, b) -> {

            // Sort common ops first
            int check = ObjectUtil.compare(b.frequency.isCommon(), a.frequency.isCommon());
            if (check == 0) {

                boolean isAlphaA = StringUtils.isAlpha(a.getLabel().subSequence(0, 1));
                boolean isAlphaB = StringUtils.isAlpha(b.getLabel().subSequence(0, 1));
                if (isAlphaA == isAlphaB) {
                    return ObjectUtil.compare(a.getLabel(), b.getLabel());
                } else {
                    return ObjectUtil.compare(isAlphaA, isAlphaB);
                }

            } else {
                return check;
            }
        });

        // Hidden operators and MinionOps are skipped; the rest go directly under root.
        for (Operator op : ops) {

            if (op.isHidden()) {
                continue;
            }
            if (op instanceof MinionOp) {
                continue;
            }

            addOp(op, root);
        }

    }

    public void addProps() {
        // Maps a category name to its node, so each category gets one node, created the first time
        // it is met.
        HashMap<String, ControlNode> catMap = new HashMap<>();
        assert PropLookupService.get().isUserPropsTableLoaded();
        NamedMap<Prop> map = PropLookupService.get().getProps(OpType.wildcardOp);
        assert map.getSize() > 0;

        List<Prop> sorted = new ArrayList<>();

        for (Prop target : map) {
            if (!target.isHidden()) {
                sorted.add(target);
            }
        }

        for (Prop target : map) {
            if (target.isHidden()) {
                continue;
            }

            Prop.PropCat cat = target.category;

            ControlNode propNode = new PropNode(target);

            // Props with a category go under that category's node; uncategorized props are added
            // at the top level.
            if (cat != null) {
                ControlNode parent = catMap.get(cat.getName());
                if (parent == null) {
                    // The overridden search hook captures target, the first visible prop met in
                    // this category, so the category's search text includes that prop's keywords.
                    parent = new ControlNode(Style.propertyRoot, cat.getLabel(), cat.getLabel(), cat.getDescription()) {

                        // This lets us search across keywords
                        @Override
                        protected void addToSearchText(StringBuilder primary) {
                            if (target.keywords != null) {
                                primary.append(" ").append(target.keywords);
                            }
                        }
                    };
                    parent.setType(EyeType.Prop);
                    catMap.put(cat.getName(), parent);
                    addNode(parent);
                }
                parent.add(propNode);
            } else {
                addNode(propNode);
            }
        }

    }

    public void initData() {
        // Nav must be ready before addProps runs, because the user's props come with the
        // explorer's items.
        NavService.get().ready(); // the user's props come with the explorer's items
        addProps();
        // Operators and formulas are added later through NavService's pending queue, not during
        // construction.
        NavService.get().addPending(() -> {
            addOps();
            addFormulas();
        });
    }

    public void updateFormulas() {
        // After a removal, i is decremented so the child that shifts into slot i is checked too.
        // For example, with macros at 2 and 3, removing 2 moves the old 3 to 2, and the loop
        // revisits 2.
        for (int i = 0; i < root.getChildCount(); i++) {
            ControlNode child = root.getChildAt(i);
            if (EyeType.macro.equals(child.getType())) {
                root.remove(i);
                i--;
            }
        }

        addFormulas();
        // Refreshes with DATA after the formulas are added again.
        refresh(VodelRefreshEvent.DATA);
    }

    protected void addOp(Operator op, ControlNode opNodeParent) {
        OpNode opChild = new OpNode(op);
        opNodeParent.add(opChild);
    }

    private void addFormulas() {
        // Copies macro items from the nav home into this tree. The filter drops non-leaf items
        // whose description contains "Used Internally" unless INCLUDE_INTERNAL_FORMULAS is set;
        // leaf items always pass.
        NavService.get().ensureHome().copy(this, EyeType.macro, input -> {

            if (!input.isLeaf() && input.getDescription().contains("Used Internally")) {
                if (!INCLUDE_INTERNAL_FORMULAS) {
                    return false;
                }
            }
            return true;
        });
    }

    public class OpNode extends ToolNode {

        public Operator op;

        public OpNode(Operator op) {
            super(getPropStyle(op));
            this.op = op;

            // A name containing "-" becomes the node name with "_" and "-" turned into spaces, for
            // example "a-b_c" becomes "a b c". Other ops use their label.
            if (op.getName().contains("-")) {
                setName(op.getName());
                if (getName().length() > 1) {
                    setName(getName().replaceAll("[_-]", " "));
                }
            } else {
                setName(op.getLabel());

            }
            // Without a description, the signature is used as the description; with one, the bold
            // signature becomes the label. A synonym, if present, is prefixed to the description.
            String desc = op.getDescription();
            if (desc == null) {
                desc = op.getSignature();
            } else {
                setLabel("<b>" + op.getSignature() + "</b>");
            }
            if (op.syn != null) {
                desc = "synonym for: " + op.syn + "<br/>" + desc;
            }
            setDescription(desc);

            createSearchText();
        }

        @Override
        public EyeType getType() {
            return EyeType.Op;
        }

        @Override
        protected void addToSearchText(StringBuilder primary) {
            // Appends the synonym, then a comma and the keywords, each only when not null.
            if (op.syn != null) {
                primary.append(op.syn);
            }

            if (op.keywords != null) {
                primary.append("," + op.keywords);
            }
        }
    }

    public class PropNode extends ToolNode {

        public Prop prop;

        public PropNode(Prop target) {
            super(getPropStyle(target));
            prop = target;
            setLabel(target.getName());
            setDescription(target.getDescription());
            // Uses the prop's time label when the node's parent is not root and the prop has both
            // a time label and a category; otherwise it uses the tree name, which must not be
            // null.
            if (getParent() != root && prop.getTimeLabel() != null && prop.category != null) {
                setName(prop.getTimeLabel());
            } else {
                assert prop.getTreeName() != null : prop + " has no short label";
                setName(prop.getTreeName());
            }

            createSearchText();
        }

        @Override
        public void createSearchText() {
            // The primary search is name, label and keywords joined by spaces; the description is
            // the secondary search.
            StringBuilder accum = new StringBuilder();
            accum.append(prop.getName());

            if (prop.getLabel() != null) {
                accum.append(" ").append(prop.getLabel());
            }

            if (prop.keywords != null) {
                accum.append(" ").append(prop.keywords);
            }
            setPrimarySearch(accum.toString());
            setSecondarySearch(prop.getDescription());
        }

        @Override
        public EyeType getType() {
            return EyeType.Prop;
        }

        public boolean isInsitutional() {
            // True for either of the two institutional styles.
            return style == Style.institutionalOp || style == Style.institutionalProperty;
        }
    }

    public abstract class ToolNode extends ControlNode {

        public ToolNode(Style style) {
            super(style);
        }

        @Override
        public boolean isFirstLevel() {
            return false;
        }
    }

    public class VarNode extends ToolNode {

        public TermVodel vodel;

        VarNode(TermVodel target) {
            super(Style.var);
            assert target.getName() != null;
            vodel = target;
            setLabel(target.getName());
            // The stored description is cleared; getDescription and getName read the wrapped term
            // each time, so they follow its changes.
            setDescription(null);
            setPrimarySearch(target.getName());
        }

        @Override
        public String getDescription() {
            return vodel.toPrettyString();
        }

        @Override
        public String getName() {
            return vodel.getName();
        }

        @Override
        public EyeType getType() {
            return EyeType.macro;
        }

    }
}
