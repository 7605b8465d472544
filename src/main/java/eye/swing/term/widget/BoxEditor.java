/*
 * Edits a term as a text field, with auto-complete hints and keyboard moves between neighbouring
 * term buttons. doBegin loads the text from the subclass's getEditText, stores it as both
 * originalText and current, and selects it. Each key release trims the text and, if it changed,
 * stores it in current and reopens the hints; isDirty compares current with originalText. Tab,
 * Enter and arrow keys at the edges of the text call maybeNavigateTo, which finishes the edit and
 * moves focus to the neighbour recorded on the TermButton display. The quote key turns the typed
 * text into a new variable, and choosing a hint writes its text into the field through doSelect.
 */
package eye.swing.term.widget;

import com.jidesoft.hints.AbstractListIntelliHints;
import com.jidesoft.list.StyledListCellRenderer;
import com.jidesoft.swing.StyleRange;

import eye.NameInfo;
import eye.page.stock.EyeRef;
import eye.prop.Prop;
import eye.service.stock.TickerService;
import eye.swing.ColorService;
import eye.swing.EyeButton;
import eye.swing.S;
import eye.swing.Styles;
import eye.swing.ViewAction;
import eye.util.DataEntryException;
import eye.util.Namable;
import eye.util.ObjectUtil;
import eye.util.StringUtil;
import eye.util.swing.ImageUtil;
import eye.util.swing.KeyStrokeUtil;
import eye.vodel.term.ClassifyCode;
import eye.vodel.term.Operator;
import eye.vodel.term.TermSuggestor;
import eye.vodel.term.TermVodel;
import eye.vodel.term.ValueTermVodel;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;

/**
 * Create a text edit box for term editing. 
 */
public abstract class BoxEditor<GTerm extends TermVodel> extends TermEditor<GTerm, JTextField, TermButton> implements S.EyeInput
{
	/**
	 * Plus button that is visible only when the term can take another argument; clicking it asks
	 * the owning TermView to add one.
	 */
	protected EyeButton addArg;
	private AbstractListIntelliHints intellihints;
	/**
	 * First item added to the all popup; addToAll sets it once and leaves it unchanged afterwards.
	 */
	JMenuItem selectedItem;
	private JPopupMenu all;
	/**
	 * Column count last applied by resize; doBegin resets it to 0 so the next resize always
	 * applies a new width.
	 */
	private int size;
	/**
	 * Text at the start of the edit; isDirty and createNewVar compare it with current.
	 */
	protected String originalText;
	/**
	 * Trimmed field text as of the last key release that changed it.
	 */
	protected String current;

	public BoxEditor() {
		this(new JTextField() {
			@Override
			public String toString() {
				return "edit box";
			}
		});
	}

	public BoxEditor(JTextField field) {
		
		setInput(field);
		// These strokes are remapped to the action key "Nothing", replacing the text field's own
		// bindings for cut, copy, paste, delete, insert and control shift O.
		field.getInputMap().put(ViewAction.getKeyStroke("control shift O"), "Nothing");
		field.getInputMap().put(ViewAction.getKeyStroke("control X"), "Nothing");
		field.getInputMap().put(ViewAction.getKeyStroke("control C"), "Nothing");
		field.getInputMap().put(ViewAction.getKeyStroke("control V"), "Nothing");

		field.getInputMap().put(ViewAction.getKeyStroke("DELETE"), "Nothing");
		field.getInputMap().put(ViewAction.getKeyStroke("INSERT"), "Nothing");
		
		intellihints = new MyHints(field);
		// Hints open with no delay, only when showHints is called rather than automatically, and
		// follow the caret.
		intellihints.setShowHintsDelay(0);
		intellihints.setAutoPopup(false);
		intellihints.setFollowCaret(true);
		((JTextField) input).setFont(Styles.Fonts.input);
		
		ImageIcon icon = ImageUtil.getScaledIcon("plus210", 15, 15); 
		addArg = new EyeButton(icon, "Add Argument") {
			@Override
			public void actionPerformed(ActionEvent event) {
				// The display is cast to TermButton; its owner view performs the add.
				TermView view = ((TermButton) BoxEditor.this.display).owner;
				view.callAddArg();
			}
		};
		
		add(addArg);
	}

	@Override
	public void doKeyPressed(KeyEvent e) {
		try {
		
			// Control and Alt combinations skip all the special handling below and go straight to
			// the parent class.
			if (KeyStrokeUtil.isControlDown(e) || KeyStrokeUtil.isAltDown(e)) {
				super.doKeyPressed(e);
				return;
			}
			
			switch (e.getKeyCode()) {
			
	
			case KeyEvent.VK_TAB:
			case KeyEvent.VK_ENTER:
				// If the hint popup is open, its selected hint is applied first; the edit then
				// finishes and focus moves to the next button whether or not a hint was taken.
				if (intellihints.isHintsPopupVisible()) {
					Object selectedHint = intellihints.getSelectedHint();
					if (selectedHint != null) {
						doSelect(selectedHint);
					}
				}
				maybeNavigateTo(((TermButton) display).next, e, true);
				break;
	
			case KeyEvent.VK_ESCAPE:
				// The display button is read before doCleanup runs, and then takes the focus.
				TermButton b = (TermButton) display; 
				doCleanup();
				b.requestFocus();
				break;
	
			case KeyEvent.VK_LEFT:
				// Leaves the box only when nothing is selected and the caret is at position 0, so
				// caret movement inside the text is unaffected.
				if (StringUtil.isEmpty(((JTextField) input).getSelectedText()) 
						&& ((JTextField) input).getCaretPosition()==0) {
					maybeNavigateTo(((TermButton) display).left, e, true);
				}
				break;
	
			case KeyEvent.VK_UP:
				// While the hint popup is visible, up and down are left to the hint list.
				if (!intellihints.isHintsPopupVisible()) {
					maybeNavigateTo(((TermButton) display).up, e, true);
				}
				break;
	
			case KeyEvent.VK_RIGHT:
				// Leaves to the right only with no selection and the caret after the last
				// character; for "abc" that is caret position 3.
				if (StringUtil.isEmpty(((JTextField) input).getSelectedText()) 
						&& ((JTextField) input).getCaretPosition()==((JTextField) input).getText().length()) {
					maybeNavigateTo(((TermButton) display).right, e, true);
				}
				break;
	
			case KeyEvent.VK_DOWN:
				if (!intellihints.isHintsPopupVisible()) {
					maybeNavigateTo(((TermButton) display).down, e, true);
				}
				break;
				
			case KeyEvent.VK_QUOTE:
	            // Creates a variable, plotted if Shift is held, and consumes the key so no quote
	            // character is typed.
	            createNewVar(e.isShiftDown());
	            e.consume();
	            break;
			
			default:
				super.doKeyPressed(e);
			}			
		}
		catch (DataEntryException exc) {
			// A DataEntryException from any branch is reported through reportKey instead of
			// propagating.
			reportKey(exc.getMessage());
		}
	}

	@Override
	public void doKeyReleased(KeyEvent e) {
		super.doKeyReleased(e);
		
		// Runs after every key release, navigation keys included, so any change to the text
		// refreshes current and the hints.
		updateAutoSuggest();
	}

	public void finishAndGoToNext() {
		maybeNavigateTo(((TermButton) display).next, null, true);
	}

	public JPopupMenu getAll() {
		// Built on the first call and reused afterwards; the three entries have no-op actions and
		// only display usage tips.
		if (all==null) {
			all = new JPopupMenu();
			all.setFocusable(true);
			addToAll("All properties start with upcase, so try 'D' for instance");
			addToAll("All variables start with lowercase");
			addToAll("Operators are all over the place, try 'e' for instance");
		}
		
		return all;
	}

	public String getText() {
		return ((JTextField) input).getText();
	}

	
	@Override
	public boolean isDirty() {
		// The edit counts as dirty only after a key release has stored changed text in current; a
		// setText call alone does not update current.
		return !ObjectUtil.equals(current,originalText);
	}

	public void setText(String text) {
		((JTextField) input).setText(text);
		// Resizes after every programmatic change, so the column count keeps up with the text
		// length.
		resize();
	}
	
	public void showHints() {
		intellihints.showHints(true);
	}

	@Override
	public String toHandle() {
		return toString() + ":" + ((JTextField) input).getText();
	}
	
	protected void checkChildForAddVar() {
		TermVodel parent = (TermVodel) ((TermVodel) vodel).getParent();
		// The assert requires a parent, because the tooltip below names the parent operator's
		// label.
		assert parent!=null;
		addArg.setVisible(((TermVodel) vodel).canAddArg());
		
		if (addArg.isVisible()) {
			addArg.setToolTipText("<HTML> Add <b>" + parent.op.getLabel() + "</b> argument");
		}
	}

	protected List createSuggestions(String newText) {
		return ((TermVodel) vodel).getSuggestions(newText);
	}

	@Override
	protected void doBegin() {
		
		super.doBegin();
		
		originalText = getEditText();
		// Starting with current equal to originalText means the editor is not dirty until the text
		// changes.
		current = originalText;
		size = 0;
		setText(originalText);
		((JTextField) input).selectAll();
	}
	
	@Override
	protected void doDelete() {
		// With text present the box is only emptied; only when current is blank does the parent's
		// delete run.
		if (StringUtil.isBlank(current)) {
			super.doDelete();
		}
		else {
			setText("");
		}
	}
	
	@Override
	protected abstract void doFinish();

	protected void doSelect(Object selectedHint) {
		// EyeRef and ClassifyCode are tested before the general Namable case, so they keep their
		// own text even if they are also Namable; a record id of 42 gives "Import_42". Any type
		// other than these, String or Boolean throws IllegalStateException.
		if (selectedHint instanceof EyeRef) {	
			((JTextField) input).setText("Import_" + ((EyeRef) selectedHint).getRecordId());
		} 
		else if (selectedHint instanceof ClassifyCode) {
			ClassifyCode coded = (ClassifyCode) selectedHint;
			((JTextField) input).setText(coded.getName());
		} 
		else if (selectedHint instanceof Namable) {
			Namable p = (Namable) selectedHint;
			String text = p.getName();
			((JTextField) input).setText(text);
		}					
		else if (selectedHint instanceof String || selectedHint instanceof Boolean) {
			((JTextField) input).setText(selectedHint.toString());
		}
		else {
			throw new IllegalStateException(selectedHint.getClass() + " was not expected");
		}
		
	}

	protected abstract String getEditText();
	
	protected void resize() {
		// Empty text counts as 5 characters, or 10 for a value term whose parent shows its body on
		// its own line.
		int length = ((JTextField) input).getText().length();
		if (length == 0) {
			length = 5;
			
			//special case - this is a ValueTermVodel (number or string probably) that has a parent
			//who is on it's own line. Then if this  is the 'value' use a bigger edit box so it looks nicer.
			if (vodel instanceof ValueTermVodel && ((TermVodel) vodel).getParent() instanceof TermVodel) {
				if (((TermVodel) ((TermVodel) vodel).getParent()).isBodyOnOwnLine()) {
					length = 10;
				}
			}
		}
		
		// The columns only ever grow, to length plus 3, and only once length reaches the last
		// size. Starting from size 0, "abc" sets 6 columns, 4 or 5 characters keep 6, and a 6th
		// character raises it to 9.
		if (length>=size) {
			size = length + 3;
			((JTextField) input).setColumns(size);
			((JTextField) input).setMinimumSize(((JTextField) input).getPreferredSize());
			S.docker.revalidate();
		}
	}
	
	protected void updateAutoSuggest() {
		// The text is trimmed before the comparison, so added surrounding spaces do not count as a
		// change; a real change resets the context menu and reopens the hints.
		String newValue = ((JTextField) input).getText().trim();
		if (!newValue.equals(current)) {
			current = newValue;
			S.resetContextMenu();
			intellihints.showHints(true);
		}
	}
	
	private void addToAll(final String x) {
		Action anAction = new AbstractAction() {
			@Override 
	    public void actionPerformed(ActionEvent event) {
			}
		};

		anAction.putValue(Action.NAME, x);
	    JMenuItem item = all.add(anAction);
	    if (selectedItem == null) {
	      selectedItem = item;
	    }
	  }

	private final void createNewVar(boolean plot) {		
		// The typed text becomes the new variable's name only when the owner view exists, the text
		// differs from the original, and its formatted form passes NameInfo.isVar; otherwise
		// callAddVar gets a null name. In both branches the text is captured before cleanup.
		TermView view = ((TermButton) getDisplay()).owner;
		
		String text = null;
		
		boolean modified = view != null && ObjectUtil.notEquals(originalText, current);
		if (modified) {
			String cand = TermVodel.formatName(current);
			modified = NameInfo.isVar(cand);
		}
		
		if (modified) {
			text = current;
			cleanup();
			view.callAddVar(text, plot);
		}
		else {
			cleanup();
			view.callAddVar(null, plot);
		}
	}

	private void maybeNavigateTo(JComponent button, KeyEvent event, boolean force) {
		
		// Every call in this class passes force as true, so this early return is not taken here.
		if (!force && button == null) {
			return;
		}
		if (event != null) {
			event.consume();
		}
		
		// The parent is captured before finish, so focus can still go to it if finish detaches the
		// term.
		TermVodel self = ((TermButton) display).getVodel();
		TermVodel parent = (TermVodel) self.getParent();

			
		// Focus changes are turned off around finish and turned back on only after the term is
		// confirmed to be alive, attached and shown by a widget.
		S.setAllowFocus(false);
		if (!finish()) {
			//not valid...
			return;
		}
		
		if (self.isDead() 
				|| self.getWidget() == null 
				|| !self.isAttached()) {
			return;
		}
		S.setAllowFocus(true);
		// A target button that is no longer showing is replaced by the primary button of the
		// widget that now shows its term.
		if (button != null && !button.isShowing() && button instanceof TermButton) {
			TermView current = (TermView) ((TermButton) button).vodel.getWidget();
			if (current !=null) {
				button = current.getPrimaryButton();
			}
		}
		
		// If the term still has a parent, focus goes to the target button or, failing that, to the
		// term's own view; otherwise it goes to the view of the parent captured before finish.
		if (self.getParent() != null) {
			if (button !=null && button.isShowing()) {
				button.requestFocus();
			}
			else {
				((TermView) self.getWidget()).requestFocus();
			}
		
		}	
		else if (parent != null && parent.getWidget() != null) {
			TermView parentView = (TermView) parent.getWidget(); 
			parentView.requestFocus();
		}
	}
	
	public class MyHints extends AbstractListIntelliHints
	{
		public String lastHinted;
		public MyHints(JTextField input) {
			super(input);
		}

		@Override
		public void acceptHint(Object selected) {
			// Accepting a hint writes it into the field and finishes the edit immediately.
			doSelect(selected);
			finish();
		}

		@Override
		public boolean isHintsPopupVisible() {
			// Counts as visible only when the popup's delegate component exists, is visible and is
			// on screen.
			return getDelegateComponent() !=null 
			&& getDelegateComponent().isVisible() 
			&& getDelegateComponent().isShowing(); 
		}
		
		@Override
		public boolean updateHints(Object context) {
			// Works from the raw, untrimmed field text. An empty suggestion list clears the
			// selection and returns false; otherwise the first suggestion is preselected, which is
			// the hint that Tab or Enter picks up.
			String curText = ((JTextField) BoxEditor.this.input).getText();
			
			if (StringUtil.notEmpty(curText) && curText.equals(lastHinted)) {
				return false;
			}

			S.resetContextMenu();
			List<String> suggestions = createSuggestions(curText);
			
			Object[] data = suggestions.toArray();
			if (data.length == 0) {
				getList().setSelectedIndex(-1);
				return false;
			}
			
			setListData(data);
			getList().setSelectedIndex(0);
			return true;
		}

		@Override
		protected JList createList() {
			return new JList() {
				{
					setFont(Styles.Fonts.autoCorrect);

					final StyleRange propRange = new StyleRange(ColorService.editorPropRef);
					final StyleRange opRange = new StyleRange(ColorService.op);
					final StyleRange varRange = new StyleRange(ColorService.varHighlight);
					StyledListCellRenderer renderer = new StyledListCellRenderer() {
						{
							setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));
						}

						@Override
						protected void customizeStyledLabel(JList list, Object value, int index, 
								boolean isSelected, boolean cellHasFocus) {
							// Clears the style ranges on every call because one renderer draws
							// every row.
							clearStyleRanges();
							// Operators show their signature, properties and imports their label,
							// terms their simple name, tickers their auto-suggest text, and any
							// other non-null value its toString.
							if (value instanceof Operator) {
								addStyleRange(opRange);
								setText(((Operator) value).getSignature());
							}
							else if (value instanceof Prop) {									
								addStyleRange(propRange);
								setText(((Prop) value).getLabel());	
							}									
							else if (value instanceof TermVodel) {	
								addStyleRange(varRange);
								TermVodel val = (TermVodel) value;
								setText(val.getSimpleName());
							}
							else if (value instanceof EyeRef) {									
								addStyleRange(propRange);
								setText(((EyeRef) value).getLabel());	
							}					
							else if (value instanceof TickerService.Ticker) {									
								setText(((TickerService.Ticker) value).getAutoSuggestText());	
							}		
							else if (value != null) {
								setText(value.toString());
							}
						}
					};
					setCellRenderer(renderer);
				}

				@Override
				public Dimension getPreferredScrollableViewportSize() {
					// An empty list asks for no viewport space.
					if (getModel().getSize() == 0) {
						return new Dimension(0, 0);
					}

					return super.getPreferredScrollableViewportSize();
				}

				@Override
				public String getToolTipText(MouseEvent evt) {
					// Get item index
					int index = locationToIndex(evt.getPoint());

					// Get item
					Object item = getModel().getElementAt(index);
					// The tooltip for the row under the mouse comes from TermSuggestor.getToolTip.
					return TermSuggestor.getToolTip(item);
				}

				@Override
				public int getVisibleRowCount() {
					int size = getModel().getSize();

					// Shows at most the default visible row count, and fewer rows when the list is
					// shorter; for example, 3 suggestions show 3 rows.
					return size < super.getVisibleRowCount() ? size
							: super.getVisibleRowCount();
				}
			};
		}
	}
}
