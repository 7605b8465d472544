/*
 * Button that shows a value term's formatted value and styles it by the value's type. It registers
 * as the vodel's value-change handler, so each change goes through setValue, which re-reads the
 * formatted value and reapplies customizeLooks. A ValueTermTransferHandler takes its drops.
 * Gaining focus with no value set opens the value box editor. Its context menu adds insert items
 * and, for term references or FRED properties, a Go To Definition entry.
 */
package eye.swing.term.widget;

import eye.page.stock.EyeRef;
import eye.prop.FredProp;
import eye.prop.Prop;
import eye.swing.ColorService;
import eye.swing.LazyAction;
import eye.swing.S;
import eye.swing.Styles;
import eye.swing.ViewEditor;
import eye.swing.VodelDisplay;
import eye.swing.menu.EyeMenuItem;
import eye.swing.menu.EyePopupMenu;
import eye.swing.term.EditorInsertMenu;
import eye.util.swing.BrowserUtil;
import eye.vodel.event.ValueChangeEvent;
import eye.vodel.term.CodedValueFormatter;
import eye.vodel.term.TermVodel;
import eye.vodel.term.ValueTermVodel;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JToolTip;
import javax.swing.KeyStroke;

public class ValueTermButton extends TermButton implements ValueChangeEvent.ValueChangeHandler {

	@Override
	public void onVodelChange(ValueChangeEvent e) {
		setValue(vodel().getValue());
	}
	
	/**
	 * Registering the handler here means every later value change re-renders through
	 * onVodelChange.
	 */
	public ValueTermButton(ValueTermVodel vodel) {
		super(vodel.getValue(), vodel);		
		assert vodel instanceof ValueTermVodel;
		((ValueTermVodel) vodel).addValueChangeHandler(this);
		assert vodel() != null;
		// for property names
		setTransferHandler(new ValueTermTransferHandler(this, vodel));
	}

	/**
	 * Checks the value types in a fixed order: term references, then Prop, EyeRef, Number, Date or
	 * Boolean, and finally String or CodedValue. A null value leaves the label untouched, and any
	 * other type throws IllegalStateException.
	 */
	public static void customizeLooks(JLabel label, Object obj) {

		if (obj == null) return; // should make null have something?

		else if (obj instanceof TermVodel) {
			label.setForeground(ColorService.editorVarRef);
			label.setFont(Styles.Fonts.varRef);
			label.validate();
			label.repaint();
		}
		else if (obj instanceof Prop) {
			customizeProp(label, (Prop)obj);
		}
		else if(obj instanceof EyeRef) {
			label.setForeground(ColorService.varHighlight);
		}
		else if (obj instanceof Number ||obj instanceof Date || obj instanceof Boolean) {
			label.setForeground(ColorService.editorNum);
			label.setFont(Styles.Fonts.editorNumOrProp);
		}
		else if ( obj instanceof String || obj instanceof CodedValueFormatter.CodedValue) {
			label.setForeground(ColorService.editorNum);
			label.setFont(Styles.Fonts.input);
		}
		else {
			throw new IllegalStateException(obj + " of type " + obj.getClass() + " was not expected");
		}
	}

	/**
	 * Retired takes precedence over import, and import over institutional, when picking the color.
	 * For a FRED property that is still loading, the label is handed to a FredWorker; otherwise
	 * its text is set to the property label.
	 */
	private static void customizeProp(JLabel label, Prop prop) {
		label.setFont(Styles.Fonts.editorNumOrProp);

		if (prop.isRetired()) {
			label.setForeground(Color.red);
		}
		else if (prop.isImport()) {
			label.setForeground(ColorService.importFormulaRef);
		} 
		else if (prop.isInstitutional) {
			label.setForeground(ColorService.institutionalPropRef);
		}
		else {
			label.setForeground(ColorService.editorPropRef);
		}

		if (prop instanceof FredProp) {
			FredProp fred = (FredProp) prop;
			if (fred.isLoading()) {
				new FredWorker(prop, label);
			}
			else {
				label.setText(prop.getLabel()); 
			}
		}
	}

	public String getHandle() {
		return vodel.getHandle();
	}

	@Override
	public EyePopupMenu createContextMenu() {
		// Read-only terms get no context menu.
		if (vodel.isReadOnly()) {
			return null;
		}
		  EyePopupMenu menu = createContextMenuWidget();
		  
		  EditorInsertMenu insertMenu = new EditorInsertMenu((TermView)vodel.getWidget());
		  
		  menu.addItemsFrom(insertMenu);
		  // For a term-reference value, Go To Definition explores the owner and takes Enter as its
		  // accelerator. For a FRED property, it opens the series page for the property's code in
		  // a browser.
		  if (getValue() instanceof TermVodel) {
			  
			  EyeMenuItem item = new EyeMenuItem("Go To Definition", menu) {
                @Override
                public void actionPerformed(ActionEvent arg0) {
                    owner.callExplore();
                    }
			  };
			  item.setAccelerator(KeyStroke.getKeyStroke('\n'));
		  }
		  else if (getValue() instanceof FredProp) {
			  new EyeMenuItem("Go To Definition", menu) {
	                @Override
	                public void actionPerformed(ActionEvent arg0) {
	                	FredProp prop = (FredProp)ValueTermButton.this.getValue();
	                	BrowserUtil.launch("https://alfred.stlouisfed.org/series?seid=" + prop.getCode());
	                }
			  };
		  }
		  
		  addActionsToMenu(menu);
		  return menu;
	}

	/**
	 * Tints the tooltip background by the value's kind: property or term reference.
	 */
	@Override
	public JToolTip createToolTip() {
		JToolTip tip= super.createToolTip();
		
		Object obj = getValue();
		if (obj instanceof Prop) 
			tip.setBackground(ColorService.getBackgroundFor(ColorService.editorPropRef));
		else if (obj instanceof TermVodel)
			tip.setBackground(ColorService.getBackgroundFor(ColorService.editorVar));
		
		return tip;
	}

	/**
	 * Runs only when S allows focus. An empty value opens the editor straight away so typing can
	 * begin.
	 */
	@Override
	public void focusGained(FocusEvent event) {
		if (S.isAllowFocus()) {
			super.focusGained(event);
	
			// activate the edit box when the term gains focus and has no value yet.
			if (vodel().getValue() == null) {
				showEditor();
			}
		}
	}

	/**
	 * Asserts the button is not showing. Returns null for a killed vodel, otherwise the value
	 * display of the term's view.
	 */
	@Override
	public VodelDisplay getCurrent() {
		assert !isShowing();
		if (((TermVodel)vodel).killed) {
			return null;
		}
		TermView view = (TermView)vodel.getWidget();
		return view.value;
	}

	@Override
	public ViewEditor getEditor() {
		return T.getValueBox();
	}

	@Override
	public boolean isInput() {
		return true;
	}

	@Override
	public void mouseExited(MouseEvent e) {
		T.setBoldedVar(null);
	}
	
	/**
	 * mouseExited(null) first clears the bolded var. The button shows the vodel's formatted value,
	 * while the passed value only decides the looks.
	 */
	@Override
	public void setValue(final Object value) {
		mouseExited(null);
		super.setValue(vodel().getFormattedValue());
		customizeLooks(this, value);
		
		if (value instanceof FredProp) {
			final FredProp fred = (FredProp) value;
			if (fred.isLoading()) {
				// re-check the looks once the series has had time to load
				new LazyAction(4000) {
					@Override
					public void run() {
						if (ValueTermButton.this.vodel.isLive() && fred.isRetired()) {
							customizeLooks(ValueTermButton.this, value);
						}	
					}
				};
			}
		}
	}

	@Override
	public String toString() {
		return getHandle();
	}

	@Override
	protected void doControlClick() {
		owner.callExplore();
	}

	/**
	 * The constructor only accepts a ValueTermVodel, so this cast holds for the button's vodel.
	 */
	ValueTermVodel vodel() {
		return (ValueTermVodel)vodel;
	}

	private Object getValue() {
		return vodel().getValue();
	}
}
