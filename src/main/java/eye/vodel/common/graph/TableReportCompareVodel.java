/*
 * Lists saved HTML comparison reports as a tree of nodes and holds the current page's report as
 * wrapped HTML. The constructor replaces any earlier instance under the same environment name.
 * addListings walks the report directory newest first, archiving stale files and grouping the rest
 * under parents named from the file prefix. Each CompareNode loads the text of one saved report.
 */
package eye.vodel.common.graph;

import eye.service.stock.report.TableReportService;
import eye.util.DateUtil;
import eye.util.FileUtil;
import eye.util.StringUtil;
import eye.vodel.common.screen.controltree.ControlNode;
import eye.vodel.common.screen.controltree.ControlTreeVodel;
import eye.vodel.page.Env;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.comparator.LastModifiedFileComparator;

public class TableReportCompareVodel extends ControlTreeVodel {
   public String currentReport;

   public TableReportCompareVodel() {
      // Only one instance lives under this name, so an earlier one is killed before this one takes
      // it.
      TableReportCompareVodel oldReport = (TableReportCompareVodel) Env.get("time-report");
      if (oldReport != null)
         oldReport.kill(false);
      setName("time-report");
      setLocal(false);
   }

   public int addListings() {
      String dir = TableReportService.get().getReportDir();
      int ret = 0;
      List<File> files = FileUtil.getFiles(dir, "html");
      if (files.size()<1)
         return ret;
      // Newest files come first, because the comparator orders by ascending modification time and
      // is reversed.
      Collections.sort(files, new LastModifiedFileComparator().reversed());
      Style style = Style.valueOf(Env.getPage().getRecordType().name());

      // Files modified before the date 31 days back are moved into an old subfolder and left out
      // of the tree.
      Date min = DateUtil.addDays(DateUtil.getPureDate(), -31);

      for (File file : files) {
         if (file.lastModified()<min.getTime()) {
            FileUtil.moveToSubDir(file, "old");
            continue;
         }
         String name = file.getName();
         int start = name.indexOf("-from-");
         int end = name.indexOf("-to-");
         // A name lacking either marker ends the loop, so no later file is listed.
         if (start==-1 || end==-1)
            break;
         else {
            // The prefix before -from- becomes the group label, e.g. big_caps-from-a-to-b.html
            // gives the title-cased form of big caps.
            String topName = name.substring(0, start);
            topName = topName.replace('_', ' ');
            topName = StringUtil.convertToTitleCase(topName);

            ControlNode parent = ensureActionRoot(topName,
                  "All " + Env.getPage().getRecordType().shortLabel()
                        + "s that were saved under the given name");
            CompareNode view = new CompareNode(style, file, start, end, topName);
            parent.add(view);
            ret++;
         }
      }
      return ret;
   }

   public void setCurrentReport(String html) {
      int start = html.indexOf("<body>");
      assert start != -1 : "No body tag found in report";
      // start now points just past the opening tag, so the kept head includes <body>; the asserts
      // run only when assertions are enabled.
      start += "<body>".length();
      int end = html.indexOf("</body>");
      assert end>50;
      assert start>20 : start+" should be bigger";

      String str = html.substring(0, start);

      str+="<body><div class='compare-wrapper'><div class='compare'>"
            + "<h1 class='compare-header'> "+Env.getPage().getSimpleLabel()+"<br> Current Report </h1>";

      // Only the inner compare div is closed, so the wrapper div is still open in currentReport.
      str+=html.substring(start, end)+"</div>";
      currentReport = str;
   }

   public class CompareNode extends ControlNode {
      public final File file;
      public boolean showingDetails;
      public String fromFile;

      public CompareNode(Style style, File file, int start, int end, String label) {
         super(style);
         this.file = file;
         String name = file.getName();
         // The middle of the name becomes the node name: for big_caps-from-a-to-b.html the slice
         // -from-a-to-b turns into a to b.
         String hunk = name.substring(start, name.indexOf(".", end));
         hunk = hunk.replace("-from-", "");
         hunk = hunk.replace("-to-", " to ");
         
         Date mod = new Date(file.lastModified());
         DateFormat date = new SimpleDateFormat("hh:mm aaa 'on' MMM dd");
         setName(hunk);
         setLabel(label+"<br>"+date.format(mod));
         fromFile = FileUtil.load(this.file);
         setDescription(fromFile);
      }
   }
}
