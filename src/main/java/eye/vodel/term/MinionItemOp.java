/*
 * Item operator tied to up to two boss operators. setBoss records the first boss, and any later
 * call fills the second. onBecome rejects a term whose existing parent is not the first boss.
 * canBecome limits which terms may turn into this item.
 */
package eye.vodel.term;

import eye.prop.OpType;
import eye.util.UserException;

/**
 Operator that can only exist as a child of a specific term
 */
public class MinionItemOp extends MinionOp {

  private Operator boss;
  private Operator boss2;

  public MinionItemOp(String name, OpType returnType, String template) {
    super(name, returnType, template, null);
  }

  @Override
  public boolean canWorkFor(Operator boss) {
    // The first boss is compared with equals and the second by identity; if no boss was set, this
    // throws NullPointerException.
    return this.boss.equals(boss) || boss2 != null && boss2 == boss;
  }

  public void setBoss(Operator boss) {
    // TODO: Add boss to label?
    if (this.boss != null && boss2 == null) {
      boss2 = boss;
      return;
    }

    assert this.boss == null;
    this.boss = boss;
    replacedWith = "#item for " + boss.toHandle();
  }


  @Override
  protected TermVodel onBecome(TermVodel vodel, Operator oldOp) {
    assert boss != null : this + " must have a boss";

    TermVodel parent = vodel.getParent();
    // Only the first boss is checked here; a term with no parent passes.
    if (parent != null && parent.op != boss) {
      throw new UserException(this + " cannot be a child of " + parent, false);
    }

    // TODO: copy over children?
    return super.onBecome(vodel, oldOp);
  }

  @Override
  boolean canBecome(TermVodel termVodel) {
    assert boss != null : this + " must have a boss";

    // The if-else clause and else items accept only terms that already hold that same item. Any
    // other item needs a parent whose operator it can work for.
    if (this == Ops.IF_ELSE.elseOp) {
      return termVodel.op == this;
    } else if (this == Ops.IF_ELSE.ifElseItemOp) {
      return termVodel.op == Ops.IF_ELSE.ifElseItemOp;
    }

    TermVodel parent = termVodel.getParent();
    return parent != null && parent.op != null && canWorkFor(parent.op);
  }
}
