/*
 * Prop for an imported screener: it uses the same Import_ naming and description cleanup as
 * ImportProp, but is always typed boolean.
 */
package eye.vodel.term;

import eye.page.stock.EyeRef;
import eye.prop.OpType;

public class ImportScreenerProp extends ImportProp {

  public ImportScreenerProp(EyeRef ref) {
    this.ref = ref;

    setName("Import_" + ref.getRecordId());
    opType = OpType.boolOp;
    String desc = ref.recordDescription.replace("<HTML>", "");
    desc = "---Imported Screener---<br>" + desc;
    setDescription(desc);
    setLabel(ref.recordLabel);
  }
}
