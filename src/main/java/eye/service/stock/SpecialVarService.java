/*
 * Loads the definitions of special user variables from a TSV resource when the global service
 * initializes, and looks them up by name. A name is matched exactly first, then against wildcard
 * families by prefix or suffix. A matched `SpecialVar` adapts a term to its required type, marks
 * the term special and gives it a tooltip built from the description.
 */
package eye.service.stock;

import eye.data.stock.StockData;
import eye.prop.OpType;
import eye.service.EyeService;
import eye.service.ServiceUtil;
import eye.swing.Sizes;
import eye.transfer.EyeTable;
import eye.transfer.EyeType;
import eye.transfer.TsvLoader;
import eye.util.DataEntryException;
import eye.util.LabeledObject;
import eye.util.NamedMap;
import eye.vodel.term.TermVodel;
import eye.vodel.term.ValueOp;
import eye.vodel.term.ValueTermVodel;

import java.util.List;

/**
 * Detects user variables that are 'special' for whatever reason.
 */
public class SpecialVarService extends EyeService {

  /** Represents a Special Variable. */
  public static class SpecialVar extends LabeledObject {
    /**
     * The type a term must take: numeric and Boolean are enforced by `become`, and other types are
     * not checked.
     */
    public EyeType eyeType;

    /** Adjusts yourself to the temrs special requirements. */
    public void become(TermVodel var) {
     EyeType specialType = eyeType;
     OpType type = var.getCurrentType();
     if (specialType.isNumeric()) {
       if (!OpType.numOp.accepts(type)) {
         throw new DataEntryException(getName() + " must be a number, cannot be " + var.op.getHandle(var));
       }
     }
     else if (specialType == EyeType.Boolean) {
       if (!OpType.boolOp.accepts(type)) {
         throw new DataEntryException(getName() + " must be a true/false, cannot be " + var.op.getHandle(var));
       }
     }
     if (var instanceof ValueTermVodel) {
       ValueOp op = (ValueOp) var.op;
       if (specialType.isNumeric() && op != op.numCousin) {
         var.becomeOp(op.numCousin);
       }
       else if (specialType == EyeType.Boolean && op != op.boolCousin) {
         var.becomeOp(op.boolCousin);
       }
     }
     var.special = true;
     var.setToolTip("<table width=" + Sizes.scale(300) + ">" + getDescription());
    }
  }

  private NamedMap<SpecialVar> specialVars;

  public SpecialVarService() {
    setGlobalService(true);
  }

  public static SpecialVarService get() {
    return ServiceUtil.requireService(SpecialVarService.class);
  }

  /** Updates any term if it's a special. */
  public void checkForSpecial(TermVodel vodel, String name) {
    // Looks the name up through the registered service from `get()`, not through this instance.
    SpecialVar  special = get().get(name);
   if (special != null) {
     special.become(vodel);
   }
  }

  /**
   * Example: "assert_low_pe" has no exact entry, so it resolves to "assert_*". The prefix tests
   * run before the suffix test, so "assert_x_weight" also resolves to "assert_*". Null and
   * unmatched names give null.
   */
  public SpecialVar get(String name) {
    if (name == null)
      return null;
    ready();
    // `specialVars` is only created in `init`, so the map must not be read before `ready()`.
    SpecialVar var = specialVars.get(name);
    if (var == null) {
      if (name.startsWith("assert_"))
        var = specialVars.require("assert_*");
      else if (name.startsWith("affirm_"))
        var = specialVars.require("affirm_*");
      else if (name.endsWith("_weight"))
        var = specialVars.require("*_weight");
    }
    return var;
  }

  // TODO: needs styling
  public String getHtmlOverview()  {
    StringBuilder builder = new StringBuilder();
    for (SpecialVar var : specialVars) {
      builder.append(var.getDescription() + "<hr>\n");
    }
    return builder.toString();
  }

  /**
   * Also reads `specialVars` without `ready()`; candidates come from prefix matching on the typed
   * text.
   */
  public List<SpecialVar> getSuggestions(String text) {
    return specialVars.getPrefixMatches(text);
  }

  public String getToolTipFor(String name) {
    SpecialVar var = get(name);
    if (var != null)
      return "<HTML><body width=" + Sizes.scale(500) + ">" + var.getDescription();
    else
      return null;
  }

  @Override
  protected void init() {
    specialVars = new NamedMap();
    // Columns are read by position: name, type, where, description, frequency. The type cell must
    // exactly name an `EyeType` constant, or `valueOf` throws and loading stops.
    EyeTable table =  TsvLoader.load(StockData.getSpecialVars(), true);
    for (int row = 0; row < table.getRowCount(); row++) {
      String name = (String) table.getValueAt(row, 0);
      EyeType type = EyeType.valueOf((String) table.getValueAt(row, 1));
      String where = table.getValueAt(row, 2).toString().intern();
      String description = (String) table.getValueAt(row, 3);
      String frequency = (String) table.getValueAt(row, 4);
      SpecialVar var = new SpecialVar();
      var.setName(name);
      // Underscores become spaces, so "max_weight" is labeled "max weight".
      var.setLabel(name.replace("_", " "));
      var.eyeType = type;
      var.setDescription("<h2>" + name + "</h2> A special " + type.label().toLowerCase()
          + " used in " + where + ". " + "<br>" + description
          + "<br>frequency:" + frequency);
      specialVars.put(var);
    }
  }
}
