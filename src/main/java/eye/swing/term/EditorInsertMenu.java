/*
 * Builds the "Add Content" menu of insert actions for the term editor. The no-argument constructor
 * makes a global menu with no bound view. The view constructor picks its labels from the view's
 * vodel: an empty ValueTermVodel gets "Add" items, a filled one gets "Replace"/"Wrap" items, and
 * any other vodel gets only a wrap item. The operator submenus built by createOpItem and
 * createLeaf are first filtered by maybeFilter against the view's op type. Every item they create
 * routes through doOp, which inserts into the bound view, or into T.getView() when there is none,
 * and then hides the popup.
 */
package eye.swing.term;

import eye.prop.OpType;
import eye.service.ServiceEnv;
import eye.swing.ColorService;
import eye.swing.S;
import eye.swing.Styles;
import eye.swing.menu.EyeMenu;
import eye.swing.menu.EyeMenuItem;
import eye.swing.term.widget.T;
import eye.swing.term.widget.TermAction;
import eye.swing.term.widget.TermView;
import eye.vodel.term.CompoundOp;
import eye.vodel.term.Operator;
import eye.vodel.term.Ops;
import eye.vodel.term.ValueTermVodel;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JPopupMenu;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * Insertion operator menu which is displayed in a submenu within the view menu
 */
public class EditorInsertMenu extends EyeMenu implements MenuListener {

	/**
	 * Null for the global menu; in that case maybeFilter returns operators unfiltered and doOp
	 * falls back to T.getView().
	 */
	private final TermView view;
	private EyeMenu wrap;

	/**
	 * Called where a global insert command is needed
	 */
	public EditorInsertMenu() {
		super("Add Content");
		add(new TermAction.InsertPropAction());
		add(new TermAction.InsertOpAction("Add Operator"));
		add(new TermAction.InlineVarAction());
		// The global menu has no view, so the variable shortcuts are added with a null view.
		TermAction.addVarShortcuts(this, null);
		this.view = null;
	}

	public EditorInsertMenu(TermView view) {
		super("Add Content");
		this.view = view;
		setOpaque(true);

		// Registers itself so menuSelected runs, although the body below returns at once when view
		// is null.
		addMenuListener(this);
		if (view.vodel instanceof ValueTermVodel) {
			if (view.vodel.isEmpty()) {
				add(new TermAction.InsertPropAction("Add Property"));
				add(new TermAction.InsertOpAction("Add Operator"));
				add(new TermAction.InsertFormulaAction("Add Formula"));
			} else {
				add(new TermAction.InsertPropAction("Replace with Property"));
				add(new TermAction.InsertOpAction("Wrap with Operator"));
				add(new TermAction.InsertFormulaAction("Replace with Formula"));
			}
		} else {
			add(new TermAction.InsertOpAction("Wrap with Operator"));
		}
		
		// Unlike the fixed items above, the inline-variable action appears only when it reports
		// itself active for this view.
		addIfActive(new TermAction.InlineVarAction());
		TermAction.addVarShortcuts(this, view);
	}

	public static void clearCache() {
	}

	public EyeMenu getWrap() {
		return wrap;
	}

	public void menuCanceled(MenuEvent e) {
	}

	public void menuDeselected(MenuEvent e) {
	}

	public void menuSelected(MenuEvent e) {
		if (view == null) {
			return;
		}
		assert false: "Menu selected is not used";
		// Items are added only while the menu has no components and a control tree exists, so
		// repeated selections do not stack duplicate items.
		if (getMenuComponentCount() == 0 && S.root.concierge.controlTree != null) {
			if (view.vodel instanceof ValueTermVodel) {
				add(new TermAction.InsertPropAction());
				add(new TermAction.InsertFormulaAction("Add/Clone Formula"));
			} else {
				add(new TermAction.InsertOpAction("Wrap operator"));
			}
			TermAction.addVarShortcuts(this, view);
			addSeparator();
		}

	}

	public void setWrap(EyeMenu wrap) {
		this.wrap = wrap;
	}

	protected void createOpItem(EyeMenu menu, Operator... children) {
		createOpItem(menu, null, children);
	}

	/**
	 * Filters the operators first, and adds nothing if none survive. With no category, the submenu
	 * is titled by the first remaining operator; clicking the title itself runs doOp on that
	 * operator, which is also stored under the "op" client property. With a category, the title is
	 * a decorative header. For example, if filtering leaves only [OR], the submenu is titled with
	 * OR's label and holds a single OR leaf. Every surviving operator becomes a leaf, and a
	 * separator closes the submenu.
	 */
	protected void createOpItem(EyeMenu menu, String cat,
			Operator... children) {
		children = maybeFilter(children);
		if (children.length == 0) {
			return;
		}
		EyeMenu item;
		if (cat == null) {
			Operator op = children[0];
			item = new EyeMenu(op.getLabel());
			item.setText(op.getLabel());
			item.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					doOp(op);
				}
			});
			item.putClientProperty("op", op);
		} else {
			item = new EyeMenu(cat);
			item.setFont(Styles.Fonts.decorative);
			item.setForeground(ColorService.decorative);
		}
		menu.add(item);
		for (Operator child : children) {
			createLeaf(item, child);
		}
		item.addSeparator();
	}

	@Deprecated
	void addOpShortcuts() {
		// The wrap submenu is kept in the wrap field so that each of the seven operator groups
		// below can be attached to it.
		setWrap(new EyeMenu("wrap with "));
		this.add(getWrap());
		createOpItem(getWrap(), Ops.AND, Ops.OR, Ops.NOT, Ops.EQUALS,
				Ops.NOT_EQUALS);
		createOpItem(getWrap(), Ops.DIV, Ops.MULT, Ops.MINUS, Ops.PLUS,
				Ops.ABS, Ops.ROUND_MULT, Ops.ROUND_POWER);
		createOpItem(getWrap(), Ops.GREATER_THAN, Ops.LESS_THAN);
		createOpItem(getWrap(), Ops.AVG, Ops.COUNT, Ops.MAX, Ops.MIN,
				Ops.RANK, Ops.STDDEV);
		createOpItem(getWrap(), Ops.RANK_ACROSS, Ops.RANK_TOP, Ops.RANK_BOTTOM);
		createOpItem(getWrap(), Ops.CHANGE, Ops.EMA, Ops.GROWTH_YEARLY,
				Ops.AVERAGE_YEARLY);
		createOpItem(getWrap(), Ops.IF_ELSE, Ops.AS_OF, Ops.AT,
				Ops.HAS_VALUE, Ops.VALUE);

		getWrap().addSeparator();

		// A disabled item that serves only as a hint; its action does nothing.
		new EyeMenuItem(
				"<HTML> Hint: Use <b>shift Enter</b> to insert an operator above",
				null, getWrap()) {
			@Override
			public void actionPerformed(ActionEvent arg0) {
			}
		}.setEnabled(false);

	}

	/**
	 * Without a view the action is always added. With a view, the view is bound first, because
	 * isActive is evaluated against that view.
	 */
	private void addIfActive(TermAction action) {
		if (view==null) {
			add(action);
		} else {
			action.setView(view);
			if (action.isActive()) {
				add(action);
			}
		}
	}

	/**
	 * The leaf label comes from Operator.createOpSignature. A CompoundOp with an inner opWithin
	 * also adds a leaf for that inner operator to the same menu, recursively, so nested operators
	 * appear flat rather than as a submenu.
	 */
	private void createLeaf(final EyeMenu menu, final Operator op) {
		new EyeMenuItem(Operator.createOpSignature(op), menu) {
			@Override
			public void actionPerformed(ActionEvent e) {
				doOp(op);
			}
		};
		if (op instanceof CompoundOp) {
			if (op.opWithin != null) {
				createLeaf(menu, op.opWithin);
			}
		}
	}

	/**
	 * Prefers the bound view over the globally focused view; if neither exists, nothing happens.
	 * The editor is cleared before the insert, and the enclosing popup is hidden afterward. Any
	 * exception, including a parent that is not a JPopupMenu, is reported through ServiceEnv
	 * instead of propagating into Swing.
	 */
	private void doOp(Operator op) {
		try {
			TermView focused = view;
			if (focused == null) {
				focused = T.getView();
			}
			if (focused == null) {
				return;
			}
			S.setEditor(null);
			focused.callInsertOp(op, true);
			JPopupMenu parent = (JPopupMenu) this.getParent();
			if (parent != null) {
				parent.setVisible(false);
			}
		} catch (Exception e1) {
			ServiceEnv.report(e1);
		}

	}

	/**
	 * An operator is kept only when its type and the view's desired type accept each other in both
	 * directions. A wildcardOp view, or no view at all, keeps every operator.
	 */
	private Operator[] maybeFilter(Operator[] children) {
		if (view != null) {
			OpType desired = view.vodel.getOpType();
			if (desired == OpType.wildcardOp) {
				return children;
			} else {
				ArrayList accum = new ArrayList();
				for (Operator op : children) {
					if (op.opType.accepts(desired)
							&& desired.accepts(op.opType)) {
						accum.add(op);
					}
				}
				return (Operator[]) accum.toArray(new Operator[0]);
			}
		}
		return children;
	}

}
