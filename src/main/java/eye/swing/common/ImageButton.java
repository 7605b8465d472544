/*
 * Button that loads an image from a URL on a background EyeWorker and shows it as its icon,
 * staying hidden until the load succeeds. setUrl cancels any running load, and done then applies
 * the icon and runs onDone, or runs onError if loading threw. A click opens a balloon tip with the
 * title and a separately loaded, wider copy of the image.
 */
package eye.swing.common;

import eye.swing.ColorService;
import eye.swing.EyeButton;
import eye.swing.EyeWorker;
import eye.swing.Sizes;
import eye.swing.Styles;
import eye.swing.widget.EyePanel;
import eye.util.StringUtil;
import eye.util.swing.EyeBalloonTip;
import eye.util.swing.ImageUtil;

import java.awt.Cursor;
import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

import org.jdesktop.swingx.VerticalLayout;

public class ImageButton extends EyeButton {
	private String url;
	private String title;
	/**
	 * Zero means use the parent's width minus 18; a zero maxHeight means use the button's height
	 * minus 20.
	 */
	public int width;
	public int maxHeight;
	private EyeWorker worker;
	
	
	{
		setButtonStyle(3);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		showImage(0);
	}
	
	@Override
	public Cursor getCursor() {
		return Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
	}

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setUrl(final String url, final Runnable onDone, final Runnable onError) {
		// The same URL returns at once: no reload, and neither callback runs.
		if (StringUtil.equals(url, this.url)) {
			return;
		}

		// url and worker are swapped under one lock.
		synchronized (this) {
			this.url = url;

			if (worker != null && worker.isInProgress()) {
				worker.cancel();
			}
			// The button stays hidden on error, on cancellation or when no icon is produced.
			setVisible(false);

			worker = new EyeWorker() {
				private ImageIcon icon;
				private boolean hadError;
				{
					registerAsWorker = false;
				}

				@Override
				protected void doInBackground() {
					try {
						int cur = width;
						if (cur == 0) {
							// Sadly, the width/height hasn't set yet so we have to guess
							cur = getParent().getWidth() - 18;
						}

						int curMaxHeight = getHeight() - 20;
						if (maxHeight != 0) {
							curMaxHeight = maxHeight;
						}
						assert cur > 0;
						String urlLoc = getUrl();
						icon = ImageUtil.getUnscaledIcon(urlLoc, cur, curMaxHeight, false);
					}
					catch (Throwable e) {
						// A failure after cancelling is not flagged, so onError is not called for
						// it.
						if (canceled) {
							return;
						}
						hadError = true;
					}
				}

				@Override
				protected void done() {
					if (hadError) {
						if (onError != null) {
							onError.run();
						}
						return;
					}

					// A null icon or a cancelled load runs neither callback.
					if (icon != null && !isCanceled()) {
						setIcon(icon);
						setVisible(true);
						if (onDone != null) {
							onDone.run();
						}
					}
				}
			};
			worker.execute(100);
		}
	}

	protected void showImage(int width) {
		// A click passes 0, so the width comes from Sizes.getFrameWidth(this, .8).
		if (width == 0) {
			width = Sizes.getFrameWidth(this, .8);
		}
		// Loaded synchronously here, separately from the icon loaded in the background.
		ImageIcon icon = ImageUtil.getIcon(getUrl(), width);
		EyePanel content = new EyePanel(new VerticalLayout());

		JLabel titleBox = new JLabel(this.title);
		titleBox.setFont(Styles.Fonts.h3);

		content.add(titleBox);
		content.add(new JLabel(icon));

		EyeBalloonTip tip = new EyeBalloonTip(content);
		tip.setColor(ColorService.alertBorder);
		tip.panel.setBackground(ColorService.alertBorder);
		tip.showBottom(this);
		setBorder(null);
	}
}
