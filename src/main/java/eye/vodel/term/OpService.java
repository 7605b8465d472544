/*
 * Global registry of operators. register first adds each operator to allOperators by name, then
 * files it by kind. Choice, subroutine and value operators go into subroutines and time operators
 * into timeOps. Placeholders only get subroutines as their owner, and any other kind is rejected.
 * checkForConflict looks names up by base name, retrying with underscores turned into hyphens.
 * init resets allOperators and subroutines but leaves timeOps as it is.
 */
package eye.vodel.term;

import eye.NameInfo;
import eye.prop.PropMap;
import eye.service.EyeService;
import eye.service.ServiceUtil;
import eye.util.ExceptionUtil;
import eye.util.NamedMap;

import java.util.List;

public class OpService extends EyeService {

  public NamedMap<Operator> allOperators = new NamedMap<>();
  public PropMap<Operator> subroutines = new PropMap<>();
  public NamedMap<TimeOp> timeOps = new NamedMap<>();

  OpService() {
    setGlobalService(true);
  }

  public static <O extends OpService> O get() {
    // Resolves the service registered for Ops.class and casts it unchecked to whatever type the
    // caller expects.
    return (O) ServiceUtil.requireService(Ops.class);
  }

  public static void globalRegister(Operator op) {
    ((OpService) get()).doGlobalRegister(op);
  }

  public static void register(Operator op) {
    get().doRegister(op);
  }

  public Operator checkForConflict(String name) {
    name = NameInfo.getBaseName(name);
    Operator op = allOperators.get(name);
    if (op != null) {
      return op;
    }

    if (name.contains("_")) {
      // For "my_op", "my-op" is tried next; the recursion ends because the rewritten name has no
      // underscores.
      return checkForConflict(name.replace("_", "-"));
    }

    return null;
  }

  /**
   * Get a copy of the list of all registered subroutines
   */
  public List<Operator> getOpList() {
    // Reads through the static get() instead of this instance.
    NamedMap<Operator> opMap = get().subroutines.allProps;

    List<Operator> ops = opMap.getListCopy();
    return ops;
  }

  protected void doRegister(Operator op) {
    // Global registration runs first, so an operator rejected below is still in allOperators.
    globalRegister(op);

    assert op.opType != null;
    if (op instanceof IsChoice) {
      subroutines.put(op);
    } else if (op instanceof SubRoutineOp) {
      subroutines.put(op);
    } else if (op instanceof PlaceholderOp) {
      op.owner = subroutines;
    } else if (op instanceof ValueOp) {
      assert op.opType != null;
      subroutines.put(op);
    } else if (op instanceof TimeOp) {
      timeOps.put((TimeOp) op);
    } else {
      throw ExceptionUtil.throwUnsupported(op);
    }
  }

  @Override
  protected void init() {
    allOperators = new NamedMap<>();
    subroutines = new PropMap<>();
  }

  private void doGlobalRegister(Operator op) {
    assert op != null;
    assert op.opType != null;
    assert op.getName() != null;
    assert op.getLabel() != null;
    // Duplicate names are caught only when assertions are enabled.
    assert allOperators.get(op.getName()) == null;

    allOperators.put(op);
  }
}
