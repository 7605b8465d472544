/*
 * Builds props that stand for formulas imported from saved records. importRef sends "macro:"
 * records to a shared import operator from NavService and wraps any other record in an ImportProp.
 * That prop is named "Import_" plus the record id and typed from its label. importSavedFormula
 * reverses that name back to a prop. Outside testing mode it looks up the saved node; in testing
 * it returns an untyped mock.
 */
package eye.vodel.term;

import eye.EyeInfo;
import eye.page.stock.EyeRef;
import eye.page.stock.LoadTreeVodel;
import eye.page.stock.NavService;
import eye.prop.OpType;
import eye.prop.Prop;
import eye.transfer.EyeType;
import eye.util.UserException;
import eye.vodel.page.Env;
import eye.vodel.school.HomeworkFilterPage;

public class ImportProp extends Prop {

  public EyeRef ref;

  public ImportProp() {
  }

  private ImportProp(EyeRef ref) {
    this.ref = ref;

    String formulaLabel = ref.recordLabel;
    setName("Import_" + ref.getRecordId());
    opType = EyeRef.inferOpType(formulaLabel);
    // The "<HTML>" marker is stripped before the imported-formula banner is prepended.
    String desc = ref.recordDescription.replace("<HTML>", "");
    desc = "---Imported Formula---<br>" + desc;
    setDescription(desc);
    setLabel(formulaLabel);
  }

  public static Prop importRef(EyeRef ref) {
    if (ref.recordName.contains("macro:")) {
      Operator op = NavService.get().ensureImportOp(ref);
      return op;
    }
    return new ImportProp(ref);
  }

  public static Prop importSavedFormula(String name) {
    // The name must start with "Import_": "Import_42" gives id 42, and a non-numeric suffix makes
    // parseLong throw NumberFormatException.
    Long id = Long.parseLong(name.substring("Import_".length()));

    if (!EyeInfo.TESTING) {
      LoadTreeVodel.LoadNode node = NavService.get().getLoadNode(id, EyeType.macro);
      // On the homework filter page, a missing formula becomes a placeholder labelled hidden;
      // anywhere else it raises a user error.
      if (node == null) {
        if (Env.getPage() instanceof HomeworkFilterPage) {
          EyeRef ref = new EyeRef(EyeType.macro);
          ref.recordId = id;
          ref.recordLabel = "hidden";
          ref.recordDescription = "Formula " + ref.recordId + " is either hidden or was deleted";
          return new ImportProp(ref);
        } else {
          throw new UserException("Referencing a formula that has already deleted(" + id + ")", true);
        }
      }
      Prop p = importRef(NavService.get().ensureRef(node));
      return p;
    }

    Prop mock = new Prop("Mock_" + id, OpType.wildcardOp);
    mock.setLabel("Mocked formula");

    return mock;
  }

  @Override
  public boolean isImport() {
    return true;
  }
}
