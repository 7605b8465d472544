/*
 * Builds a page's summary area: a section-styled name label, the description beneath it, a row of
 * description buttons and optional east-docked fields. display() first calls
 * createNameAndDescription(), which renders the widgets and prepares cell constraints. It then
 * calls doLayoutSummary(), which reads those fields to place the widgets in the shared children
 * panel. DescriptionButtons saves the description to a local HTML file for the browser and can
 * read an edited copy back.
 */
package eye.swing.strack;

import eye.EyeConstants;
import eye.service.ServiceEnv;
import eye.swing.AbstractView;
import eye.swing.ColorService;
import eye.swing.EyeButton;
import eye.swing.FieldView;
import eye.swing.Styles;
import eye.swing.widget.MigPanel;
import eye.util.ExceptionUtil;
import eye.util.FileUtil;
import eye.util.StringUtil;
import eye.util.UserException;
import eye.util.logging.Log;
import eye.util.swing.BrowserUtil;
import eye.util.swing.ClipboardUtil;
import eye.util.swing.MigUtil;
import eye.vodel.page.Env;
import eye.vodel.term.PageSummaryVodel;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;

import org.jsoup.Jsoup;

/**
 * Creates the UI for this portion, name and description
 * 
 * @param <V>
 */
public class PageSummaryView<V extends PageSummaryVodel> extends AbstractView<V> {
	/**
	 * These are filled by createNameAndDescription and placed by doLayoutSummary. name stays unset
	 * when the label box is never rendered.
	 */
	protected FieldView description, name;
	protected MigPanel children;
	protected CC descCC, nameCC;

	@Override
	public void display() {
		setLayout(new BorderLayout());
		add(createNameAndDescription());
		setBackground(null);
		doLayoutSummary();
	}

	protected MigPanel createNameAndDescription() {
		vodel.clearWidget();
		children = new MigPanel(new LC().gridGap("0", "0").fillX());
		children.setUI(ColorService.editorUI.copy());
		children.setBorder(BorderFactory.createEmptyBorder(2, 6, 0, 6));

		// The name is built only when the label box can be rendered. doLayoutSummary repeats the
		// same test, so it adds the name only in that case.
		if (!vodel.labelBox.isNeverRendered()) {
			name = (FieldView) render(vodel.labelBox);
			name.setFont(Styles.Fonts.sectionLabel);

			JLabel title = (JLabel) name.getDisplay();
			title.setFont(Styles.Fonts.sectionLabel);
			title.setHorizontalTextPosition(SwingConstants.LEFT);
			title.setHorizontalAlignment(SwingConstants.LEFT);
		}

		// This is the shared base for every row: it spans all columns, is centred, and has a width
		// of at least 400, preferably 600 and at most 1000. It is copied so that each row can set
		// its own cell.
		CC childrenCC = new CC().spanX().flowX().width("400:600:1000").alignX("center");

		description = (FieldView) render(vodel.description);
		description.setFont(Styles.Fonts.input);
		description.setBorder(new EmptyBorder(0, 1, 1, 1));

		// The name sits at row 1 aligned to the bottom and the description at row 2 aligned to the
		// top, so the two meet. The buttons later take row 3.
		nameCC = MigUtil.copy(childrenCC).cell(0, 1).alignY("bottom").gapTop("1").growX(0f);
		descCC = MigUtil.copy(childrenCC).cell(0, 2).alignY("top").gap("0");
		return children;
	}

	protected void doLayoutSummary() {
		if (!vodel.labelBox.isNeverRendered()) {
			children.add(name, nameCC);
		}
		children.add(description, descCC);
		// This must run after createNameAndDescription, because it places the buttons using a copy
		// of descCC moved to row 3.
		new DescriptionButtons().addUnderDescription();

		if (vodel.eastFields != null) {
			JComponent right = render(vodel.eastFields);
			children.add(right, new CC().dockEast());
		}
	}

	public class DescriptionButtons extends MigPanel {
		boolean hasSave;

		/**
		 * Buttons will go under the description.
		 */
		public DescriptionButtons() {
			super(layoutLC().gridGap("20px", "0"));
			setBackground(null);
			setOpaque(false);
			setBorder(null);
		}

		public void addUnderDescription() {
			addButtons();
			children.add(this, MigUtil.copy(descCC).cell(0, 3));
		}

		/** if the description has changed below the source, see if it's an update */
		public void checkForUpdateButton(final File descriptionFile) {
			// The update button is offered only when not browsing, the file exists, the
			// description is editable and no update button has been added yet. hasSave stops
			// repeated calls from adding a second one.
			if (!Env.getPage().browsing) {
				if (descriptionFile.exists()) {
					if (!vodel.description.isReadOnly() && !hasSave) {
						hasSave = true;
						EyeButton save = new EyeButton(
								"Update Description from local file") {

							@Override
							public void actionPerformed(ActionEvent e) {
								String contents = FileUtil.load(descriptionFile);
								// Jsoup parses the file contents and serialises them back as HTML
								// before they are stored as a user change.
								String clean = Jsoup.parse(contents).html();
								vodel.description.setValue(clean, true);// update vodel with user change
								PageSummaryView.this.invalidate();
							}

						};
						save.asRaised();
						try {

							save.setToolTipText("<HTML>File at "
									+ descriptionFile.getCanonicalPath()
									+ "<br>Right click to copy path");
							save.addMouseListener(new MouseAdapter() {

								@Override
								public void mouseClicked(MouseEvent e) {
									if (SwingUtilities.isRightMouseButton(e)) {
										try {
											ClipboardUtil
													.copyToClipboard(descriptionFile
															.getCanonicalPath());
											ServiceEnv.report("Saved file name in Clipboard");
										} catch (IOException e1) {
											ServiceEnv.report(e1);
										}
									}
								}
							});
						} catch (IOException e1) {
							throw ExceptionUtil.wrap(e1);
						}
						save.setFont(Styles.Fonts.tiny);
						add(save);
					}
				}
			}
		}

		protected void addButtons() {
			String label = Env.getPage().getLabel();
			// The path is the directory from getPublicEqDir plus the page label converted to a
			// file name plus .description.html. For example, a label mapped to MyPage gives
			// MyPage.description.html.
			final String fileName = EyeConstants.getPublicEqDir() + StringUtil.toFileName(label)
					+ ".description.html";
			
			final File descriptionFile = new File(fileName);

			EyeButton show = new EyeButton("Open Description in Browser") {

				@Override
				public void actionPerformed(ActionEvent e) {
					// The current description overwrites the file before it is opened, so an
					// update later reads back edits made to this copy.
					FileUtil.save(descriptionFile, vodel.description.getValue());
					try {

						String text = descriptionFile.toURI().toURL().toString();
						BrowserUtil.launch(text);
						// This is called after launching, so the update button can appear now that
						// the file has been written.
						checkForUpdateButton(descriptionFile);
					} catch (MalformedURLException e1) {
						try {
							throw new UserException("Could not open file automatically, you can find it at "
									+ descriptionFile.getCanonicalPath(), true);
						} catch (Throwable t) {
							Log.severe(t);
						}

					}
				}
			};
			show.asRaised();
			show.setFont(Styles.Fonts.tiny);

			add(show);
			// At creation, this adds the update button only if the file is already on disk.
			checkForUpdateButton(descriptionFile);

		}
	}
}
