/*
 * Gives an ExComboBox a drop-down that shows a PopupPanel built by the combo box, either in a
 * lightweight JidePopup placed below or above the combo or in a modal StandardDialog, depending on
 * the combo's popup type. show, togglePopup and showPopup lead to showPopupPanel, which builds or
 * reuses the panel, creates the JidePopup when needed, sizes and places it with
 * calculatePopupLocation, and listens for a selection to copy back into the combo before closing.
 * Hiding throws the JidePopup away but keeps the panel; resetPopup tears the panel down when the
 * model changes or the panel is volatile. Dialog mode wraps the panel with OK and Cancel actions
 * that mirror the combo's own dialog actions through property-change listening.
 */
package com.jidesoft.plaf.basic;

import com.jidesoft.combobox.ComboBoxModelWrapperUtils;
import com.jidesoft.combobox.DefaultButtonProvider;
import com.jidesoft.combobox.ExComboBox;
import com.jidesoft.combobox.FilterableComboBoxModel;
import com.jidesoft.combobox.PopupPanel;
import com.jidesoft.combobox.TableExComboBox;
import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.jidesoft.grid.FilterableTableModel;
import com.jidesoft.plaf.UIDefaultsLookup;
import com.jidesoft.popup.JidePopup;
import com.jidesoft.popup.JidePopupFactory;
import com.jidesoft.swing.JideSwingUtilities;
import com.jidesoft.swing.ResizableWindow;
import com.jidesoft.utils.PortingUtils;
import com.jidesoft.utils.SystemInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.IllegalComponentStateException;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ComboBoxEditor;
import javax.swing.ComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.basic.BasicComboPopup;

/**
 * Stands in for the Swing combo popup: BasicComboPopup's list machinery is inherited, but
 * visibility is driven by the JidePopup or dialog, and this object also receives the JidePopup's
 * menu events and the combo actions' property changes.
 */
public class ExComboBoxPopup extends BasicComboPopup implements PopupMenuListener, PropertyChangeListener {

    /**
     * Non-null only while showAsDialog is running; it is created, shown modally, disposed and
     * cleared each time.
     */
    protected StandardDialog _dialog;
    /**
     * Created lazily by showPopupPanelAsPopup and set back to null on every hide and reset, so
     * each showing gets a fresh window around the same panel.
     */
    protected JidePopup _popup;
    /**
     * Built by the combo box's createPopupComponent; it outlives single showings and is rebuilt
     * only after resetPopup or when the combo reports the popup as volatile.
     */
    protected PopupPanel _popupPanel;
    /**
     * Copies the panel's selection into the combo and hides the popup; it is detached while the
     * popup is seeded with the editor's value so that seeding does not select and close.
     */
    private ItemListener popupPanelItemListener;
    /**
     * The ItemListener added to the popup panel when it is shown in a dialog without buttons.
     */
    private ItemListener comboBoxItemListener;
    /**
     * Wrappers handed to the dialog buttons; they are created once and their enabled state, name,
     * icons and keys are kept in step with the combo's own dialog actions.
     */
    private Action okAction;
    private Action cancelAction;
    // horizontal offset of the popup relative to the combo box, remembered when the popup is hidden
    private int popupXOffset = Integer.MIN_VALUE;

    /**
     * Accepts only an ExComboBox and throws IllegalArgumentException otherwise. Any later change
     * of the combo's model resets the popup so the next showing builds a panel for the new model.
     */
    public ExComboBoxPopup(final JComboBox comboBox) {
        super(comboBox);
        if (comboBox instanceof ExComboBox) {
            _comboBox = (ExComboBox) comboBox;
            _comboBox.addPropertyChangeListener("model", new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    resetPopup();
                }
            });
        }
        else {
            throw new IllegalArgumentException("The comboBox passed to ExComboBoxPopup must be an instance of ExComboBox");
        }
    }

    /**
     * Unless the combo's client property doNotHidePopupMenu is Boolean.TRUE, clears any open menu
     * path first, so a menu that is open does not stay up beside the drop-down.
     */
    @Override
    public void show() {
        boolean hidePopupMenuOnShow = !Boolean.TRUE.equals(_comboBox.getClientProperty("doNotHidePopupMenu"));
        if (hidePopupMenuOnShow) {
            MenuSelectionManager.defaultManager().clearSelectedPath();
        }
        // The will-become-visible event is fired here only when SystemInfo reports a qualifying
        // runtime; the popup path also fires it from popupMenuWillBecomeVisible when the JidePopup
        // opens.
        if (SystemInfo.isJdk6u25Above()) {
            _comboBox.firePopupMenuWillBecomeVisible();
        }
        showPopupPanel();
    }

    /**
     * Popup type 0 opens the lightweight popup; every other type opens the modal dialog.
     */
    protected void showPopupPanel() {
        if (_comboBox.getPopupType() == 0) {
            showAsPopup();
        }
        else {
            showAsDialog();
        }
    }

    private void showAsPopup() {
        showPopupPanelAsPopup(true);
    }

    /**
     * With showPopup false, only makes sure the panel exists and is wired, without opening any
     * window.
     */
    protected void showPopupPanelAsPopup(boolean showPopup) {
        if (_popupPanel == null || _comboBox.isPopupVolatile()) {
            resetPopup();
            _popupPanel = _comboBox.createPopupComponent();
            _comboBox.putClientProperty("ExComboBox.popupPanel", _popupPanel);
            _popupPanel.setLocale(_comboBox.getLocale());

            // Copies the combo's doNotCancelPopup client property onto every component inside the
            // panel, so nested components carry the same setting as the combo.
            JideSwingUtilities.putClientPropertyRecursively(_popupPanel, "doNotCancelPopup", comboBox.getClientProperty("doNotCancelPopup"));

            if (_comboBox.isStretchToFitSet()) {
                _popupPanel.setStretchToFit(_comboBox.isStretchToFit());
            }
            popupPanelItemListener = new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    // Only SELECTED events act. The combo is updated unless it is itself reading
                    // the value from the popup, which keeps a panel update caused by the combo
                    // from being written back.
                    if (e.getStateChange() == ItemEvent.SELECTED) {
                        if (!_comboBox.isRetrievingValueFromPopup()) {
                            if (_popupPanel != null) {
                                _comboBox.setSelectedItem(_popupPanel.getSelectedObject());
                            }
                        }
                        if (isPopupVisible()) {
                            hide();
                        }
                    }
                }
            };
            _popupPanel.addItemListener(popupPanelItemListener, 0);
            customizePopupPanel(_popupPanel);
        }
        // Everything below needs a visible window, so a prepare-only call stops here.
        if (!showPopup) return;

        if (_popup == null) {
            _popup = createPopupWindow();
            customizePopup(_popup);
            _popup.applyComponentOrientation(getComponentOrientation());
        }
        else {
            // A reused popup keeps the size it had. While a FilterableComboBoxModel with at least
            // one filter, or a filtered FilterableTableModel of a TableExComboBox, is in effect,
            // the preferred size is cleared so the layout is recomputed from the filtered content.
            boolean filterApplied = false;
            ComboBoxModel model = ComboBoxModelWrapperUtils.getActualComboBoxModel(_comboBox.getModel(), FilterableComboBoxModel.class);
            if (model instanceof FilterableComboBoxModel && ((FilterableComboBoxModel) model).isFiltersApplied() && ((FilterableComboBoxModel) model).getFilters().length > 0) {
                filterApplied = true;
            }
            else if (_comboBox instanceof TableExComboBox) {
                if (((TableExComboBox) _comboBox).getTableModel() instanceof FilterableTableModel) {
                    filterApplied = ((FilterableTableModel) ((TableExComboBox) _comboBox).getTableModel()).isFiltersApplied() &&
                            ((FilterableTableModel) ((TableExComboBox) _comboBox).getTableModel()).hasFilter();
                }
            }
            if (filterApplied) {
                // reset the pref width so it will be re-validated.
                _popup.setPreferredSize(null);
            }
        }

        // Stretch-to-fit widens the panel to the combo width less the popup border. Example: combo
        // width 200, panel width 150, border insets 1 and 1 give max(150, 200 - 2) = 198; a panel
        // already wider than that keeps its own width.
        boolean stretchToFit = _popupPanel.isStretchToFit();
        if (stretchToFit) {
            int popupPanelWidth = _popupPanel.getActualPreferredSize().width;
            if (popupPanelWidth != getPreferredWidth()) {
                Border border = _popup.getPopupBorder();
                int borderWidth = 0;
                if (border != null) {
                    Insets borderInsets = border.getBorderInsets(_popupPanel);
                    borderWidth = borderInsets.left + borderInsets.right;
                }
                int targetWidth = Math.max(_popupPanel.getActualPreferredSize().width, getPreferredWidth() - borderWidth);
                _popupPanel.setPreferredSize(new Dimension(targetWidth, _popupPanel.getPreferredSize().height));
            }
        }
        // Focus, resizability and the initial value are set up only when the popup is not already
        // showing, so re-showing an open popup does not reset the user's current selection in it.
        boolean rehideBeforeShowing = _popup.isPopupVisible();

        if (!rehideBeforeShowing) {
            if (_popupPanel.getDefaultFocusComponent() != null) {
                _popup.setDefaultFocusComponent(_popupPanel.getDefaultFocusComponent());
            }
            if (!_popup.isFocusable() && (_popup.getDefaultFocusComponent() == null)) {
                _popup.setReturnFocusToOwner(false);
            }
            else {
                _popup.setReturnFocusToOwner(true);
            }

            _popup.setResizable(_popupPanel.isResizable());

            // The item listener is taken off while the editor's current item is pushed into the
            // panel, since otherwise that programmatic selection would be copied back to the combo
            // and hide the popup at once; finally reattaches it even if setSelectedObject throws.
            if (comboBox instanceof ExComboBox
                    && ((ExComboBox) comboBox).isSettingPopupInitialValue()) {
                _popupPanel.removeItemListener(popupPanelItemListener);
                try {
                    _popupPanel.setSelectedObject(comboBox.getEditor().getItem());
                }
                finally {
                    _popupPanel.addItemListener(popupPanelItemListener, 0);
                }
            }
        }

        if (comboBox instanceof ExComboBox) {
            ((ExComboBox) comboBox).customizePopup(_popup, _popupPanel);
        }
        Point location = calculatePopupLocation();
        // An enabled editable combo shows the popup owned by its editor component; a disabled or
        // non-editable combo passes the combo itself as the invoker.
        if (comboBox.isEditable()) {
            if (comboBox.isEnabled()) {
                if (_popup.getOwner() == null) {
                    ComboBoxEditor editor = comboBox.getEditor();
                    _popup.setOwner(editor.getEditorComponent());
                }
                _popup.showPopup(location.x, location.y);
            }
            else {
                _popup.showPopup(location.x, location.y, comboBox);
            }
        }
        else {
            _popup.showPopup(location.x, location.y, comboBox);
        }

        // Listeners notified while the popup opens can call resetPopup, which nulls both _popup
        // and _popupPanel, so both are checked again before use.
        if (_popup == null) {
            System.err.println("Please check your popup menu listener. You code causes the popup be hidden immediately. Most likely you are trying to reset the model of ExComboBox.");
            return;
        }

        if (_popupPanel == null) {
            System.err.println("Please check your popup menu listener. You code causes the popup be hidden immediately. Most likely you are trying to reset the model of ExComboBox.");
            return;
        }

        // The resize corners are set up only after showPopup, when the popup window exists.
        if (_popupPanel.isResizable()) {
            _popup.setupResizeCorner(_popupPanel.getResizableCorners());
        }
        // When the panel supplies a default button, that button is made the root pane's default so
        // Enter triggers it inside the popup.
        if (_popupPanel instanceof DefaultButtonProvider) {
            JButton defaultButton = ((DefaultButtonProvider) _popupPanel).getDefaultButton();
            if (defaultButton != null) {
                _popupPanel.getRootPane().setDefaultButton(defaultButton);
            }
        }
    }

    /**
     * Hook run once per newly built panel; the default gives it the one-pixel black LINE_BORDER.
     */
    protected void customizePopupPanel(PopupPanel panel) {
        panel.setBorder(LINE_BORDER);
    }

    /**
     * Target width for stretch-to-fit and for right-edge alignment in calculatePopupLocation; by
     * default it is the combo's current width.
     */
    protected int getPreferredWidth() {
        return comboBox.getWidth();
    }

    /**
     * Run once per new JidePopup. The combo is excluded so that clicking the combo itself is not
     * treated as a click outside the popup, and this object is registered to relay the popup's
     * menu events to the combo.
     */
    protected void customizePopup(JidePopup popup) {
        popup.setOwner(comboBox.getEditor().getEditorComponent());
        popup.addExcludedComponent(comboBox);
        popup.add(_popupPanel);
        popup.addPopupMenuListener(this);
        if (comboBox instanceof ExComboBox) {
            // Seeds the window with the combo's stored preferred popup size and its keep-size
            // flag; setPopupVisible(false) updates that stored size when the flag is set.
            popup.setPreferredPopupSize(((ExComboBox) comboBox).getPreferredPopupSize());
            popup.setKeepPreviousSize(((ExComboBox) comboBox).isKeepPopupSize());
        }
        popup.setBorder(BorderFactory.createEmptyBorder());
        if (SystemInfo.isMacOSX()) {
            popup.putClientProperty("windowOpaque", false);
        }
    }

    /**
     * Hides first, then detaches this object from the popup window and removes every listener and
     * child from the panel, so nothing from the old panel keeps reacting; the panel client
     * property on the combo is cleared to match.
     */
    public void resetPopup() {
        if (isPopupVisible()) {
            hide();
        }
        if (_popup != null) {
            _popup.removePopupMenuListener(this);
            _popup.removeAllExcludedComponents();
            _popup = null;
        }
        // With no panel there is nothing further to detach; the popup window, if any, has already
        // been released above.
        if (_popupPanel == null) {
            return;
        }
        if (popupPanelItemListener != null) {
            _popupPanel.removeItemListener(popupPanelItemListener);
            popupPanelItemListener = null;
        }
        if (comboBoxItemListener != null) {
            _popupPanel.removeItemListener(comboBoxItemListener);
            comboBoxItemListener = null;
        }
        _popupPanel.removeAllListeners();
        _popupPanel.removeAll();
        _popupPanel = null;
        _comboBox.putClientProperty("ExComboBox.popupPanel", null);
    }

    /**
     * Builds the bare window from the shared JidePopupFactory: attached to its owner, not
     * resizable until showPopupPanelAsPopup applies the panel's setting, and marked with popupType
     * comboBox.
     */
    protected JidePopup createPopupWindow() {
        JidePopup popup = JidePopupFactory.getSharedInstance().createPopup();
        popup.setDetached(false);
        popup.setResizable(false);
        popup.putClientProperty("popupType", "comboBox");
        popup.setPopupBorder(BorderFactory.createEmptyBorder());
        return popup;
    }

    /**
     * Returns the screen point for the popup's top-left corner and records on the combo whether
     * the popup opens below (3) or above (1).
     */
    protected Point calculatePopupLocation() {
        Border border = _popup.getPopupBorder();
        int borderWidth = 0;
        int borderHeight = 0;
        if (border != null) {
            Insets borderInsets = border.getBorderInsets(_popupPanel);
            borderWidth = borderInsets.left + borderInsets.right;
            borderHeight = borderInsets.top + borderInsets.bottom;
        }

        Point location;
        // A combo that is not on screen yet throws here, and its location in its parent is used
        // instead.
        try {
            location = comboBox.getLocationOnScreen();
        }
        catch (IllegalArgumentException e) {
            location = comboBox.getLocation();
        }
        catch (IllegalComponentStateException e) {
            location = comboBox.getLocation();
        }
        location.y += comboBox.getHeight();

        Dimension preferredSize;
        try {
            // If the panel cannot compute its preferred size, a 240 by 240 size is assumed so
            // placement can still proceed.
            preferredSize = _popupPanel.getPreferredSize();
        }
        catch (IllegalArgumentException e) {
            preferredSize = new Dimension(240, 240);
        }

        //use the remembered horizontal offset if there is one
        if (popupXOffset != Integer.MIN_VALUE) {
            location.x += popupXOffset;
        }
        else {
            //put the popup below the button, and align the right edge of the popup to the right edge of the combo.
            location.x -= (preferredSize.width - getPreferredWidth()) + borderWidth;
        }

        // Example: combo at (100, 200), height 20, width 150, panel 250 by 300, no border: x
        // becomes 100 - (250 - 150) = 0 and y becomes 220; with the screen ending at y 400 the
        // bottom 520 does not fit, so y becomes 220 - (300 + 20) = -100 before the final screen
        // adjustment.
        int popupBottomY = location.y + preferredSize.height;
        Rectangle popupBounds = new Rectangle(location, preferredSize);
        Rectangle screenBounds = PortingUtils.getContainingScreenBounds(popupBounds, true);
        if (popupBottomY <= (screenBounds.y + screenBounds.height)) {
            _comboBox.setPopupLocation(3);
        }
        else {
            //if not enough space, place the popup on the top of the combo
            location.y -= preferredSize.height + _comboBox.getHeight() + borderHeight;
            _comboBox.setPopupLocation(1);
        }
        Rectangle bounds = new Rectangle(location, preferredSize);
        // The final rectangle is passed through PortingUtils.containsInScreenBounds, using the
        // combo's popup-in-local-screen setting, and only its corner is returned; the size is left
        // to the popup itself.
        bounds = PortingUtils.containsInScreenBounds(_comboBox, bounds, _comboBox.isPopupInLocalScreen());
        location.x = bounds.x;
        location.y = bounds.y;
        return location;
    }

    /**
     * Builds the panel as the popup path does, but without popupPanelItemListener; closing is
     * handled by the dialog's buttons or by comboBoxItemListener.
     */
    private void showAsDialog() {
        if (_popupPanel == null || _comboBox.isPopupVolatile()) {
            resetPopup();
            _popupPanel = _comboBox.createPopupComponent();
            _comboBox.putClientProperty("ExComboBox.popupPanel", _popupPanel);
            _popupPanel.setLocale(_comboBox.getLocale());
        }
        // The no-button listener closes the dialog on any selection, so it is detached while the
        // editor's current item is pushed into the panel and reattached afterwards.
        if (comboBoxItemListener != null) {
            _popupPanel.removeItemListener(comboBoxItemListener);
        }
        _popupPanel.setSelectedObject(comboBox.getEditor().getItem());
        if (comboBoxItemListener != null) {
            _popupPanel.addItemListener(comboBoxItemListener, 0);
        }

        if (_dialog == null) {
            // A dialog needs a Frame or Dialog owner; any window that is not a Frame goes down the
            // Dialog branch.
            Window owner = JideSwingUtilities.getWindowForComponent(comboBox);
            if (owner instanceof Frame) {
                _dialog = new ComboBoxPopupDialog((Frame) owner, _popupPanel.getTitle() == null ? "" : _popupPanel.getTitle(), true, _popupPanel, getDialogOKAction(), getDialogCancelAction());
            }
            else {
                _dialog = new ComboBoxPopupDialog((Dialog) owner, _popupPanel.getTitle() == null ? "" : _popupPanel.getTitle(), true, _popupPanel, getDialogOKAction(), getDialogCancelAction());
            }

            _dialog.applyComponentOrientation(getComponentOrientation());
        }
        // The dialog is modal, so setVisible(true) blocks until it is closed, and the invisible
        // event fires only after that.
        firePopupMenuWillBecomeVisible();
        _dialog.setInitFocusedComponent(_popupPanel.getDefaultFocusComponent());
        _dialog.setResizable(_popupPanel.isResizable());
        customizeDialog(_dialog);
        _dialog.pack();
        customizeDialogLocation(_dialog);
        _dialog.setVisible(true);
        // The OK action sets the result to 0; a result still at -1 after the dialog closes is
        // reported as a cancel before the invisible event.
        if (_dialog.getDialogResult() == -1) {
            firePopupMenuCanceled();
        }
        firePopupMenuWillBecomeInvisible();
        _dialog.dispose();
        _dialog = null;
    }

    /**
     * Builds the OK wrapper once. It always closes the dialog; when the combo has its own OK
     * action that action runs instead of the default of copying the panel's selection into the
     * combo.
     */
    protected Action getDialogOKAction() {
        if (okAction == null) {
            okAction = new AbstractAction() {
                private static final long serialVersionUID = -7149449840313602840L;

                public void actionPerformed(ActionEvent e) {
                    if (_dialog != null) {
                        _dialog.setDialogResult(0);
                        _dialog.setVisible(false);
                    }
                    if (comboBox instanceof ExComboBox && ((ExComboBox) comboBox).getDialogOKAction() != null) {
                        ((ExComboBox) comboBox).getDialogOKAction().actionPerformed(e);
                        return;
                    }

                    ComboBoxEditor editor = comboBox.getEditor();
                    if (editor == null) return;

                    comboBox.setSelectedItem(_popupPanel.getSelectedObject());
                    Component editorComponent = comboBox.getEditor().getEditorComponent();
                    editorComponent.repaint();
                }
            };
            // Properties are copied from the combo's action only when the wrapper is first built;
            // later changes reach it through propertyChange. Removing before adding keeps this
            // object from being registered twice.
            if (comboBox instanceof ExComboBox) {
                Action action = ((ExComboBox) comboBox).getDialogOKAction();
                if (action != null) {
                    copyActionProperties(action, okAction);
                    action.removePropertyChangeListener(this);
                    action.addPropertyChangeListener(this);
                }
            }
        }
        return okAction;
    }

    /**
     * Cancel closes the dialog and then runs the combo's own cancel action if it has one; no
     * selection is copied.
     */
    protected Action getDialogCancelAction() {
        if (cancelAction == null) {
            cancelAction = new AbstractAction() {
                private static final long serialVersionUID = -5653555874369511434L;

                public void actionPerformed(ActionEvent e) {
                    if (_dialog != null) {
                        _dialog.setVisible(false);
                    }
                    if (!(comboBox instanceof ExComboBox)) return;
                    Action action = ((ExComboBox) comboBox).getDialogCancelAction();
                    if (action != null)
                        ((ExComboBox) comboBox).getDialogCancelAction().actionPerformed(e);

                }
            };
        }
        // Unlike the OK wrapper, the cancel wrapper is synced with the combo's cancel action and
        // re-registered for its changes on every call.
        if (comboBox instanceof ExComboBox) {
            Action action = ((ExComboBox) comboBox).getDialogCancelAction();
            if (action != null) {
                copyActionProperties(action, cancelAction);
                action.removePropertyChangeListener(this);
                action.addPropertyChangeListener(this);
            }
        }
        return cancelAction;
    }

    /**
     * Keeps each wrapper matching the combo's current dialog action when one of those actions
     * changes, for example when it is disabled; events from any other source are ignored.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        Object source = evt.getSource();
        if (!(comboBox instanceof ExComboBox)) return;
        if (source == ((ExComboBox) comboBox).getDialogOKAction()) {
            copyActionProperties((Action) source, okAction);
        }
        else if (source == ((ExComboBox) comboBox).getDialogCancelAction()) {
            copyActionProperties((Action) source, cancelAction);
        }
    }

    /**
     * Either action being null makes this a no-op. NAME is copied only when non-empty, so a
     * wrapper keeps a caption that createButtonPanel filled in from the localized OK or Cancel
     * string.
     */
    private void copyActionProperties(Action source, Action target) {
        if (source == null) return;
        if (target == null) return;
        target.setEnabled(source.isEnabled());
        target.putValue(Action.ACCELERATOR_KEY, source.getValue(Action.ACCELERATOR_KEY));
        target.putValue(Action.ACTION_COMMAND_KEY, source.getValue(Action.ACTION_COMMAND_KEY));
        target.putValue(Action.SHORT_DESCRIPTION, source.getValue(Action.SHORT_DESCRIPTION));
        target.putValue(Action.LONG_DESCRIPTION, source.getValue(Action.LONG_DESCRIPTION));
        target.putValue(Action.SMALL_ICON, source.getValue(Action.SMALL_ICON));
        target.putValue(Action.MNEMONIC_KEY, source.getValue(Action.MNEMONIC_KEY));

        if (SystemInfo.isJdk6Above()) {
            //noinspection JDK6Constants,ConstantConditions
            target.putValue(Action.SELECTED_KEY, source.getValue(Action.SELECTED_KEY));
            //noinspection JDK6Constants,ConstantConditions
            target.putValue(Action.DISPLAYED_MNEMONIC_INDEX_KEY, source.getValue(Action.DISPLAYED_MNEMONIC_INDEX_KEY));
        }
        target.putValue(Action.LARGE_ICON_KEY, source.getValue(Action.LARGE_ICON_KEY));

        Object actionName = source.getValue(Action.NAME);
        if (actionName != null && !"".equals(actionName)) {
            target.putValue(Action.NAME, actionName);
        }
    }

    /**
     * Centres the dialog on screen first; the combo's hook can then move it.
     */
    protected void customizeDialogLocation(JDialog dialog) {
        dialog.setLocationRelativeTo(null);
        if (_comboBox != null) _comboBox.customizeDialogLocation(dialog);
    }

    protected void customizeDialog(JDialog dialog) {
        if (_comboBox != null) _comboBox.customizeDialog(dialog);
    }

    public PopupPanel getPopupPanel() {
        return _popupPanel;
    }

    /**
     * Skips the menu clearing and early event of show and goes straight to the popup or dialog by
     * popup type.
     */
    public void showPopup() {
        showPopupPanel();
    }

    public void hide() {
        setPopupVisible(false);
    }

    /**
     * Hides when the popup is showing, and also when the combo's button is not visible, so the
     * toggle never opens a popup for a combo without a visible button.
     */
    @Override
    protected void togglePopup() {
        if (isPopupVisible() || !_comboBox.isButtonVisible()) {
            hide();
        }
        else {
            // For popup type 1, show opens a modal dialog and blocks, so any child button's
            // pressed state is cleared first.
            if (_comboBox.getPopupType() == 1) {
                for (Component child : _comboBox.getComponents()) {
                    if (child instanceof AbstractButton) {
                        (((AbstractButton) child)).getModel().setPressed(false);
                    }
                }
            }
            show();
        }
    }

    /**
     * true always takes the lightweight-popup path, whatever the popup type; false is ignored when
     * no popup is showing.
     */
    public void setPopupVisible(boolean aFlag) {
        if (aFlag) {
            showAsPopup();
            return;
        }
        if (!isPopupVisible()) return;

        if (_popup != null) {
            // The offset is measured from the enclosing ResizableWindow, found by walking up the
            // popup's parents, to the combo's screen x; calculatePopupLocation adds it back next
            // time.
            if (_comboBox.isKeepPopupSize()) { // remember the horizontal offset of the popup
                Point location = _comboBox.getLocation();
                SwingUtilities.convertPointToScreen(location, _comboBox.getParent());

                Container parent = _popup.getParent();
                while (parent != null && !(parent instanceof ResizableWindow)) {
                    parent = parent.getParent();
                }
                if (parent != null) {
                    popupXOffset = parent.getLocation().x - location.x;
                }

            }
        }

        if (_popup != null) {
            if (_comboBox.isKeepPopupSize()) {
                // The current panel size becomes the combo's preferred popup size; while a filter
                // is active the height is stored as -1, so only the width is kept as a concrete
                // value.
                Dimension popupSize = _popupPanel.getSize();
                boolean filterApplied = false;
                ComboBoxModel model = ComboBoxModelWrapperUtils.getActualComboBoxModel(_comboBox.getModel(), FilterableComboBoxModel.class);
                if (model instanceof FilterableComboBoxModel && ((FilterableComboBoxModel) model).isFiltersApplied() && ((FilterableComboBoxModel) model).getFilters().length > 0) {
                    filterApplied = true;
                }
                else if (_comboBox instanceof TableExComboBox) {
                    if (((TableExComboBox) _comboBox).getTableModel() instanceof FilterableTableModel) {
                        filterApplied = ((FilterableTableModel) ((TableExComboBox) _comboBox).getTableModel()).isFiltersApplied() &&
                                ((FilterableTableModel) ((TableExComboBox) _comboBox).getTableModel()).hasFilter();
                    }
                }
                if (filterApplied) {
                    popupSize.height = -1;
                }

                _comboBox.setPreferredPopupSize(popupSize);
            }
            _popup.hidePopup();
        }
        // Repaints this component once the popup is hidden; the window is then released so the
        // next showing creates a new one.
        repaint();

        if (_popup == null) {
            return;
        }

        _popup.removePopupMenuListener(this);
        _popup.removeAllExcludedComponents();
        _popup.getRootPane().removeAll();
        _popup = null;
    }

    public boolean isPopupVisible() {
        return _popup == null ? false : _popup.isPopupVisible();
    }

    public boolean isVisible() {
        return isPopupVisible();
    }

    /**
     * Relays the JidePopup's opening to this popup's listeners and lets the combo route keystrokes
     * to the popup while it is open.
     */
    public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
        firePopupMenuWillBecomeVisible();
        _comboBox.delegateKeyStrokes();
    }

    /**
     * Undoes the keystroke routing set up when the popup opened.
     */
    public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
        firePopupMenuWillBecomeInvisible();
        _comboBox.undelegateKeyStrokes();
    }

    /**
     * The combo is told of the cancel before this popup's own listeners.
     */
    public void popupMenuCanceled(PopupMenuEvent e) {
        _comboBox.popupMenuCanceled(e);
        firePopupMenuCanceled();
    }

    /**
     * Does nothing when there is no combo or its model reports a size below zero; otherwise uses
     * the inherited auto-scrolling.
     */
    protected void startAutoScrolling(int direction) {
        if (_comboBox == null) {
            return;
        }

        if (_comboBox.getModel().getSize() < 0) {
            return;
        }
        super.startAutoScrolling(direction);
    }

    /**
     * While a popup window exists its preferred size is reported, so callers see the drop-down's
     * real size rather than the inherited list popup's.
     */
    @Override
    public Dimension getPreferredSize() {
        if (_popup == null) {
            return super.getPreferredSize();
        }
        return _popup.getPreferredSize();
    }

    /**
     * Modal dialog around the shared PopupPanel. It remembers the panel's selection each time it
     * is shown so the Reset button can restore it.
     */
    class ComboBoxPopupDialog extends StandardDialog {
        private Object selectedValue;
        private PopupPanel popupPanel;
        private Action okAction;
        private Action cancelAction;

        /**
         * The panel and actions are stored right after the StandardDialog constructor, before the
         * content and button panels are created from them.
         */
        public ComboBoxPopupDialog(Frame owner, String title, boolean modal, PopupPanel popupPanel, Action okAction, Action cancelAction) throws HeadlessException {
            super(owner, title, modal);
            setPanelAndActions(popupPanel, okAction, cancelAction);
        }

        public ComboBoxPopupDialog(Dialog owner, String title, boolean modal, PopupPanel popupPanel, Action okAction, Action cancelAction) throws HeadlessException {
            super(owner, title, modal);
            setPanelAndActions(popupPanel, okAction, cancelAction);
        }

        private void setPanelAndActions(PopupPanel popupPanel, Action okAction, Action cancelAction) {
            this.popupPanel = popupPanel;
            this.okAction = okAction;
            this.cancelAction = cancelAction;
        }

        @Override
        public JComponent createBannerPanel() {
            return null;
        }

        @Override
        public JComponent createContentPanel() {
            JPanel panel = new JPanel(new BorderLayout());
            panel.add(popupPanel);
            panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 5));
            return panel;
        }

        @Override
        public ButtonPanel createButtonPanel() {
            if (popupPanel.needsButtons()) {
                String okButtonCaption = JideSwingUtilities.getOKString(_comboBox.getLocale());
                String cancelButtonCaption = JideSwingUtilities.getCancelString(_comboBox.getLocale());
                String resetText = UIDefaultsLookup.getString("ColorChooser.resetText");

                ButtonPanel buttonPanel = new ButtonPanel();
                buttonPanel.setBackground(popupPanel.getBackground());

                final JButton okButton = new JButton(okButtonCaption);
                okButton.setName("OK");
                getRootPane().setDefaultButton(okButton);
                okButton.setActionCommand("OK");
                // An action without a name receives the localized caption, because setAction
                // replaces the button text with the action's name.
                if (this.okAction != null) {
                    Object okName = this.okAction.getValue(Action.NAME);
                    if (okName == null || "".equals(okName)) {
                        this.okAction.putValue(Action.NAME, okButtonCaption);
                    }
                    okButton.setAction(this.okAction);
                }
                buttonPanel.addButton(okButton, "AFFIRMATIVE");

                final JButton cancelButton = new JButton(cancelButtonCaption);
                cancelButton.setName("CANCEL");
                cancelButton.setActionCommand("cancel");
                if (this.cancelAction != null) {
                    Object cancelName = this.cancelAction.getValue(Action.NAME);
                    if (cancelName == null || "".equals(cancelName)) {
                        this.cancelAction.putValue(Action.NAME, cancelButtonCaption);
                    }
                    cancelButton.setAction(this.cancelAction);
                }
                buttonPanel.addButton(cancelButton, "CANCEL");

                if (popupPanel.isResetButtonVisible()) {
                    JButton resetButton = new JButton(resetText);
                    resetButton.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            reset();
                        }
                    });
                    // A mnemonic lookup result of -1 is left unset.
                    int resetMnemonic = UIDefaultsLookup.getInt("ColorChooser.resetMnemonic");
                    if (resetMnemonic != -1) {
                        resetButton.setMnemonic(resetMnemonic);
                    }
                    buttonPanel.addButton(resetButton, "ALTERNATIVE");
                }

                buttonPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

                getRootPane().setDefaultButton(okButton);
                // Enter and Escape click the buttons, so they run the same actions, including a
                // button's disabled state, as a mouse click would.
                setDefaultAction(new AbstractAction() {
                    private static final long serialVersionUID = 5859027103318009991L;

                    public void actionPerformed(ActionEvent e) {
                        okButton.doClick();
                    }
                });
                setDefaultCancelAction(new AbstractAction() {
                    private static final long serialVersionUID = -1270197865080144061L;

                    public void actionPerformed(ActionEvent e) {
                        cancelButton.doClick();
                    }
                });
                return buttonPanel;
            }
            else {

                // The listener is created once and held by the outer popup, so showAsDialog and
                // resetPopup can detach it later.
                if (comboBoxItemListener == null) {
                    comboBoxItemListener = new ItemListener() {
                        public void itemStateChanged(ItemEvent e) {
                            if (e.getStateChange() == ItemEvent.SELECTED) {
                                if (_dialog != null) {
                                    _dialog.setVisible(false);
                                }
                                comboBox.setSelectedItem(popupPanel.getSelectedObject());
                            }
                        }
                    };
                }
                // Without buttons, Escape still runs the cancel action when one was supplied.
                if (cancelAction != null) {
                    setDefaultCancelAction(new AbstractAction("Cancel") {
                        private static final long serialVersionUID = 4329589269827615427L;

                        public void actionPerformed(ActionEvent e) {
                            cancelAction.actionPerformed(e);
                        }
                    });
                }
                popupPanel.addItemListener(comboBoxItemListener, 0);
                return null;
            }
        }

        @Override
        public void setVisible(boolean visible) {
            // The snapshot is taken just before the dialog opens, after showAsDialog has pushed
            // the editor's item into the panel.
            if (visible) {
                selectedValue = popupPanel.getSelectedObject();
            }
            super.setVisible(visible);
        }

        /**
         * Puts the panel back to the selection it had when the dialog opened, leaving the dialog
         * open.
         */
        public void reset() {
            popupPanel.setSelectedObject(selectedValue);
        }
    }

    /**
     * Border given to each new panel by customizePopupPanel; it is a public instance field, so
     * each popup has its own.
     */
    public LineBorder LINE_BORDER = new LineBorder(Color.BLACK, 1);
    /**
     * The combo this popup belongs to; it refers to the same object as the inherited comboBox
     * field.
     */
    protected ExComboBox _comboBox;
}
