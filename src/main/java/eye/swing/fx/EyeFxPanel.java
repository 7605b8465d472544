package eye.swing.fx;

import eye.service.ServiceEnv;
import eye.swing.LazyAction;
import eye.swing.widget.EyeBorderPanel;
import eye.util.logging.Log;
import eye.vodel.page.Env;

import java.awt.BorderLayout;
import java.awt.event.MouseListener;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.layout.BorderPane;

import javax.swing.JLabel;

/**
 * Supports a JavaFx scene of any kind. 
 */
public abstract class EyeFxPanel extends EyeBorderPanel {
 
	/**
	 * Global switch. Once set, no panel creates a JFXPanel or posts FX work, and panels keep their
	 * loading label.
	 */
	public static boolean DISABLE_JFX = false;
	
	public javafx.scene.Scene scene;

	public JFXPanel fx;

	private boolean ready;

	protected BorderPane pane;

	private Runnable waiting;

	/**
	 * Queued work runs only if this page is still running. action and run both overwrite it, so
	 * queued tasks check the hash from the latest call.
	 */
	private int pageHash;

	public EyeFxPanel() {
		Log.config("Starting construction of JFXPanel " + getClass().getSimpleName(), "control.flow");
		this.setLayout(new BorderLayout());
		center(new JLabel("Loading..."));
		init();
	}

	public final void action(final String actionName) {
		assert actionName != null;
		pageHash = Env.getPageHash();
		
		if (DISABLE_JFX) {
			return;
		}
		
		Platform.runLater(() -> {
			 try {
				   assert Platform.isFxApplicationThread();
				   if (Env.isRunning(pageHash)) {
					   doAction(actionName);
				   }
				} catch (Exception e) {	
					Env.get();
					ServiceEnv.report(e);
				}
		});
	}

	public void add(Node n) {
		pane.setCenter(n);
	}

	@Override
	public synchronized void addMouseListener(MouseListener l) {
		if (fx != null) {
			fx.addMouseListener(l);
		}
	}

	/** NOTE: ready() is not necessarily going to be checked before desired node is in the parent, so don't assume it is.
	 * Use runnable arg. of setAction() instead if necessary */
	public boolean ready() {
		return ready;
	}

	public void remove(Node n) {
		pane.getChildren().remove(n);
	}

	/** only necessary if we want to bypass the doms and use Platform directly */
	public final void run(final Runnable r) {
		pageHash= Env.getPageHash();
		if (DISABLE_JFX) {
			return;
		}
		
		Platform.runLater(() -> {
			 try {
				   if (Env.isRunning(pageHash)) {
					   r.run();
					   
				   }
				 } catch (Exception e) {
					  Env.get();
					  ServiceEnv.report(e);
		}});
	}

	/**
	 * Runs at once if ready. Otherwise only the last runnable given is kept and run when the panel
	 * becomes ready.
	 */
	public void setAction(Runnable newWaiting) {
		if (ready) {
			newWaiting.run();
		} else {
			waiting = newWaiting;
		}
	}

	protected abstract void display();

	// optional
	@SuppressWarnings({ "unused" })
	protected void doAction(String actionName) {
	}

	protected void init() {
		if (DISABLE_JFX) {
			return;
		}
		
		try {
			fx = new JFXPanel();
		} catch (UnsupportedOperationException e) {
			// JavaFX cannot start on this machine (e.g. no GTK); a second try would wait forever
			DISABLE_JFX = true;
			Log.warning("JavaFX is not available, its panels stay empty", e);
			return;
		}

		// Keeps the FX runtime alive after its last window closes, so later panels can still post
		// work.
		Platform.setImplicitExit(false);
		
		Platform.runLater(() -> {
		
			try {
				// The scene must exist before display, because display adds nodes to its pane.
				Scene scene = createScene();	
				display();
				fx.setScene(scene);							
				
				// pass over to Swing
				new LazyAction() {
					
					@Override
					public void run() {
						// The swap from the loading label to the FX panel happens on the Swing
						// side. ready is set only after it, and then any waiting action runs.
						EyeFxPanel.this.center(fx);
						EyeFxPanel.this.refresh();							
						ready = true;

						if (waiting != null) {
							waiting.run();
						}
					}};

			} catch (Throwable e) {
				// On failure the error is reported and the panel keeps its loading label.
				ServiceEnv.report(e);
			}
		});
	}


	private Scene createScene() {		
		pane = new BorderPane();
		scene = new Scene(pane);
		return scene;
	}

}
