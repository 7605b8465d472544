/*
 * Builds the row of type-filter buttons shown beside the nav tree search box. All toggles from one
 * createNavButtonToggles call share a list. The chosen toggle is stored in the view's selected
 * field, which the view's type filter reads, and clicking it again clears the choice. refreshIcons
 * then dims every other toggle and refilters the tree.
 */
package eye.swing.stock;

import eye.swing.EyeButton;
import eye.swing.widget.EyePanel;
import eye.transfer.EyeType;
import eye.util.swing.ImageUtil;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.border.EmptyBorder;

class NavButtonToggle extends EyeButton {
	private final NavTreeView view;
	public final EyeType type;
	private List<NavButtonToggle> toggles;
	private Icon normal;
	private Icon disabled;

	public NavButtonToggle(NavTreeView navTreeView, EyeType type,
			List<NavButtonToggle> toggles) {
		super(ImageUtil.getScaledIcon(type.name(), 20, 20), "Show only "
				+ type.label() + "s");
		this.view = navTreeView;
		this.type = type;
		this.toggles = toggles;
		// Both icons are captured once so refreshIcons can swap between them.
		normal = getIcon();
		disabled = getDisabledIcon();
		toggles.add(this);
		setBorder(new EmptyBorder(5,5,5,5));
	}
	
	public static EyePanel createNavButtonToggles(NavTreeView view) {
		EyePanel filterPanel = new EyePanel();
		List<NavButtonToggle> toggles = new ArrayList();
		filterPanel.add(new NavButtonToggle(view, EyeType.watchlist, toggles));
		filterPanel.add(new NavButtonToggle(view, EyeType.pickFilter, toggles));
		
		filterPanel.add(new NavButtonToggle(view, EyeType.tradingModel, toggles));
		filterPanel.add(new NavButtonToggle(view, EyeType.macro, toggles));
		return filterPanel;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (view.selected == this) { // unselect, show all
			// again
			view.selected = null;
		} else
			view.selected = this;
		// The search text is cleared so only the type filter applies after a click.
		view.searchBox.setText("");
		refreshIcons();
	}

	public void refreshIcons() {
		for (NavButtonToggle toggle : toggles) {
			// With no selection, every toggle shows its normal icon.
			if (toggle == view.selected || view.selected == null)
				toggle.setIcon(toggle.normal);
			else
				toggle.setIcon(toggle.disabled);
				
		}
		view.searchBox.getDisplayTreeModel().refresh();
		view.expandAll();
	}
	
	public String toString() {
		return type.label();
	}

}
