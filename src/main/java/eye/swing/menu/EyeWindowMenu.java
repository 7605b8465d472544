/*
 * Builds the Window menu in its constructor, each entry an anonymous EyeMenuItem whose
 * actionPerformed does one job: layout and scale resets, explorer refresh, an About dialog, help,
 * cache and log tools, font scaling for some views or admins, and a Number/Date Format submenu
 * that switches the default locale. Entries that change layout or scale hand a Runnable to
 * Env.getPage().canLeavePage rather than acting at once. Checked exceptions are wrapped as
 * unchecked and, like any failure, reach the admin report in EyeMenuItem.doAction. Editor views
 * also get a "Go to" submenu built by addNav.
 */
package eye.swing.menu;

import com.sun.javafx.runtime.VersionInfo;

import eye.EyeConstants;
import eye.EyeInfo;
import eye.page.museum.vis.EquitiesLab;
import eye.page.stock.DataEditorPage;
import eye.page.stock.NavService;
import eye.service.AuthService;
import eye.service.ServiceEnv;
import eye.swing.ColorService;
import eye.swing.EyeDock;
import eye.swing.PageView;
import eye.swing.S;
import eye.swing.Sizes;
import eye.swing.SwingRenderingService;
import eye.swing.pick.HoldingView;
import eye.swing.pick.PickFilterView;
import eye.swing.stock.EditorView;
import eye.transfer.DiskCacheService;
import eye.util.DateUtil;
import eye.util.ExceptionUtil;
import eye.util.NumberUtil;
import eye.util.logging.Log;
import eye.util.swing.BrowserUtil;
import eye.vodel.page.ClientLogging;
import eye.vodel.page.Env;

import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.Locale;

import javax.swing.JOptionPane;

/**
 * Window Menu
 *
 */

public class EyeWindowMenu extends EyeMenu {

    @SuppressWarnings({ "ConstantConditions" })
    public EyeWindowMenu(PageView pageView) {
        super("Window");
        setMnemonic('w');

        // Restores and saves the default docking layout, clears custom colours, and sets the user
        // scale to 0, the same value Font reset uses.
        new EyeMenuItem("Reset view", this) {
            public void actionPerformed(ActionEvent e) {
                Env.getPage().canLeavePage(new Runnable() {
                    public void run() {
                        S.docker.resetToDefault();
                        S.docker.save();
                        ColorService.get().clearColors();
                        Sizes.setUserScale(0f);
                    }
                });
            }
        };
        new EyeMenuItem("Refresh Explorer", null, this) {
            @Override public void actionPerformed(ActionEvent e) {
                NavService.get().updateWithNotify("Refreshed Explorer");
            }
        };
        new EyeMenuItem("About", this) {
            public void actionPerformed(ActionEvent e) {
                // The dialog joins getVersionInfo, the absolute logging directory and, when set,
                // the program arguments.
                String aboutInfo = getVersionInfo() + "\nLog:" +
                                   Log.loggingDir.getAbsolutePath() + "\n";
                if (EquitiesLab.ARGS != null) {
                    aboutInfo += "\nprogram args:" +
                                 Arrays.toString(EquitiesLab.ARGS);
                }
                JOptionPane.showMessageDialog(S.root, aboutInfo, "About",
                                              JOptionPane.INFORMATION_MESSAGE);
            }
        };

        // Only editor views get the navigation submenu, placed before Help.
        if (pageView instanceof EditorView) {
            addNav((EditorView) pageView, this);
        }
        new EyeMenuItem("Help", "F1", this) {
            public void actionPerformed(ActionEvent e) {
                // A null event or one with any modifier held shows general help; a plain press
                // shows help for the autohide frame currently showing, or else for the active
                // frame.
                if (e == null || e.getModifiers() != 0) {
                    S.docker.showHelp();
                }
                else {
                    String frameName = S.docker.mgr.getAutohideShowingFrame();

                    if (frameName != null) {
                        S.docker.showHelp(
                                (EyeDock) S.docker.mgr.getFrame(frameName));
                    }
                    else {
                        S.docker.showHelp(S.docker.getActiveFrame());
                    }
                }
            }
        };
        new EyeMenuItem("Clear Cache", this) {
            public void actionPerformed(ActionEvent e) {
                try {
                    DiskCacheService.get().clear();
                }
                catch (Exception ex) {
                    // Wrapping lets the checked exception leave actionPerformed, where the wrapper
                    // added by EyeMenuItem.addActionListener catches and reports it.
                    throw ExceptionUtil.wrap(ex);
                }
            }
        };
        new EyeMenuItem("Show Logs", this) {
            public void actionPerformed(ActionEvent e) {
                try {
                    String dirPath = EyeConstants.getEqDir() + "/logs/";
                    BrowserUtil.openDir(dirPath);
                }
                catch (Exception ex) {
                    throw ExceptionUtil.wrap(ex);
                }
            }
        };
        new EyeMenuItem("Clear Logs", this) {
            public void actionPerformed(ActionEvent e) {
                try {
                    ClientLogging.clearClientLogs();
                }
                catch (Exception ex) {
                    throw ExceptionUtil.wrap(ex);
                }
            }
        };

        addSeparator();
        AuthService.get();

        // Font entries appear only when the root view is a HoldingView or PickFilterView or the
        // user is an admin; S.root is checked once, when the menu is built.
        if (S.root instanceof HoldingView ||
            S.root instanceof PickFilterView ||
            AuthService.isAdminUser()) {
            new EyeMenuItem("Font +", this) {
                @Override public void actionPerformed(ActionEvent e) {
                    Env.getPage().canLeavePage(new Runnable() {
                        public void run() {
                            // Adds a quarter to the current effective scale: 1.0 becomes 1.25,
                            // 1.25 becomes 1.5.
                            float scale = Sizes.scale(1f) + .25f;

                            Sizes.setUserScale(scale);
                        }
                    });
                }
            };
            new EyeMenuItem("Font -", this) {
                @Override public void actionPerformed(ActionEvent e) {
                    Env.getPage().canLeavePage(new Runnable() {
                        // Unlike Font +, this value is computed when the Runnable is created, at
                        // click time, before canLeavePage runs it.
                        float scale = Sizes.scale(1f) - .25f;

                        public void run() {
                            // Clamped to at least 0.25: a current 0.4 gives 0.15, which becomes
                            // 0.25.
                            scale = Math.max(scale, .25f);
                            Sizes.setUserScale(scale);
                        }
                    });
                }
            };
            new EyeMenuItem("Font reset", this) {
                @Override public void actionPerformed(ActionEvent e) {
                    Env.getPage().canLeavePage(new Runnable() {
                        public void run() {
                            Sizes.setUserScale(0f);
                        }
                    });
                }
            };
        }

        {
            final EyeMenu menu = new EyeMenu("Number/Date Format");
            add(menu);
            new EyeMenuItem("USA/UK/Canada(English)", menu) {
                @Override public void actionPerformed(ActionEvent e) {
                    // Changes the JVM-wide default locale, so every later format call that uses
                    // the default is affected; the NumberUtil and DateUtil resets come after the
                    // change.
                    Locale.setDefault(Locale.US);
                    ServiceEnv.report(
                            "<HTML> Date and Number Format is '1,000.00'\"");
                    NumberUtil.reset();
                    DateUtil.reset();
                }
            };
            new EyeMenuItem("Germany/France/Spain/Canada(French)", menu) {
                @Override public void actionPerformed(ActionEvent e) {
                    // Locale.GERMANY groups thousands with a dot and marks decimals with a comma,
                    // matching the '1.000,00' reported.
                    Locale.setDefault(Locale.GERMANY);
                    ServiceEnv.report(
                            "<HTML> Date and Number Format is '1.000,00'");
                    NumberUtil.reset();
                    DateUtil.reset();
                }
            };
        }
    }

    /**
     * Returns multi-line text: app version, update time, Java version and vendor, and the JavaFX
     * runtime version.
     */
    static public String getVersionInfo() {
        String data = "Equities Lab, version " + EyeConstants.VERSION;

        data += "\nupdated " + EyeInfo.getTimeClock();

        data += "\nJava: " + System.getProperty("java.version");
        data += "\nVender:" + System.getProperty("java.vendor");
        data += "\n";

        String javaFx;

        // Catching Throwable also covers a missing JavaFX runtime, which surfaces as an Error such
        // as NoClassDefFoundError; the text then carries a warning with its message.
        try {
            javaFx = "Java FX: " + VersionInfo.getRuntimeVersion();
        }
        catch (Throwable t) {
            javaFx = "WARNING! no javaFX! " + t.getMessage();
        }
        data += javaFx;
        return data;
    }

    /**
     * Labels the toggle with the opposite of the current state: with auto-adjust suppressed it
     * offers letting results grow, otherwise fixed-height tabs.
     */
    void updateToogleResizeText(EyeMenuItem toggle) {
        if (SwingRenderingService.get().isSupressAutoAdjust()) {
            toggle.setText("Allow Results to grow taller");
        }
        else {
            toggle.setText("Use Fixed Height Tabs");
        }
    }

    /**
     * Adds a "Go to" submenu and a separator to window, then fills it; the record-type label in
     * the Previous/Next items is read when the menu is built and stays fixed afterwards.
     */
    private void addNav(final EditorView pageView, EyeMenu window) {
        String text = "Go to";

        {
            EyeMenu navigate = new EyeMenu(text);

            window.add(navigate);
            window.addSeparator();
            {
                new EyeMenuItem("Next Tab", "alt RIGHT", navigate) {
                    @Override public void actionPerformed(ActionEvent e) {
                        S.docker.focusOnNext(true);
                    }
                };
                new EyeMenuItem("Previous Tab", "alt LEFT", navigate) {
                    @Override public void actionPerformed(ActionEvent e) {
                        S.docker.focusOnNext(false);
                    }
                };
                // Opens the free-text tab search; the new TabSearch instance is not kept.
                new EyeMenuItem("Tab by Name", "alt T ", navigate) {
                    public void actionPerformed(ActionEvent e) {
                        new TabSearch();
                    }
                };

                // Bottom, Top and record navigation exist only when the editor's vodel is a
                // DataEditorPage.
                if (pageView.vodel instanceof DataEditorPage) {
                    new EyeMenuItem("Bottom Tab", "alt DOWN", navigate) {
                        public void actionPerformed(ActionEvent e) {
                            S.docker.showFrame("Tools");
                        }
                    };
                    new EyeMenuItem("Top Tab", "alt UP", navigate) {
                        public void actionPerformed(ActionEvent e) {
                            // Tries Editor, Buy, Overview, then Welcome and shows the first frame
                            // found; if none exists nothing happens.
                            EyeDock d =
                                        (EyeDock) S.docker.mgr.getFrame("Editor");
                            if (d == null) {
                                d = (EyeDock) S.docker.mgr.getFrame("Buy");
                            }
                            if (d == null) {
                                d = (EyeDock) S.docker.mgr.getFrame("Overview");
                            }
                            if (d == null) {
                                d = (EyeDock) S.docker.mgr.getFrame("Welcome");
                            }
                            if (d != null) {
                                S.docker.showFrame(d);
                            }
                        }
                    };
                    new EyeMenuItem(
                            "Previous " + Env.getPage().getRecordType().label(),
                            "alt F7 ", navigate) {
                        @Override public void actionPerformed(ActionEvent e) {
                            // false steps back one record, and the next item passes true to step
                            // forward.
                            NavService.get().goToNextOrPrevious(false);

                        }
                    };
                    new EyeMenuItem(
                            "Next " + Env.getPage().getRecordType().label(),
                            "alt F8 ", navigate) {
                        @Override public void actionPerformed(ActionEvent e) {
                            NavService.get().goToNextOrPrevious(true);
                        }
                    };
                }
            }
        }
    }
}
