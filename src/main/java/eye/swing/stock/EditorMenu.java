/*
 * Builds the "Edit" menu of the editor page. It has top-level items for cloning, two browser
 * links, undo, clearing the clipboard, a plot toggle and a new tab, plus an "Edit term" submenu of
 * term actions. A popup listener on the submenu recomputes its enabled state each time it opens
 * and re-enables everything when it closes. Undo and new-tab calls go to the EditorView passed in.
 * The menu registers itself as its own MenuListener, but those callbacks do nothing.
 */
package eye.swing.stock;

import eye.EyeWiki;
import eye.swing.menu.EyeMenu;
import eye.swing.menu.EyeMenuItem;
import eye.swing.term.widget.SingleTermAction;
import eye.swing.term.widget.T;
import eye.swing.term.widget.TermAction;
import eye.swing.term.widget.TermView;
import eye.util.swing.BrowserUtil;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class EditorMenu extends EyeMenu implements MenuListener {

	/**
	 * Submenu holding the term-editing actions; its items are re-enabled or disabled by
	 * showEditMenu and hideEditMenu.
	 */
	EyeMenu edit;

	public EditorMenu(final EditorView pageView) {
		super("Edit");
		assert pageView != null;

		// Passes this top-level menu, not the submenu, so these entries sit ahead of "Edit term".
		TermAction.addCloneObjects(this, null);

		edit = new EyeMenu("Edit term");
		add(edit);

		new TermAction.AddArgAction().addToMenu(edit);
		new TermAction.AddParentArgAction().addToMenu(edit);
		new TermAction.AddClauseAction().addToMenu(edit);
		new TermAction.InsertPropAction().addToMenu(edit);
		new TermAction.InsertOpAction("Add Operator").addToMenu(edit);
		new TermAction.InsertFormulaAction("Add Formula")
				.addToMenu(edit);
		new TermAction.ReplaceOpAction().addToMenu(edit);
		new TermAction.InlineVarAction().addToMenu(edit);
		TermAction.addVarShortcuts(edit, null);

		addMinorSeparator();

		// The item is not kept in a variable; passing this menu as the third argument is what ties
		// it to the menu.
		new EyeMenuItem("<HTML>Show list of special variables", null, this) {
			@Override
			public void actionPerformed(ActionEvent e) {
				BrowserUtil
						.launch(EyeWiki.getSpecialVariables());
			}
		};

		new EyeMenuItem(
				"<HTML>Search macro economic properties <br>(paste URL into editor)",
				"control alt e", this) {
			@Override
			public void actionPerformed(ActionEvent e) {
				BrowserUtil
						.launch("https://alfred.stlouisfed.org/categories");
			}
		};

		edit.addSeparator();
		// The listener reads the submenu's components each time it opens, so actions added to edit
		// after this call are covered too.
		handleEnabled();

		new TermAction.CutAction().addToMenu(edit);
		new TermAction.CopyAction().addToMenu(edit);
		new TermAction.PasteAction().addToMenu(edit);
		new TermAction.DeleteAction().addToMenu(edit);
		edit.addSeparator();
		new TermAction.DisableAction().addToMenu(edit);
		new TermAction.SetToolTipAction().addToMenu(edit);

		addSeparator();

		new EyeMenuItem("Undo", "control Z", this) {
			@Override
			public void actionPerformed(ActionEvent e) {
				pageView.undo();
			}
		};

		new TermAction.ClearClipboardAction().addToMenu(this);
		// These go into the submenu after SetToolTip, even though they are created after the
		// top-level Undo item.
		new TermAction.AddNameAction().addToMenu(edit);
		new TermAction.AddNamePlottedAction().addToMenu(edit);
		new TermAction.SaveMacroAction().addToMenu(edit);
		new TermAction.TearOffVarAction().addToMenu(edit);
		new TermAction.ExploreFormulaAction().addToMenu(edit);

		new TermAction.PlotToggleAction().addToMenu(this);

		new EyeMenuItem("New Tab", "control T", this) {
			@Override
			public void actionPerformed(ActionEvent e) {
				pageView.createVarTab();
			}
		};

	}

	@Override
	public void menuCanceled(MenuEvent e) {
	}

	@Override
	public void menuDeselected(MenuEvent e) {
	}

	@Override
	public void menuSelected(MenuEvent e) {
	}

	/**
	 * Enabling is done lazily, when the submenu's popup is about to show, instead of being kept
	 * current as the term selection changes.
	 */
	protected void handleEnabled() {
		addMenuListener(this);
		edit.getPopupMenu().addPopupMenuListener(new PopupMenuListener() {
			@Override
			public void popupMenuCanceled(PopupMenuEvent e) {
			}

			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
				hideEditMenu();
			}

			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				showEditMenu();
			}
		});

	}

	/**
	 * Every SingleTermAction is switched back on when the popup closes; the next opening
	 * recomputes the real state in showEditMenu.
	 */
	protected void hideEditMenu() {
		edit.setEnabled(true);
		for (Component x : edit.getMenuComponents()) {
			if (x instanceof SingleTermAction) {
				SingleTermAction action = (SingleTermAction) x;
				action.setEnabled(true);
			}
		}

	}

	private void showEditMenu() {
		TermView view = T.getView();
		// Without a current term view the whole submenu is disabled; its items are still
		// individually updated below.
		boolean enabled = view != null;
		edit.setEnabled(enabled);
		for (Component x : edit.getMenuComponents()) {
			// Only SingleTermAction components follow isActive; separators and other items keep
			// whatever state they had.
			if (x instanceof SingleTermAction) {
				SingleTermAction action = (SingleTermAction) x;
				action.setEnabled(action.isActive());
			}
		}
	}

}
