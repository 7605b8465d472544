/*
 * Runs a client job that only logs, optionally pings the server, sleeps for a set number of
 * milliseconds and then exits. With a wait of exactly 10000 it first builds and runs
 * MockClientJobPage. It then compares the local time clock with the one returned over the client
 * connection.
 */
package eye.client.batch;

import eye.EyeInfo;
import eye.client.connection.ClientConnectionService;
import eye.util.logging.Log;

import org.kohsuke.args4j.Option;

/** Use a job and have it wait so we can test the progress interaction */
public class MockClientJob extends ClientJob {
   @Option(name = "-wait", usage = "how long to wait for the job to finish")
   public long wait = 1000;

   @Option(name = "-echo", usage = "Echo the next argument")
   public String echo;


   @Override
   public Collector createCollector() {
      return null;
   }

   @Override
   public Extractor createExtractor() {
      return null;
   }

   @Override
   public void run() {
      setup();

      Log.info("Started Mock Client Job with wait=" + wait);
      String timeClock = EyeInfo.getTimeClock();

      // Only this exact value runs the ping check. The page starts the client connection, and the
      // AdminControl/getTimeClock answer must equal the clock read before it, or the process exits
      // with -5.
      if (wait == 10000) {
         MockClientJobPage page = new MockClientJobPage();
         page.run();
         String status = ClientConnectionService.get().getHtml("AdminControl/getTimeClock");
         if (!status.equals(timeClock)) {
            Log.severe(status + " time clock status doesn't equal " + timeClock
                  + " so exiting with code -5");
            System.exit(-5);
         }

      }
      if (echo != null)
         Log.info(echo);

      try {
         Thread.sleep(wait);
      } catch (InterruptedException e) {
         Log.severe(e);
      }
      Log.info("Finished Mock Client Job");
      // Launched from the UI, the JVM must stay up, so only standalone runs exit with 0.
      if (!CALLED_FROM_UI) {
         System.exit(0);
      }
   }
}
