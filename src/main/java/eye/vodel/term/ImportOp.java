/*
 * A template operator that reports itself as an import and can carry its EyeRef in source.
 */
package eye.vodel.term;

import eye.page.stock.EyeRef;
import eye.prop.OpType;

public class ImportOp extends TemplateOp {

  public EyeRef source;

  public ImportOp(String name, OpType returnType, String template, String signature) {
    super(name, returnType, template, signature, null);
  }

  @Override
  public boolean isImport() {
    return true;
  }
}
