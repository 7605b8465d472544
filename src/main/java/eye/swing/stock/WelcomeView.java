/*
 * Builds the home screen: a title label, then a grid of link-style buttons whose first entries
 * depend on whether the user is a student, a professor or neither, followed by portfolio,
 * screener, chart, account and brokerage entries. Buttons are placed through addButton using the
 * shared constraint c; the constructor adds one-time settings to c (newline, growY, spanX) and
 * addButton resets it after each add. configureBrokerage updates the brokerage button and the
 * portfolio button's visibility and registers itself as the service's connect-change callback.
 * doRestore runs it again.
 */
package eye.swing.stock;

import com.jidesoft.swing.PartialLineBorder;

import eye.client.service.stock.EqClientAuthService;
import eye.page.folio.PortfolioPage;
import eye.page.stock.AccountPage;
import eye.page.stock.LoadTreeVodel;
import eye.page.stock.NavService;
import eye.page.stock.PickFilterPage;
import eye.page.stock.ResearchPage;
import eye.service.integration.BrokerageService;
import eye.service.integration.SimBrokerageService;
import eye.service.stock.TickerService;
import eye.swing.ColorService;
import eye.swing.EyeButton;
import eye.swing.LazyAction;
import eye.swing.S;
import eye.swing.Styles;
import eye.swing.SwingRenderingService;
import eye.swing.common.TickerField;
import eye.swing.pick.HoldingView;
import eye.swing.widget.EyePanel;
import eye.swing.widget.MigPanel;
import eye.transfer.EyeType;
import eye.util.swing.ImageUtil;
import eye.vodel.school.CoursePage;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.border.Border;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.VerticalLayout;

public class WelcomeView extends EyePanel {
	/**
	 * Constraint for the next addButton call only; addButton replaces it with a fresh CC after
	 * each add.
	 */
	CC c = new CC();

	private EyePanel content;
	public BrokerageButton brokerageButton;
	JLabel label;
	public EyeButton portfolio;

	public WelcomeView() {
		setLayout(new BorderLayout());

		// content first points at this vertical panel; the constructor later points it at the grid
		// panel so later adds go there.
		content = new EyePanel(new VerticalLayout());
		add(new EyePanel(content), "North");
		setUI(ColorService.editorUI.copy());
		// Must run before content is reassigned, so the title lands in the vertical panel above
		// the grid.
		createLabel();
		c = new CC();
		c.growX();

		// this panel uses MigLayout for columns
		EyePanel wantTo = new EyePanel(new MigLayout());
		content.add(wantTo);
		// make next column events apply to wantTo group
		content = wantTo;
		c = new CC();

		// Students, then professors, then everyone else get different first buttons.
		if (EqClientAuthService.get().isStudent()) {
			EyeButton workOnHomework = new EyeButton("Work On Homework") {
				@Override
				public void actionPerformed(ActionEvent e) {
					doAssignment();
				}
			};
			addButton(workOnHomework, "course.png");
			addExplorer();

		} else if (EqClientAuthService.get().isProfessor) {
			EyeButton createSection = new EyeButton("Create Course") {
				@Override
				public void actionPerformed(ActionEvent arg0) {
					NavService.get().goForward(new CoursePage());
				}
			};
			addButton(createSection, "plus210.png");
			EyeButton workOnHomework = new EyeButton("Work on Course") {
				@Override
				public void actionPerformed(ActionEvent e) {
					doAssignment();
				}
			};
			workOnHomework
					.setToolTipText("This will take you to your most recently modified course");
			addButton(workOnHomework, "course.png");
		} else {
			EyeButton importStocks = new EyeButton("Import Trades") {
				@Override
				public void actionPerformed(ActionEvent e) {
					new ImportStockDialog(true) {
						@Override
						protected void onOrdersAdded() {
							// Only a HoldingView root is refreshed to show the imported orders.
							if (S.root instanceof HoldingView) {
								// force re-render to see order added
								S.root.refresh();
							}
						}
					}.display();
				}
			};
			addButton(importStocks, "import-stocks.png");

			addExplorer();
		}

		addPortfolioAnalysis();

		// The screener starts a new grid row and may grow vertically; both settings apply to that
		// button only.
		c.newline();
		c.growY();
		EyeButton createScreener = new EyeButton("Create Stock Screener") {
			@Override
			public void actionPerformed(ActionEvent e) {
				PickFilterPage page = new PickFilterPage();
				NavService.get().goForward(page);
			}
		};
		addButton(createScreener, "pickFilter.png");
		// Adds the chart row, which also clears c through addButton.
		research();

		// Account Settings starts a new row.
		c.newline();
		EyeButton account = new EyeButton("Account Settings") {
			@Override
			public void actionPerformed(ActionEvent e) {
				NavService.get().goForward(new AccountPage());
			}
		};
		addButton(account, "account");
		createBrokerageButton();

	}

	public void createBrokerageButton() {
		brokerageButton = new BrokerageButton();
		// The brokerage button spans the remaining columns of its row.
		c.spanX();
		addButton(brokerageButton, null);
		configureBrokerage();
	}

	public void createLabel() {
		Border border = new PartialLineBorder(Color.gray, 1, 2);
		label = new JLabel("Welcome to Equities Lab");
		label.setBorder(border);
		label.setForeground(ColorService.decorative);
		label.setHorizontalTextPosition(JLabel.CENTER);
		label.setHorizontalAlignment(JLabel.CENTER);
		label.setFont(Styles.Fonts.subSectionLabel);

		content.add(label);

	}

	public void doRestore() {
		configureBrokerage();
	}

	/**
	 * 
	 * Create "Research MSFT" Box
	 */
	protected void research() {
		final TickerField tickerBox = new TickerField(null, false) {

			@Override
			public void addTicker(final TickerService.Ticker ticker) {
				SwingRenderingService.get().report(
						"Loading " + ticker.getCompany() + "...");
				// The loading message is reported first, and navigation to the research page runs
				// later through the LazyAction.
				new LazyAction(true) {

					@Override
					public void run() {
						ResearchPage p = new ResearchPage();
						// The research page opens with an editable ticker, set to the chosen
						// ticker.
						p.readOnlyTicker = false;
						p.setTicker(ticker.getId());
						NavService.get().goForward(p);
					}
				};

			}
		};

		tickerBox.setColumns(8);
		EyeButton learn = new EyeButton("Chart Stock:") {
			@Override
			public void actionPerformed(ActionEvent e) {
				tickerBox.requestFocus();
			}
		};
		// addButton styles learn and adds it to content; adding it to group below moves it there,
		// since a Swing component has one parent.
		addButton(learn, "stockPick.png");

		tickerBox.setFont(Styles.Fonts.subSectionLabel);
		tickerBox.getLabel().setFont(Styles.Fonts.subSectionLabel);
		tickerBox.getTextField().setFont(Styles.Fonts.subSectionLabel);

		EyePanel group = new MigPanel();
		group.add(learn);
		group.add(tickerBox);

		content.add(group, new CC());
	}

	private void addButton(EyeButton button, String icon) {
		if (icon != null)
			button.setIcon(ImageUtil.getScaledIcon(icon, 30, 30));

		button.setHorizontalAlignment(JLabel.LEFT);
		button.setFont(Styles.Fonts.subSectionLabel);
		button.setForeground(ColorService.hyperlink);
		button.setButtonStyle(3);
		button.setBorder(Styles.createEmptyBorder(10, 30, 10, 0));
		content.add(button, c);
		// Resets so newline, growY or spanX set for one button do not carry over to the next.
		c = new CC();
	}

	private void addExplorer() {
		EyeButton openExplorer = new EyeButton("Open Explorer") {
			@Override
			public void actionPerformed(ActionEvent e) {
				S.docker.showFrame("Explorer");
			}
		};
		addButton(openExplorer, "explorer.png");
	}

	private void addPortfolioAnalysis() {
		portfolio = new EyeButton("Portfolio Analysis") {
			@Override
			public void actionPerformed(ActionEvent e) {
				String label = BrokerageService.get().getPortName();
				NavService.get().goForward(new PortfolioPage(label));
			}

		};
		addButton(portfolio, "analysis-icon");
		// Hidden until configureBrokerage finds a connected simulated brokerage.
		portfolio.setVisible(false);
	}

	/**
	 * we change visibility of button depending on state
	 */
	private void configureBrokerage() {
		BrokerageService service = BrokerageService.get();
		brokerageButton.configure();
		// Visibility changes only for the simulated brokerage; with any other service the button
		// keeps its current visibility.
		if (service instanceof SimBrokerageService) {
			portfolio.setVisible(service.isConnected());
		}
		if (service != null) {
			// Replaces any earlier callback; the LazyAction reconfigures only while a HoldingView
			// is the root.
			service.onConnectChanged = () -> new LazyAction() {
				@Override
				public void run() {
					if (S.root instanceof HoldingView) {
						configureBrokerage();
					}
				}
			};
		}
	}

	/**
	 * Go to the most recent course, or tell the user to join one first
	 */
	private void doAssignment() {
		List<LoadTreeVodel.LoadNode> nodes = NavService.get().getMyLoadNodes(EyeType.course);
		// With no joined course, the user gets an HTML message pointing to Account Settings
		// instead of navigation.
		if (nodes.size() == 0) {
			report("<HTML>You must join a course before you can work on homework. <br>Go to your <b color=blue>Account Settings</b> to join your course");
			return;
		}
		// Opens the first node returned for courses.
		NavService.get().goForward(nodes.get(0));
	}

}
