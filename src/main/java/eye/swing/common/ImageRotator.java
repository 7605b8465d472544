/*
 * Shows one image at a time from the parallel `urls` and `titles` lists, with an optional
 * `descriptions` list, under a title bar that has previous and next buttons. Every change of
 * picture goes through `setIndex`, which asks the image button to load the URL. On a successful
 * load, the callback updates the title, the tooltip and visibility, and counts down if enabled. On
 * a failed load, the entry is dropped and the same position is retried. The inner `Rotator` owns a
 * Swing `Timer` that advances one step per tick, and any manual navigation or image click stops
 * it. `init` must run before `setSize` or `setIndex`, because it creates `image` and `titleBox`.
 */
package eye.swing.common;

import com.jidesoft.utils.ColorUtils;

import eye.swing.ColorService;
import eye.swing.EyeButton;
import eye.swing.GradientPanelUI;
import eye.swing.LazyAction;
import eye.swing.term.widget.JMultiLineToolTip;
import eye.swing.widget.EyePanel;
import eye.swing.widget.MigPanel;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JToolTip;
import javax.swing.SwingConstants;
import javax.swing.Timer;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

public abstract class ImageRotator extends EyePanel {
	/**
	 * `urls` and `titles` must stay index-aligned, because `setIndex` reads both at the same
	 * position; `descriptions` may be null, and then no tooltip is set.
	 */
	protected List<String> urls;
	protected List<String> titles;
	protected List<String> descriptions;
	/**
	 * Position of the entry last requested by `setIndex`; `shift` and the failure callback both
	 * step from it.
	 */
	private int index = 0;

	protected JLabel titleBox;
	private ImageButton image;
	private final Rotator rotator = new Rotator();

	public ImageRotator() {
		super();
		urls = new ArrayList<String>();
		titles = new ArrayList<String>();
	}

	/**
	 * When true, clicking the image only stops rotation and opens no popup.
	 */
	public boolean disablePopup;

	/**
	 * Builds the title bar and image button, then stores the size bounds. The panel starts hidden
	 * and becomes visible only when a load succeeds in `setIndex`.
	 */
	public void init(int width, int maxHeight) {
		setLayout(new MigLayout(new LC().fillX()));
		titleBox = new JLabel() {
			@Override
			public JToolTip createToolTip() {
				// Multi-line tooltip of width 300, with a background derived from the label's
				// foreground.
				JMultiLineToolTip tip = new JMultiLineToolTip(300);
				// make translucent
				tip.setBackground(ColorUtils.getDerivedColor(
						getForeground(), .95f));
				return tip;
			}
		};
		titleBox.setForeground(ColorService.action);

		titleBox.setHorizontalAlignment(SwingConstants.CENTER);
		titleBox.setHorizontalTextPosition(SwingConstants.CENTER);

		EyeButton left = new EyeButton("<<") {
			public void actionPerformed(ActionEvent e) {
				// Rotation is stopped before stepping, so the timer does not move the picture
				// again right after a manual step.
				stopRotate();
				shift(-1);
			}
		};
		left.asCompact();
		EyeButton right = new EyeButton(">>") {
			public void actionPerformed(ActionEvent e) {
				stopRotate();
				shift(1);
			}
		};
		right.asCompact();
		MigPanel titleBar = createTitleBar();
		titleBar.add(left, new CC());

		titleBar
				.add(titleBox, new CC().growX(200).alignX("center"));
		titleBar.add(right, new CC().alignX("right"));

		add(titleBar, new CC().dockNorth());

		image = new ImageButton() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// A click on the image stops rotation, then defers `showPopup` for the shown URL
				// through `LazyAction` unless `disablePopup` is set.
				stopRotate();
				if (!disablePopup) {
					new LazyAction() {

						@Override
						public void run() {
							showPopup(image.getUrl());
						}
					};
				}
			}

		};

		image.addActionListener(e -> stopRotate());

		// Goes to the overridden `setSize` below, so it only stores bounds on the image and does
		// not resize this panel.
		setSize(width, maxHeight);
		image.setCursor(null);
		add(image, new CC().grow());

		// Entries added before `init` are shown right away, starting at the first.
		if (urls.size() > 0) {
			setIndex(0);
		}
		setVisible(false);
	}

	public void rotate() {
		rotator.rotate();
	}

	@Override
	public void setSize(int width, int maxHeight) {
		image.width = width;
		image.maxHeight = maxHeight;
	}

	public void stopRotate() {
		rotator.stopRotate();
	}

	protected MigPanel createTitleBar() {
		MigPanel titleBar = new MigPanel(new LC().noVisualPadding()
				.gridGap("0", "0").fillX().insets("0px 20px 0px 20px"));
		titleBar.setUI(new GradientPanelUI(Color.decode("#cccccc"), Color.white));
		return titleBar;
	}

	/**
	 * Checked on every timer tick; when it returns false, the timer is stopped.
	 */
	protected boolean isLive() {
		return true;
	}

	/**
	 * Removes the URL and its title at the same position to keep the lists aligned. Returns false,
	 * changing nothing, when the URL is absent.
	 */
	protected boolean removeUrl(String url) {
		int index = urls.indexOf(url);
		if (index == -1)
			return false;
		urls.remove(index);
		titles.remove(index);
		assert urls.size() == titles.size();
		return true;
	}

	/**
	 * Wraps out-of-range positions. With 3 entries, index 3 becomes 0 and index -1 becomes 2. An
	 * empty list returns with no change. The picture changes later, inside the load callbacks, not
	 * during this call.
	 */
	protected void setIndex(int index) {
		if (urls.size() == 0)
			return;
		if (index >= urls.size()) {
			index = 0;
		} else if (index < 0) {
			index = urls.size() - 1;
		}
		this.index = index;
		final String url = urls.get(index);
		final String title = titles.get(index);
		// The `<HTML>` prefix makes Swing render the description as HTML in the tooltip.
		final String desc = descriptions == null ? null : "<HTML>" + 
				descriptions.get(index);
		image.setUrl(url, () -> {
			titleBox.setText(title);
			image.setTitle(title);
			if (desc != null) {
				titleBox.setToolTipText(desc);
			}
			setVisible(true);
			// Post-decrement compares the old value. After `setUrls` with 3 entries, loads see 3,
			// 2, 1 and 0, so the timer stops on the fourth successful load, back at the first
			// picture.
			if (useCountDown && countdown-- == 0)
				rotator.stopRotate();
		}, () -> {
			// After a failed load, the entry is removed and the same index is shown again. It now
			// holds the next entry, or wraps to 0 if the last one was removed.
			boolean removed = removeUrl(url);
			if (removed)
				setIndex(this.index);
		});
	}
	public boolean useCountDown;

	int countdown;

	/**
	 * Replaces only `urls`; the caller must keep `titles` the same length. With `useCountDown`,
	 * the countdown restarts at the new size.
	 */
	protected void setUrls(List<String> urls) {
		this.urls = urls;
		if (urls.size() > 0) {
			if (useCountDown)
				countdown = urls.size();
			setIndex(0);
		}
	}

	/**
	 * Does nothing here; it is reached from an image click through `LazyAction`.
	 */
	protected void showPopup(String url) {

	}

	private void shift(int i) {
		// Wraps only one step past either end, which is all that steps of +1 or -1 need.
		int newIndex = index + i;
		if (newIndex == urls.size()) {
			newIndex = 0;
		} else if (newIndex == -1) {
			newIndex = urls.size() - 1;
		}
		setIndex(newIndex);
	}

	class Rotator implements ActionListener {

		/**
		 * Fires every 5000 ms, with this rotator as the listener.
		 */
		private final Timer timer = new Timer(5000, this);

		@Override
		public void actionPerformed(ActionEvent e) {
			// Stopping here does not skip the current tick: this call still shifts once.
			if (!isLive())
				timer.stop();
			if (urls.size() > 0) {
				shift(1);
				// Takes effect on the next `start` or `restart`, so after a rotation has begun, a
				// `poke` waits only 1000 ms before the next step.
				timer.setInitialDelay(1000);
			}
		}

		public boolean isStarted() {
			return timer != null && timer.isRunning();
		}

		public void poke() {
			// Resets the wait only while rotation is running, so it never starts a stopped
			// rotation.
			if (isStarted()) {
				timer.restart();
			}
		}

		public void rotate() {
			timer.start();
		}

		public void stopRotate() {
			if (timer != null) {
				timer.stop();
			}
		}
	}
}
