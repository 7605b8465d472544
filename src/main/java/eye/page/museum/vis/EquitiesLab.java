/*
 * Desktop client entry point that reads command-line flags into static settings on login,
 * connection and command services, then opens a HoldingPage. It installs a default
 * uncaught-exception handler that sorts errors into silent, logged, user-reported and
 * admin-reported cases. launchNewCopy starts another JVM running this same class with fixed memory
 * and display options and the arguments main received.
 */
package eye.page.museum.vis;

import eye.client.command.EyeCommandService;
import eye.client.connection.ClientConnectionService;
import eye.client.service.ClientAuthService;
import eye.page.stock.HoldingPage;
import eye.page.stock.LoginPage;
import eye.service.AuthService;
import eye.service.ServiceEnv;
import eye.util.ExceptionUtil;
import eye.util.Interupt;
import eye.util.StringUtil;
import eye.util.UserException;
import eye.util.logging.Log;
import eye.vodel.page.ClientLogging;
import eye.vodel.page.Env;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class EquitiesLab extends HoldingPage {

   public static String[] ARGS;

   public EquitiesLab() {}

   /**
    * Uses the current java.home and class path. ARGS must already be set by main, since its
    * entries are appended after the class name.
    */
   public static void launchNewCopy() {
      String memory = "-Xms30m -Xmx512m ";
      String def =   "-ea   -Dawt.useSystemAAFontSettings=on   -Dswing.aatext=true -XX:-OmitStackTraceInFastThrow  ";

      String vmArgs =
                    "-noverify  -Xshare:off  "+
                    memory + def +
                    "-Dswing.defaultlaf=de.javasoft.plaf.synthetica.SyntheticaBlueLightLookAndFeel";

      String jvm = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
      String classpath = System.getProperty("java.class.path");
      String className = EquitiesLab.class.getName();
      List<String> command = new ArrayList<>();
      command.add(jvm);
      // Splitting on runs of whitespace removes the extra spaces inside the option strings, so no
      // empty arguments reach the process.
      command.addAll(Arrays.asList(vmArgs.trim().split("\\s+")));
      command.add(className);
      command.addAll(Arrays.asList(ARGS));

      ProcessBuilder pb = new ProcessBuilder(command);
      Map<String, String> env = pb.environment();
      env.put("CLASSPATH", classpath);

      try {
         pb.start();
      } catch (IOException e) {
         Log.severe(e);
      }
   }

   public static void main( String[] args ) {

      ARGS = args;
      // Only a first argument that does not start with "--" is taken as the server URL. It is
      // still scanned as a flag by the loop below.
      if (args.length > 0 && !args[0].startsWith("--")) {
         ClientConnectionService.PLAY_URL = args[0];
      }
      boolean commandService = false;
      boolean superAdmin = false;

      String prefix = "--login=";

      ClientLogging.setupForClient();

      for (String arg : args) {
         if ("tradeking".equals(arg)) {
            LoginPage.USE_TRADE_KING = true;
         } else if ("--use-commands".equals(arg)) {
            commandService = true;
            superAdmin = true;
         } else if ("--superadmin".equals(arg)) {
            superAdmin = true;
         } else if (arg.startsWith(prefix)) {
            // Splits at the first colon only, so "--login=user:pa:ss" gives user "user" and
            // password "pa:ss". A value with no colon sets nothing.
            String loginpass = arg.substring(prefix.length());
            int indexOfColon = loginpass.indexOf(':');
            if (indexOfColon >= 0) {
               ClientAuthService.USERNAME_OVERRIDE = loginpass.substring(0, indexOfColon);
               ClientAuthService.PASSWORD_OVERRIDE = loginpass.substring(indexOfColon + 1);
            }
         }
      }


      if( superAdmin ) {
         // The super-admin request only takes effect when the login override names one of these
         // three accounts. Otherwise it is logged and dropped.
         if(StringUtil.matchesAny(ClientAuthService.USERNAME_OVERRIDE, "global", "support", "eq_robot" )) {
            ClientAuthService.SUPERADMIN_OVERRIDE = true;
         } else {
            Log.warning("Super Admin ignored, you do not have the permissions to use it");
         }
      }

      // The property defaults to "optional", and only the exact value "default" turns on the
      // TradeKing login.
      Object login = System.getProperty("tradeking.login", "optional");
      if (login.equals("default")) {
         LoginPage.USE_TRADE_KING = true;
      }

      RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
      List<String> arguments = runtimeMxBean.getInputArguments();

      Log.info("Starting client with vm args:" +arguments +
            "\n" + Locale.getDefault().getDisplayName() +", " + TimeZone.getDefault().getDisplayName());
      Thread.setDefaultUncaughtExceptionHandler(new EyeUncaughtExceptionHandler());
      
      HoldingPage page = new HoldingPage();

      // With --use-commands, a command service is bound to port 9696 and handed to the page as its
      // render callback.
      if (commandService) {
         EyeCommandService.PORT = 9696;
         page.onRender = EyeCommandService::get;
      }

      page.run();
   }

   private static final class EyeUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
      @Override
      public void uncaughtException(Thread t, Throwable ex) {
         try {
            if (ex instanceof Interupt) {
               Log.config(ex, "control.flow");
               return;
            }
            Throwable root = ex.getCause();
            if (root instanceof Interupt) {
               ServiceEnv.adminReport(root);
               return;
            }
            Log.info("Entered uncaught exception handler", "control.flow");
            Throwable cause = ExceptionUtil.getRootCause(ex);
            // Known Swing noise is dropped: unsupported translucency, a null pointer raised inside
            // ToolTipManager.initiateToolTip, and location queries on components that are not
            // showing.
            if(cause instanceof UnsupportedOperationException &&
                  StringUtil.safeContains( cause.getMessage(), "TRANSLUCENT")){
               return;
            }
            if(cause instanceof NullPointerException && cause.getStackTrace().length > 0) {
               StackTraceElement top = cause.getStackTrace()[0];
               if ("javax.swing.ToolTipManager".equals(top.getClassName()) && "initiateToolTip".equals(top.getMethodName())) {
                  Log.config(ex, "control.flow");
                  return;
               }
            }
            if (ex.getMessage()!=null && ex.getMessage().contains("component must be showing on the screen to determine its location")) {
               if (Log.isConfig("control.flow")) {
                  Log.config(ex, "control.flow");
               } else {
                  Log.info(ex.getMessage(), "control.flow");
               }
               return;
            }
            // Before authentication is ready, errors are only logged. After that, UserException
            // goes to the user report and anything else to the admin report.
            if(!Env.get().getService(AuthService.class).isReady()) {
               Log.warning(ex);
            } else if( ex instanceof UserException) {
               ServiceEnv.report(ex);
            } else {
               ServiceEnv.adminReport(ex);
            }
         } catch (Throwable e) {
            // Any failure while sorting the error still sends the original exception to the
            // report.
            ServiceEnv.report(ex);
         }
      }
   }
}
