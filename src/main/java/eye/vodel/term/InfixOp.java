/*
 * Sequence operator that prints its children with its label between them, so a, b, c prints as a L
 * b L c. It registers itself with OpService on construction. It rechecks vertical layout whenever
 * an argument is added or a term becomes this operator.
 */
package eye.vodel.term;

import eye.prop.OpType;

import java.util.Stack;

public class InfixOp extends AbstractSeqOp {

  public InfixOp(String name, OpType returnType, OpType argType, String signature, String syn, int verticalThreshold,
                 String verticalLabel) {
    super(name, returnType, argType, syn, verticalLabel);

    setAlias(syn);
    setSignature(signature);
    OpService.register(this);
    setVerticalThreshold(verticalThreshold);
  }

  @Override
  public TermVodel addArg(TermVodel parent, TermVodel child) {
    // A fresh child is inserted directly after the given one and returned, so the caller can fill
    // it in.
    TermVodel sibling = createChild(0);
    parent.addAfter(child, sibling);
    checkForVerticalLayout(parent);

    return sibling;
  }

  @Override
  public void toPrettyHString(TermVodel vodel, String prefix, StringBuilder accum, Stack<TermVodel> vars) {
    boolean first = true;
    for (TermVodel child : vodel.iter()) {
      if (first) {
        first = false;
      } else {
        accum.append(" " + getLabel() + " ");
      }

      child.toPrettyString(prefix, accum, vars);
    }
  }

  @Override
  protected final TermVodel onBecome(TermVodel vodel, Operator oldOp) {
    TermVodel me = super.onBecome(vodel, oldOp);
    checkForVerticalLayout(me);

    return me;
  }
}
