/*
 * Shows one security as a centered company label, an editable ticker field when the model is not
 * read-only, and a bar of link buttons with a notes button. display builds these in order:
 * company, then ticker, then the button bar, then the change handlers, so later model changes
 * rewrite the company text and reload the notes. Note text is fetched on a background worker kept
 * in a static field shared by every instance, and each new fetch cancels the one stored there. The
 * link buttons look up the ticker symbol when clicked, so they follow the model's current
 * security.
 */
package eye.swing.strack;

import com.jidesoft.swing.EyeMultilineLabel;

import eye.client.yaml.HasAccountDataService;
import eye.page.stock.SecVodel;
import eye.service.stock.TickerService;
import eye.swing.AbstractView;
import eye.swing.ColorService;
import eye.swing.EyeButton;
import eye.swing.EyeWorker;
import eye.swing.FieldView;
import eye.swing.HelpBrowser;
import eye.swing.JLabelDisplay;
import eye.swing.Styles;
import eye.swing.widget.EyePanel;
import eye.swing.widget.LinkButton;
import eye.swing.widget.MigPanel;
import eye.util.FileUtil;
import eye.util.StringUtil;
import eye.util.swing.BrowserUtil;
import eye.util.swing.EyeBalloonTip;

import java.awt.Color;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.VerticalLayout;

public class SecView extends AbstractView<SecVodel> {

	/**
	 * Shared by all SecView instances; updateNotes cancels whatever worker is held here before
	 * storing a new one.
	 */
	static EyeWorker notesWorker;

	public LinkButton show;
	public JLabel company;
	public FieldView ticker;
	public EyePanel buttonBar;
	/**
	 * Created in createButtonBar; updateNotes and the noteBox handler write to it, which is why
	 * display builds the button bar before adding handlers or loading notes.
	 */
	private EyeButton notes;

	/**
	 * Centered label in the decorative color; opaque false with a null background lets the
	 * parent's background show through.
	 */
	public static JLabel createReadOnlyTicker(final String tickerName) {
		JLabel ticker = new JLabel(tickerName);
		ticker.setHorizontalAlignment(SwingConstants.CENTER);
		ticker.setFont(Styles.Fonts.sectionInput);
		ticker.setForeground(ColorService.decorative);
		ticker.setOpaque(false);
		ticker.setBackground(null);
		return ticker;
	}

	/**
	 * Three cases: an empty company gives the placeholder, a read-only model appends the ticker in
	 * parentheses, e.g. "Acme" and "ACM" give "Acme(ACM)", and otherwise the company name stands
	 * alone. The tooltip wraps the description in a 300px HTML div so long text wraps, and it is
	 * set in every case.
	 */
	public void configureCompanyText() {
		if (StringUtil.isEmpty(vodel.company.getValue())) {
			company.setText("No Stock Selected");
		} else if (vodel.isReadOnly()) {
			company.setText(vodel.company.getValue() + "("
					+ vodel.tickerName.getValue() + ")");
		} else {
			company.setText(vodel.company.getValue());
		}
		company.setToolTipText("<HTML> <div width='300px'>"
				+ vodel.description.getValue());

	}

	@Override
	public void display() {

		setLayout(new MigLayout(MigPanel.layoutLC().fillX()));
		setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
		setOpaque(false);

		// Looked up once for createButtonBar, but each link button calls getTickerName again at
		// click time.
		String tickerName = getTickerName();

		createCompany();

		// Only editable models get a ticker field, rendered from the model and placed above the
		// company label; read-only models show the ticker inside the company text instead.
		if (!vodel.isReadOnly()) {
			ticker = (FieldView) renderChild(vodel.tickerName);
			JLabelDisplay display = (JLabelDisplay) ticker.getDisplay();
			display.setFont(Styles.Fonts.sectionLabel);

			add(ticker, new CC().wrap().alignX("center").wrap());
			ticker.getDisplay().setForeground(ColorService.action);
		}

		buttonBar = createButtonBar(tickerName);

		add(company, new CC().alignX("center").wrap());

		add(buttonBar, new CC().alignX("center").wrap());

		// Added after the company label and notes button exist, because both handlers write to
		// them.
		addChangeHandlers();
		
		// With no value yet, notes load later through the value-change handler added just above.
		if (vodel.getValue() != null) {
			updateNotes();
		}

	}

	/**
	 * Fetches the row by id on every call; getTickerName treats a null row as no symbol.
	 */
	public final TickerService.Ticker getRow() {
		return TickerService.get().getTickerById(getTickerId());
	}

	public String getTickerId() {
		return vodel.tickerId.getValue();
	}

	/** might be null */
	public final String getTickerName() {
		TickerService.Ticker row = getRow();
		return row == null ? null : row.getSymbol();
	}

	/**
	 * Six link buttons share one row with a 20px gap, and the notes button starts a new row
	 * spanning all columns, left-aligned; subclasses override this to rearrange.
	 */
	public EyePanel layoutButtons(LinkButton finance, LinkButton motley,
			LinkButton alpha, LinkButton yahoo, LinkButton filings,
			LinkButton charts, EyeButton notes) {
		EyePanel webShows = new MigPanel(MigPanel.layoutLC().gridGap("20px",
				"0"));
		webShows.setBackground(null);
		webShows.setOpaque(false);
		webShows.setBorder(null);

		webShows.add(finance);
		webShows.add(motley);
		webShows.add(alpha);
		webShows.add(yahoo);
		webShows.add(filings);
		webShows.add(charts);
		webShows.add(notes, new CC().newline().spanX().alignX("left"));

		return webShows;
	}

	/** foreground is fixed; ignore changes */
	@Override
	public void setForeground(Color fg) {
	}

	/**
	 * A change of the whole model refreshes the company text and reloads notes. A change of the
	 * note text relabels the button and shows the note as a 400px-wide HTML tooltip, or clears the
	 * tooltip when the note is empty.
	 */
	protected void addChangeHandlers() {
		vodel.addValueChangeHandler(e -> {
			configureCompanyText();
			updateNotes();
		});
		vodel.note.noteBox.addValueChangeHandler(e -> {
			String noteBox = vodel.note.noteBox.getValue();
			if (StringUtil.isEmpty(noteBox)) {
				notes.setText("Add Note");
				notes.setToolTipText(null);
			} else {
				notes.setText("Edit Notes");
				notes.setToolTipText("<HTML><body width=400px>" + noteBox);
			}
		});
	}

	/**
	 * Every URL is built inside the runnable, so it uses the security current at click time rather
	 * than the one shown when the bar was built.
	 */
	protected EyePanel createButtonBar(final String tickerName) {
		LinkButton finance = new LinkButton("Google");
		finance.setRunnable(() -> {
			open("http://www.google.com/finance?q=" + getTickerName());
		});

		LinkButton motley = new LinkButton("Fool");

		motley.setRunnable(() -> {
			open(TickerService.getFoolUrl(getRow()));
		});

		LinkButton alpha = new LinkButton("Alpha");

		alpha.setRunnable(() -> {
			open("http://seekingalpha.com/symbol/" + getTickerName());
		});

		LinkButton yahoo = new LinkButton("Yahoo");
		yahoo.setRunnable(() -> {
			open("http://finance.yahoo.com/quote/" + getTickerName());
		});

		LinkButton filings = new LinkButton("SEC");
		filings.setRunnable(() -> {
			open("http://www.sec.gov/cgi-bin/browse-edgar?company=&match=&CIK="
					+ getTickerName()
					+ "&filenum=&State=&Country=&SIC=&owner=exclude&Find=Find+Companies&action=getcompany");
		});

		LinkButton charts = new LinkButton("StockCharts");
		charts.setRunnable(() -> {
			open("http://stockcharts.com/h-sc/ui?s=" + getTickerName());
		});

		// Starts disabled; updateNotes enables it once a note is known or fetched. A click stores
		// the current ticker row in the model and opens the note dialog on that same model.
		notes = new EyeButton("Notes") {
			@Override
			public void actionPerformed(ActionEvent e) {
				vodel.setValue(getRow(), false);
				new SecNoteDialog(vodel).display();

			}
		};
		notes.setBorder(new EmptyBorder(2, 3, 2, 3));
		notes.setButtonStyle(3);
		notes.setEnabled(false);
		notes.setFont(Styles.Fonts.hyperlink);

		return layoutButtons(finance, motley, alpha, yahoo, filings, charts,
				notes);
	}

	protected void createCompany() {
		company = new JLabel(vodel.company.getValue());
		company.setHorizontalAlignment(SwingConstants.CENTER);
		company.setForeground(Color.black);

		if (vodel.isReadOnly()) {
			company.setFont(Styles.Fonts.h3);
		}
		configureCompanyText();
	}

	protected EyeBalloonTip createCompanyPopup() {
		EyePanel content = new EyePanel(new VerticalLayout());

		EyeBalloonTip secInfo = new EyeBalloonTip(content);

		EyeMultilineLabel label = new EyeMultilineLabel(
				vodel.getFullDescription());
		label.setBackground(Color.white);
		label.setColumns(20);
		content.add(label);
		secInfo.setColor(ColorService.alertBorder);
		return secInfo;
	}

	/**
	 * On Mac or Windows the system browser opens the URL; on any other platform it is shown in a
	 * help browser popup.
	 */
	private void open(String url) {

		if (FileUtil.isMac()
				|| FileUtil.isWindows()) {
			BrowserUtil.launch(url);
		} else {
			HelpBrowser help = new HelpBrowser(url);
			help.setUrl(url);
			help.showPopup();
		}
	}

	/**
	 * A note already in the model enables the button at once and skips the fetch. Otherwise the
	 * label resets to "Notes", and with no ticker id there is nothing to fetch.
	 */
	private void updateNotes() {

		String currentNote = vodel.getNote();

		if (StringUtil.hasContent(currentNote)) {
			notes.setEnabled(true);
			notes.setText("Edit Notes");
			return;
		} else {
			notes.setText("Notes");
		}
		if (vodel.tickerId.getValue() == null) {
			return;
		}

		if (notesWorker != null) {
			notesWorker.cancel();
		}
		// Kept disabled until done runs, so the dialog cannot be opened while the note is still
		// loading.
		notes.setEnabled(false);
		notesWorker = new EyeWorker() {
			String note;

			@Override
			protected void doInBackground() {
				note = HasAccountDataService.get().getNote(getTickerId());
			}

			@Override
			protected void done() {
				notes.setEnabled(true);
				if (StringUtil.hasContent(note)) {
					vodel.note.noteBox.setValue(note, false);
				} else {
					// Writing an empty string replaces any note left from the previous ticker.
					vodel.note.noteBox.setValue("", false);
				}
			}
		};
		notesWorker.execute();

	}

}
