/*
 * Renders the sign-in page. doRenderBeforeData docks an empty MigPanel as the login frame, and
 * doRenderWithData then fills it with the name and password fields, the sign-in and help buttons,
 * and a cropped splash image. Enter or Tab in the name field moves to the password field. Enter
 * there, or the Sign in button, calls run, which checks both values and submits
 * HoldingPage.configureAccount through Env. The menu bar is created hidden, and addToolBar adds
 * nothing.
 */
package eye.swing;

import com.jidesoft.swing.JideTitledBorder;

import eye.page.stock.HoldingPage;
import eye.page.stock.LoginPage;
import eye.swing.menu.EqMenuBar;
import eye.swing.strack.EyeToolBar;
import eye.swing.widget.EyePanel;
import eye.swing.widget.MigPanel;
import eye.swing.widget.NavigationHandler;
import eye.util.LoginEx;
import eye.util.StringUtil;
import eye.util.swing.BrowserUtil;
import eye.util.swing.ImageUtil;
import eye.vodel.page.Env;

import java.awt.Color;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;

import org.jdesktop.swingx.VerticalLayout;

public class LoginView extends PageView<LoginPage> {

	JTextField name;
	JTextField password;
	EyeDock frame;
	public String[] nameAndPassword;
	private MigPanel login;
	
	@Override
	public void addToolBar(EyeToolBar panel) {
		// do nothing
	}

	/**
	 * The filter accepts only word characters, @, underscore and dot. Any insert containing
	 * another character is dropped whole, so pasting "a b" inserts nothing.
	 */
	protected PlainDocument createFilter() {
		PlainDocument doc = new PlainDocument() {
			@Override
			public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
				if (str.matches("[\\w@_.]*")) {
					super.insertString(offs, str, a);
				}
			}
		};
		return doc;
	}

	@Override
	protected void createHeader() {
		toolBar = new EyeToolBar(new LC().fillX().flowX().alignX("right").gridGap("0", "0").insets("0 0 0 0")
				.noVisualPadding());
		toolBar.setBackground(ColorService.transparent);
	}


	@Override
	protected void createMenuBar() {
		bar = new EqMenuBar(this);
		// Stored on S.root and kept hidden while this page shows.
		S.root.bar = bar;
		bar.setVisible(false);
	}
	protected void doFillLogin(MigPanel login) {
		MigPanel boxes = new MigPanel();
		boxes.setBorder(new CompoundBorder(BorderFactory.createDashedBorder(ColorService.decorative), new EmptyBorder(20, 20,
				20, 20)));
		name = new JTextField();
		name.setColumns(15);
		JideTitledBorder border = new JideTitledBorder("Email or Username");
		Color passwordColor = Color.decode("#dedede");
		border.setTitleColor(passwordColor);
		border.setTitleFont(Styles.Fonts.fieldLabel);
		name.setBorder(border);
		name.setFont(Styles.Fonts.fieldLabel);
		name.addKeyListener(new KeyAdapter() {

			@Override
			public void keyPressed(KeyEvent event) {
				// Both keys move focus to the password field by hand.
				if (event.getKeyCode() == KeyEvent.VK_ENTER || event.getKeyCode() == KeyEvent.VK_TAB) {
					password.requestFocus();
				}
			}
		});

		NavigationHandler.disableTabs(name);
		boxes.addLine(name);

		password = new JPasswordField();
		password.addKeyListener(new KeyAdapter() {

			@Override
			public void keyPressed(KeyEvent event) {
				// Only Enter submits from the password field; it runs the same check as the Sign
				// in button.
				if (event.getKeyCode() == KeyEvent.VK_ENTER) {
					run();
				}
			}
		});
		JideTitledBorder passBorder = new JideTitledBorder("Password");
		passBorder.setTitleFont(Styles.Fonts.fieldLabel);
		passBorder.setTitleColor(passwordColor);
		password.setFont(Styles.Fonts.fieldLabel);
		password.setBorder(passBorder);
		boxes.addLine(password);

		EyeButton loginButton = new EyeButton("Sign in") {

			public void actionPerformed(ActionEvent e) {
				run();
			}

		};
		loginButton.asRaised();
		boxes.add(loginButton);

		EyePanel all = new EyePanel(new VerticalLayout(4));

		all.add(boxes);

		EyeButton forgotButton = new EyeButton("Forgot Password?") {
			@Override
			public void actionPerformed(ActionEvent event) {
				// Opens the password-reset page in the desktop browser.
				BrowserUtil.launch("https://www.stockapp.example/forgot-password/");
			}
		};
		forgotButton.setHorizontalAlignment(SwingConstants.LEFT);
		forgotButton.setForeground(Color.white);
		forgotButton.setButtonStyle(3);
		EyeButton accountButton = new EyeButton("Need an Account?") {
			@Override
			public void actionPerformed(ActionEvent event) {
				BrowserUtil.launch("https://www.stockapp.example/pricing/");
			}
		};
		accountButton.setForeground(Color.white);
		accountButton.setHorizontalAlignment(SwingConstants.LEFT);
		accountButton.setButtonStyle(3);

		// Scheduled on the event thread, so the focus request runs after the current rendering
		// work.
		new LazyAction() {

			@Override
			public void run() {
				name.requestFocus();
			}
		};
		all.add(forgotButton);
		all.add(accountButton);
		// The form takes grid cell (0,0) at 45% width; doRenderWithData puts the image in cell
		// (1,0) at 50%.
		login.add(new EyePanel(all, new GridBagLayout()), new CC().cell(0, 0).alignX("center").width("45%"));
	}

	@Override
	protected void doRenderBeforeData() {
		// The panel is created and docked empty before data arrives; doRenderWithData fills it
		// later, so it must run after this method.
		login = new MigPanel();
		login.setOpaque(true);
		login.setUI(ColorService.mapTabUI.copy());
		// The frame is kept so doRenderWithData can set the name field as its default focus
		// component.
		frame = S.docker.center("login", null, login);
		S.refresh();
		S.docker.showFrame(frame.getKey());
	}

	@Override
	protected void doRenderWithData() {
		doFillLogin(login);
		// The image is sized from half this view's width and from Sizes.getFrameHeight(.90). For
		// example, a view 1200 wide gives an image 600 wide.
		ImageIcon icon = ImageUtil.getCroppedIcon("splash.jpg", getWidth() / 2, Sizes.getFrameHeight(.90));
		login.add(new JLabel(icon), new CC().cell(1, 0).alignX("center").width("50%"));
		frame.setDefaultFocusComponent(name);
		// An exception stored on the page is reported only when it carries a message.
		LoginEx e = ((LoginPage) vodel).loginException;
		if (e != null && e.getMessage() != null) {
			SwingRenderingService.get().emergencyReport(e.getMessage());
		}
	}

	private void run() {
		// Both values are trimmed before checking. The name is checked first, so when both are
		// blank only the name message is reported.
		String nameValue = name.getText().trim();
		String passwordValue = password.getText().trim();
		if (StringUtil.isEmpty(nameValue)) {
			report("Must provide a name");
			return;
		}
		if (StringUtil.isEmpty(passwordValue)) {
			report("Must provide a password");
			return;
		}
		// The trimmed values are captured by the lambda and handed to Env.submit rather than
		// configured here.
		Env.submit(() -> HoldingPage.configureAccount(nameValue, passwordValue));
	}
}
