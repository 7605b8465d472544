package eye.vodel.term;

import eye.prop.OpType;

/**
 Operator that can only exist as a child of a specific term
 */
public abstract class MinionOp extends TemplateOp implements IsMinion {

  /**
   * Only forwards to TemplateOp; subclasses supply canWorkFor.
   */
  public MinionOp(String name, OpType returnType, String template, String signature) {
    super(name, returnType, template, signature);
  }
}
