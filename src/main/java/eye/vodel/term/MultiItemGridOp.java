/*
 * Boss operator whose children form a fixed sequence of item operators, one per slot, always laid
 * out vertically. onBecome reuses or wraps the old children slot by slot, then pads missing slots
 * with fresh items. validate checks each child against its slot's item. Indexes past the last item
 * map to the last item, so all extra children use it.
 */
package eye.vodel.term;

import eye.prop.OpType;

import java.util.ArrayList;
import java.util.List;

/**
 * Operator that has multiple items which have sets of locked items
 */
public class MultiItemGridOp extends AbstractBossOp {

  private List<MinionItemOp> items = new ArrayList<>();

  public MultiItemGridOp(String name, String defaultVar, OpType returnType, String syn, MinionItemOp ... items) {
    super(name, returnType, OpType.wildcardOp, syn, name);
    for (MinionItemOp item : items) {
      addItem(item);
    }

    String label = name.replace("-", " ");
    mustBeLocal = Boolean.FALSE;
    setLabel(label);
    defaultVarName = defaultVar;
    verticalLabel = label;
    setSignature(label);
    // Set from the constructor's items; items added later through addItem do not raise it.
    minArgs = items.length;
  }

  public void addItem(MinionItemOp item) {
    items.add(item);
    item.setBoss(this);

    // A default description is given only when the item has none.
    if (item.getDescription() == null) {
      item.setDescription("Used as an item for " + getLabel());
    }
  }

  @Override
  public void checkForVerticalLayout(TermVodel me) {
    me.verticalLayout = true;
  }

  @Override
  public TermVodel createChild(int index) {
    TermVodel child = new TermVodel();
    child.becomeOp(getItem(index));
    return child;
  }

  @Override
  public void typeCheck(TermVodel termVodel) {
    // allow anything for children
  }

  @Override
  protected TermVodel onBecome(TermVodel vodel, Operator oldOp) {
    vodel.verticalLayout = true;
    ArrayList<TermVodel> oldChildren = vodel.getChildren().copyList();
    vodel.getChildren().removeAll(false);

    // TODO: See if previous values follow the template
    assert vodel.getChildren().size() == 0;

    int oldIndex = 0;
    // With items A and B and old children x (already A) and y: x is kept as is and y is wrapped in
    // a new B term. A third old child would also be wrapped in B.
    for (int i = 0; i < oldChildren.size(); i++) {
      TemplateOp item = getItem(i);

      TermVodel oldChild = oldChildren.get(oldIndex);
      if (oldChild.op == item) {
        vodel.add(oldChild);
        oldIndex++;
      } else {
        TermVodel child = new TermVodel();
        child.add(oldChild);
        child.becomeOp(item);
        vodel.add(child);
        oldIndex++;
      }
    }

    // Pads trailing slots, so zero old children yields one fresh child per item.
    for (int i = vodel.getChildCount(); i < items.size(); i++) {
      vodel.add(createChild(i));
    }

    return vodel;
  }

  @Override
  protected String validate(TermVodel termVodel) {
    int index = 0;
    for (TermVodel child : termVodel.getChildren()) {
      if (child.op != getItem(index++)) {
        return getLabel() + " cannot directly contain " + child.getHandle();
      }
    }
    return null;
  }

  private TemplateOp getItem(int index) {
    // Clamps to the last item. With no items the index becomes -1 and get throws
    // IndexOutOfBoundsException.
    index = Math.min(index, items.size() - 1);
    return items.get(index);
  }
}
