/*
 * Builds the bread-crumb navigation bar for the current page. When the vodel holds crumbs, back
 * and home buttons come first, followed by a link for each crumb after the first, and finally the
 * page title with an icon for the page's record type. Clicking a link calls vodel.setValue(crumb,
 * true), except for a crumb with no target, which shows a popup instead. A refresh handler on the
 * page keeps the title, the last entry of the trail, in step with the page label.
 */
package eye.swing.common.screen;

import com.jidesoft.alert.Alert;

import eye.swing.AbstractView;
import eye.swing.ColorService;
import eye.swing.EyeButton;
import eye.swing.widget.BreadCrumbTrail;
import eye.util.logging.Log;
import eye.util.swing.ImageUtil;
import eye.vodel.Vodel;
import eye.vodel.common.screen.BreadCrumbsVodel;
import eye.vodel.common.screen.PageLinkVodel;
import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

import org.jdesktop.swingx.HorizontalLayout;

public class BreadCrumbsView extends AbstractView<BreadCrumbsVodel> {

	private BreadCrumbTrail trail = new BreadCrumbTrail();

	@Override
	public void display() {
		// A fresh trail is built on every display call, replacing the one created by the field
		// initializer.
		trail = new BreadCrumbTrail();
		trail.setOpaque(false);
		trail.setBackground(null);
		add(trail);
		setLayout(new HorizontalLayout());
		setBackground(null);
		setOpaque(false);
		setAlignmentX(LEFT_ALIGNMENT);

		// set nav
		final int navIconSize = 28;
		// The icon file is named after the page's record type; if loading it throws anything at
		// all, the catch falls back to visuals.png.
		String iconPath = Env.getPage().getRecordType().name() + ".png";
		ImageIcon typeIcon = null;
		try {
			typeIcon = ImageUtil.getScaledIcon(iconPath, navIconSize, navIconSize);
		} catch (Throwable e) {
			Log.warning("Cannot find " + iconPath);
			typeIcon = ImageUtil.getScaledIcon("visuals.png", navIconSize, navIconSize);
		}

		ImageIcon backIcon = ImageUtil.getScaledIcon("back", navIconSize,
				navIconSize);
		// The back and home buttons are only added when at least one crumb exists.
		if (vodel.getChildCount() > 0) {
			EyeButton back = new EyeButton(backIcon, "Go back") {
				@Override
				public void actionPerformed(ActionEvent e) {
					// The crumb count is checked again at click time because the crumbs may have
					// changed since the button was built.
					if (vodel.getChildCount() > 0) {
						PageLinkVodel crumb = (PageLinkVodel) vodel
								.getChild(vodel.getChildCount() - 1);
						vodel.setValue(crumb, true);
					}
				}
			};
			back.setBorder(null);
			trail.add(back);
			ImageIcon homeIcon = ImageUtil.getScaledIcon("home", 25, 25);
			EyeButton home = new EyeButton(homeIcon, "Go home") {
				@Override
				public void actionPerformed(ActionEvent e) {
					if (vodel.getChildCount() > 0) {
						// Home jumps to crumb 0, while back jumps to the last crumb.
						PageLinkVodel crumb = (PageLinkVodel) vodel
								.getChild(0);
						vodel.setValue(crumb, true);
					}
				}
			};
			home.setBorder(null);
			trail.add(home);
			
			trail.emitBar();
		}

		// append after nav
		for (int i = 1; i < vodel.getChildCount(); i++) {
			// The loop starts at index 1 because crumb 0 is already reached through the home
			// button.
			Vodel child = (Vodel) vodel.getChild(i);
			final PageLinkVodel crumb = (PageLinkVodel) child;
			String label = crumb.getLabel();
			String tooltip = null;
			// abbreviate longer paths
			if (vodel.getChildCount() > 3 && i < vodel.getChildCount() - 1) {
				// For example, with 5 crumbs, indices 1 to 3 become "..." with the crumb's tooltip
				// and index 4 keeps its label; with 3 or fewer crumbs, every label is shown.
				label = "...";
				tooltip = child.getToolTip();
			}
			trail.append(label, tooltip, () -> {
				// A crumb without a target shows a popup anchored on the trail and does not
				// navigate.
				if (crumb.target == null) {
					Alert alert = new Alert();
					alert.getContentPane().setLayout(new BorderLayout());
					alert.getContentPane().add(
							new JLabel(crumb.getLabel()
									+ " is under construction"));
					alert.getContentPane().setBackground(
							ColorService.alertBackground);
					alert.showPopup(trail);
				} else {
					vodel.setValue(crumb, true);
				}
			});
		}

		String title = getTitle();
		// The title entry is given an empty action, so clicking it does nothing.
		trail.setTitle(typeIcon, title, () -> {
		});

		// update the title when the page label changes
		Env.getPage().addVodelRefreshHandler(event -> {
			if (event.propName == "label") {
				updateTitle();
			}
		});
	}

	public void updateTitle() {
		// This relies on the title being the last entry of the trail, which display guarantees by
		// setting it after all the crumbs.
		trail.replaceLast(getTitle());
	}

	private String getTitle() {
		PageVodel page = Env.getPage();
		return page.getTitle();
	}




}
