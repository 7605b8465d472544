package eye.swing;

import eye.util.logging.Log;
import eye.util.swing.ImageUtil;
import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

/**
 * The program's window (S.frame). It shows one page view at a time, with its
 * menu bar; the view's docker lays out its docks inside it.
 */
@SuppressWarnings("serial")
public class DockerFrame extends JFrame {

	public DockerFrame() {
		super("Equities Lab");
		Dimension screen = Sizes.getScreenSize();
		setSize(Math.min(Sizes.PAGE_WIDTH, screen.width), Math.min(Sizes.PAGE_HEIGHT, screen.height));
		setLocationRelativeTo(null);

		// closing asks about unsaved work first
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				PageVodel page = Env.getPage();
				if (page == null) {
					System.exit(0);
				} else {
					page.canLeavePage(() -> System.exit(0));
				}
			}
		});
		EyeGlobalEventListener.init();
	}

	/** Shows the page view, with its menu bar and icon, in place of the last one. */
	public void setView(PageView view) {
		Container content = getContentPane();
		content.removeAll();
		content.add(view, BorderLayout.CENTER);
		setJMenuBar(view.bar);
		try {
			setIconImage(ImageUtil.getIcon(view.getIcon()).getImage());
		} catch (Throwable e) {
			Log.warning("Cannot find icon " + view.getIcon());
		}
		validate();
		repaint();
		if (!isVisible()) {
			setVisible(true);
		}
	}
}
