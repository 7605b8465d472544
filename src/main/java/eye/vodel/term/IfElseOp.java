/*
 * Defines the operator for an if / else-if / else chain: its children are clause items followed by
 * one else item. The constructor builds both item operators and binds them to this operator as
 * their boss. onBecome rebuilds the children when a term turns into this operator from only-if,
 * else-if, switch or plain argument lists, then makes sure there is at least one clause and a
 * trailing else. addArg, removeChild and getCurrentType all rely on the else being the last child.
 */
package eye.vodel.term;

import eye.prop.OpType;
import eye.util.logging.Log;

import java.util.ArrayList;

/**
 * Implements if statement
 */
public class IfElseOp extends AbstractBossOp {
  /**
   * Item operator for each condition/result clause; its template takes a bool condition and a
   * wildcard result.
   */
  public MinionItemOp ifElseItemOp;
  /**
   * Item operator for the final fallback, holding a single wildcard child.
   */
  public MinionItemOp elseOp;

  public IfElseOp() {
    super("if-else", OpType.wildcardOp, OpType.wildcardOp, "else", "if");
    setLabel("if");

    setSignature("if X then y");
    setDescription("A series of if/then statements. Each is evaluted in order. If none match, then it returns undefined");
    defaultVarName = "clause";
    mustBeLocal = Boolean.FALSE;

    isInstitutional = false;
    // Two children is the minimum, matching one clause plus the else that onBecome always appends.
    minArgs = 2;
    
    setVerticalThreshold(3);

    ifElseItemOp = new MinionItemOp("if-else-item", OpType.wildcardOp, "if-else cond:bool then a:wildcard");
    ifElseItemOp.syn = null;
    ifElseItemOp.setLabel("else if");
    ifElseItemOp.aliases = null;
    ifElseItemOp.setDescription("Clause for else if");
    // Makes this operator the parent that MinionItemOp.onBecome requires for clause items.
    ifElseItemOp.setBoss(this);

    elseOp = new MinionItemOp("else-item", OpType.wildcardOp, "else a:wildcard");
    elseOp.setBoss(this);
    elseOp.setDescription("else clause");
  }

  @Override
  public TermVodel addArg(TermVodel parent, TermVodel addAfter) {
    // A clause added after the else is anchored on the sibling before the else, so the insertion
    // does not go after the else.
    if (addAfter.op == elseOp) {
      addAfter = parent.getChildren().getPreviousSibling(addAfter);
    }
    return super.addArg(parent, addAfter);
  }

  @Override
  public TermVodel createChild(int childIndex) {
    TermVodel child = new TermVodel();
    child.becomeOp(ifElseItemOp);
    return child;
  }

  @Override
  public OpType getCurrentType(TermVodel termVodel) {
    // The chain's type is the type of the else branch's first child. With no children it is
    // wildcard; a last child that is not an else, or an empty else, also gives wildcard and logs a
    // warning.
    if (termVodel.getChildCount() > 0) {
      TermVodel lastChild = termVodel.getChildren().get(termVodel.getChildCount() - 1);
      if (lastChild.op == elseOp) {
        if (lastChild.getChildCount() > 0) {
          TermVodel elseClause = lastChild.getChildren().get(0);
          return elseClause.getCurrentType();
        } else {
          Log.warning("Else clause has no child: " + termVodel);
        }
      } else {
        Log.warning("If-else missing else clause: " + termVodel);
      }
    }

    return OpType.wildcardOp;
  }

  /**
   * Removing the else never leaves the chain without one: a blank else is appended and returned.
   * With exactly two children (clause plus else), removing the clause at index 0 deletes the whole
   * term. With more than two, the child is just detached and the parent returned.
   */
  public TermVodel removeChild(TermVodel parent, TermVodel child) {
    if (child.op == elseOp) {
      child.removeFromParent();
      return createElseClause(parent, false);
    }

    if (parent.getChildCount() == 2) {
      assert child.op == ifElseItemOp;
      int index = parent.getChildren().indexOf(child);

      if (index == 0) {
        return parent.deleteTerm();
      } else if (index == 1) {
        throw new IllegalStateException("How did I get here?");
      }
    } else if (parent.getChildCount() > 2) {
      child.removeFromParent();

      return parent;
    }

    Log.warning("Could not remove " + child + " from " + parent + ":" + parent.getChildCount());
    return parent;
  }

  @Override
  protected TermVodel onBecome(TermVodel vodel, Operator oldOp) {
    // The old children are snapshotted before being detached, so they can be re-added or wrapped
    // below.
    ArrayList<TermVodel> oldChildren = vodel.getChildren().copyList();
    vodel.getChildren().removeAll(false);

    // A three-child only-if (condition, then, else) becomes one clause item holding the first two,
    // plus an else item holding the third.
    if (oldOp == Ops.ONLYIF && oldChildren.size() == 3) {  // transform onlyif into if-else
      ArrayList<TermVodel> converted = new ArrayList<>();

      TermVodel ifClause = oldChildren.get(0);
      TermVodel thenClause = oldChildren.get(1);
      TermVodel elseClause = oldChildren.get(2);
      vodel.getChildren().removeAll(false);

      TermVodel firstIf = new TermVodel();
      firstIf.add(ifClause);
      firstIf.add(thenClause);
      // Children are attached before becomeOp; firstIf has no parent yet, so the boss check in
      // MinionItemOp.onBecome does not throw.
      firstIf.becomeOp(ifElseItemOp);
      converted.add(firstIf);

      TermVodel elseItem = new TermVodel();
      elseItem.add(elseClause);
      elseItem.becomeOp(elseOp);
      converted.add(elseItem);

      oldChildren = converted;
    }

    assert vodel.getChildren().size() == 0;

    // If several else items arrive, only the last one is kept. convertingFrom makes a generated
    // else hold "Undefined" instead of staying blank.
    TermVodel elseCase = null;
    boolean convertingFrom = false;
    if (oldChildren.size() > 0) {
      for (int i = 0; i < oldChildren.size(); i++) {
        TermVodel oldChild = oldChildren.get(i);
        // Else-if items from the separate else-if operator are retyped as clauses of this chain.
        if (oldChild.op == Ops.ELSE_IF.item) {
          oldChild.becomeOp(ifElseItemOp);
          vodel.add(oldChild);
          convertingFrom = true;
        } else if (oldChild.op == ifElseItemOp) {
          vodel.add(oldChild);
        } else if (oldChild.op == elseOp) {
          elseCase = oldChild;
        } else if (oldChild.op.getName().equals("case-item-for-switch")) {
          oldChild.becomeOp(ifElseItemOp);
          vodel.add(oldChild);
          convertingFrom = true;
        } else if (oldChild.op.getName().equals("default-item-for-switch")) {
          oldChild.becomeOp(elseOp);
          elseCase = oldChild;
          convertingFrom = true;
        } else {
          // Minion items of any other boss are dropped. Plain arguments are paired as
          // condition/result; for a, b, c, a and b form one clause and c becomes the else.
          if (!(oldChild.op instanceof MinionOp)) {
            // Requires i > 0, so a lone argument a becomes a one-child clause rather than an else.
            if (i > 0 && i == oldChildren.size() - 1 && elseCase == null) {  // trailing plain argument becomes the else clause
              elseCase = new TermVodel();
              elseCase.add(oldChild);
              elseCase.becomeOp(elseOp);
              continue;
            }
            TermVodel wrapper = new TermVodel();
            wrapper.add(oldChild);

            // The next argument becomes the result, and ++i consumes it so the loop skips it.
            if (i + 1 < oldChildren.size()) {
              wrapper.add(oldChildren.get(++i));
            }

            wrapper.becomeOp(ifElseItemOp);
            vodel.add(wrapper);
          }
        }
      }
    }

    // Ensures at least one clause even when nothing could be converted.
    if (vodel.getChildCount() < 1) {
      createChild(vodel);
    }

    // The else is added only after all clauses, so it is always last.
    if (elseCase != null) {
      vodel.add(elseCase);
    } else {
      createElseClause(vodel, convertingFrom);
    }

    return vodel;
  }

  private void createChild(TermVodel parent) {
    TermVodel v = new TermVodel();
    v.becomeOp(ifElseItemOp);
    parent.add(v);
  }

  /**
   * Builds an else item holding one value term, set to "Undefined" when converting and otherwise
   * unset. It is appended to the end of vodel and returned.
   */
  private TermVodel createElseClause(TermVodel vodel, boolean converting) {
    TermVodel elseCase = new TermVodel();

    ValueTermVodel v = new ValueTermVodel();
    if (converting) {
      v.callSetValue("Undefined");
    }
    elseCase.add(v);
    elseCase.becomeOp(elseOp);
    vodel.add(elseCase);
    return elseCase;
  }
}
