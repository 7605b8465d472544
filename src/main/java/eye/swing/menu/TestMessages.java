/*
 * Fires a fixed sequence of user, emergency, admin and log messages so a developer can check how
 * each path is displayed. test sends them at once, then a LazyAction adds a third message after
 * one second and hides the alert panel; testLogging clears the log and calls Log.firstSevere
 * around a six-second pause.
 */
package eye.swing.menu;

import eye.service.ServiceEnv;
import eye.swing.AlertPanel;
import eye.swing.LazyAction;
import eye.swing.SwingRenderingService;
import eye.util.ExceptionUtil;
import eye.util.UserException;
import eye.util.logging.Log;
import eye.vodel.page.Env;

/**
 * To help developers test messaging functionality.
 */

public
class TestMessages {
    /**
     * Incremented on each test call and prefixed to the log warnings so separate runs can be told
     * apart.
     */
    private static int STAMP = 0;

    public static void test() {
        STAMP++;
        ServiceEnv.report("First of two messages");
        ServiceEnv.report("Second of two messages");
        SwingRenderingService.get().emergencyReport("Emergency report");
        ServiceEnv.report("Message after emergeny report");
        Env.adminReport("Ensure Admin message's work with stack trace",
                 new Exception("This is an Admin message",
                         new Exception("This is the cause")));

        ServiceEnv.adminReport(new UserException("Yet another admin message", true));
        Log.warning(STAMP + ". Try this one with a cat", "auth");
        Log.warning(STAMP + ". Try this one with a cat", "auth");
        // Covers log calls with a null message and only an exception; the UserException flag here
        // is false, unlike the true one in the admin report above.
        Log.severe(null, new Exception());
        Log.warning(null, new UserException(STAMP +
                ". Should appear as remote message without stacktrace", false));
        new LazyAction() {
            @Override public void run() {
                try {
                    Thread.sleep(1000);
                }
                catch (InterruptedException e) {
                    throw ExceptionUtil.wrap(e);
                }
                ServiceEnv.report("Third message, should be by itself though");
                AlertPanel.hideMessage();
            }
        };
    }

    @SuppressWarnings({ "ThrowableResultOfMethodCallIgnored" })
    public static void testLogging() {
        Log.clear();
        Log.firstSevere(new NullPointerException());
        Log.firstSevere(new IllegalStateException("With a message"));
        Log.firstSevere("test", "Should be first message");
        Log.firstSevere("test", "should not be visble");
        Log.info("Null Pointer exception should follow");
        Log.info("Illegal STate  exception should follow");
        Log.firstSevere(new IllegalStateException());
        Log.info("Illegal State  exception  with message should follow");
        // Blocks the calling thread for six seconds before the last call; an interrupt is logged
        // as severe and the method still finishes.
        try {
            Thread.sleep(6000);
        }
        catch (InterruptedException e) {
            Log.severe(e);
        }
        Log.firstSevere("test", "should again be seen");
    }
}
