/*
 * Puts a Swing JEditorPane with an HTMLEditorKit in a scrolling panel and builds three menus on
 * first request. Their items act on that editor: undo and redo through an UndoManager that listens
 * to the document, clipboard actions, character formats, font sizes, alignment, and insertion of
 * links, breaks and rules. Each item goes through item(), which runs its action with the editor as
 * the event source and then returns the focus to the editor. setText loads html and clears the
 * undo history, and getText gives back only the markup inside the body. Each getter caches its
 * menu, so repeated calls return the same instance.
 */
package net.atlanticbb.tantlinger.shef;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JEditorPane;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

/**
 * The Eye's html editor, after SHEF's HTMLEditorPane: a wysiwyg pane whose
 * edit, format and insert menus the owner places where it likes. The text
 * is the html of the body.
 */
public class EyeEditorPane extends JPanel {
	private final JEditorPane editor = new JEditorPane();
	private final HTMLEditorKit kit = new HTMLEditorKit();
	private final UndoManager undo = new UndoManager();
	private JMenu editMenu;
	private JMenu formatMenu;
	private JMenu insertMenu;

	public EyeEditorPane() {
		super(new BorderLayout());
		// The kit is set before the listener is added because setting a kit gives the pane a new
		// document, and a listener on the old one would hear nothing.
		editor.setEditorKit(kit);
		editor.getDocument().addUndoableEditListener(undo);
		add(new JScrollPane(editor), BorderLayout.CENTER);
	}

	public JMenu getEditMenu() {
		if (editMenu == null) {
			editMenu = new JMenu("Edit");
			// Nothing left to undo raises CannotUndoException; catching it turns the item into a
			// no-op in that case, and Redo does the same.
			JMenuItem item = item(editMenu, "Undo", e -> {
				try {
					undo.undo();
				}
				catch (CannotUndoException ex) {
				}
			});
			item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK));
			item = item(editMenu, "Redo", e -> {
				try {
					undo.redo();
				}
				catch (CannotRedoException ex) {
				}
			});
			item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y, InputEvent.CTRL_DOWN_MASK));
			editMenu.addSeparator();
			item(editMenu, "Cut", new DefaultEditorKit.CutAction());
			item(editMenu, "Copy", new DefaultEditorKit.CopyAction());
			item(editMenu, "Paste", new DefaultEditorKit.PasteAction());
			editMenu.addSeparator();
			item(editMenu, "Select All", e -> editor.selectAll());
		}
		return editMenu;
	}

	public JMenu getFormatMenu() {
		if (formatMenu == null) {
			formatMenu = new JMenu("Format");
			item(formatMenu, "Bold", new StyledEditorKit.BoldAction())
					.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_B, InputEvent.CTRL_DOWN_MASK));
			item(formatMenu, "Italic", new StyledEditorKit.ItalicAction())
					.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_I, InputEvent.CTRL_DOWN_MASK));
			item(formatMenu, "Underline", new StyledEditorKit.UnderlineAction())
					.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_U, InputEvent.CTRL_DOWN_MASK));

			JMenu size = new JMenu("Size");
			// Each size becomes one item labelled with its number, with an action named such as
			// "12pt".
			for (int points : new int[] { 10, 12, 14, 18, 24 }) {
				item(size, String.valueOf(points), new StyledEditorKit.FontSizeAction(points + "pt", points));
			}
			formatMenu.add(size);

			JMenu align = new JMenu("Align");
			item(align, "Left", new StyledEditorKit.AlignmentAction("left", StyleConstants.ALIGN_LEFT));
			item(align, "Center", new StyledEditorKit.AlignmentAction("center", StyleConstants.ALIGN_CENTER));
			item(align, "Right", new StyledEditorKit.AlignmentAction("right", StyleConstants.ALIGN_RIGHT));
			formatMenu.add(align);
		}
		return formatMenu;
	}

	public JMenu getInsertMenu() {
		if (insertMenu == null) {
			insertMenu = new JMenu("Insert");
			item(insertMenu, "Link...", e -> insertLink());
			item(insertMenu, "Line Break", e -> insertHtml("<br>", HTML.Tag.BR));
			item(insertMenu, "Horizontal Rule", e -> insertHtml("<hr>", HTML.Tag.HR));
		}
		return insertMenu;
	}

	/** the html inside the body, or empty when there is no text */
	public String getText() {
		try {
			// The plain text is checked first because the kit's html for an empty document still
			// holds tags, so a blank editor would otherwise return markup.
			if (editor.getDocument().getText(0, editor.getDocument().getLength()).trim().isEmpty()) {
				return "";
			}
		}
		catch (BadLocationException e) {
			throw new IllegalStateException(e);
		}
		String html = editor.getText();
		int start = html.indexOf("<body>");
		int end = html.lastIndexOf("</body>");
		// With no body tags, or a closing tag before the opening one, the whole html is returned,
		// trimmed.
		if (start < 0 || end < start) {
			return html.trim();
		}
		// For example, "<html><body>\n<p>hi</p>\n</body></html>" yields "<p>hi</p>".
		return html.substring(start + "<body>".length(), end).trim();
	}

	@Override
	public void requestFocus() {
		editor.requestFocus();
	}

	public void setText(String text) {
		editor.setText(text);
		// The caret goes to the start so the view opens at the top of the loaded text.
		editor.setCaretPosition(0);
		// loading the text is not an edit to undo
		undo.discardAllEdits();
	}

	private void insertHtml(String html, HTML.Tag tag) {
		try {
			// The html is inserted at the caret. Both depths are zero, so no open tags are closed
			// or opened around it, and the tag names the element the inserted html starts with.
			kit.insertHTML((HTMLDocument) editor.getDocument(), editor.getCaretPosition(), html, 0, 0, tag);
		}
		catch (Exception e) {
			// A bad location or a parser IO error both become an unchecked exception carrying the
			// html.
			throw new IllegalStateException("Could not insert " + html, e);
		}
	}

	private void insertLink() {
		String url = JOptionPane.showInputDialog(this, "Link to (url):");
		// Cancel gives null, and blank input is treated the same way, so nothing is inserted.
		if (url == null || url.trim().isEmpty()) {
			return;
		}
		String label = editor.getSelectedText();
		if (label == null || label.isEmpty()) {
			label = url;
		}
		else {
			// The selection is removed first so the link lands where it was, with the selected
			// text as its label.
			editor.replaceSelection("");
		}
		insertHtml("<a href=\"" + url.trim() + "\">" + label + "</a>", HTML.Tag.A);
	}

	/** a menu item running the action on this pane's editor, whoever has the focus */
	private JMenuItem item(JMenu menu, String label, ActionListener action) {
		JMenuItem item = new JMenuItem(label);
		item.addActionListener(e -> {
			// An Action's NAME is used as the command; lambdas have no name, so they get the
			// item's label.
			String command = action instanceof Action ? (String) ((Action) action).getValue(Action.NAME) : label;
			// The editor kits' actions find their target through the event source before falling
			// back to the focused text component. Passing the editor here makes them work while
			// the menu holds the focus.
			action.actionPerformed(new ActionEvent(editor, ActionEvent.ACTION_PERFORMED, command));
			editor.requestFocus();
		});
		menu.add(item);
		return item;
	}
}
