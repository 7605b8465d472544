/*
 * Shows tooltip HTML in a web view styled with the bundled tooltree.css, which display registers
 * as the user style sheet before the parent display runs.
 */
package eye.swing.common.screen.controltree;

import eye.EyeConstants;
import eye.data.stock.StockData;
import eye.swing.fx.FxWebView;
import eye.util.FileUtil;
import eye.util.logging.Log;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

public class TooltipBox extends FxWebView {


   private static boolean HTML_DEBUG = false;

   public void setText(String string) {
      setHtml(string);
      // When the debug flag is set, a copy of the HTML is saved under the debug folder of the
      // configured directory, with a stylesheet link inserted after the first head tag. The view
      // itself has already been given the unmodified text.
      if (HTML_DEBUG) {
         String extra = "<link rel='stylesheet' href='file:///C:/Users/devuser/git/eye/client/shared/eye/data/stock/tooltree.css'>";
         string = StringUtils.replaceOnce(string,"<head>", "<head>" + extra);
         File target = new File(EyeConstants.getEqDir() + "/debug/tooltipbox.html");
         FileUtil.save(target,string);
         Log.info("Saved tooltips at " + target.getPath());
      }
   }

   protected void display() {
      String path = StockData.getResourceUrl("tooltree.css");
      super.setUserStyleSheet(path);
      super.display();
   }

}
