/*
 * Fills the list with references to pick-filter screeners taken from the navigation tree, matched
 * by keyword or by a global filter level. When no keyword is given, gatherCandidates first
 * configures NavService. It then walks each leaf of the home tree, turns every matching leaf into
 * an EyeRef tagged with its owning account, and skips cached, duplicate, example and support
 * entries.
 */
package eye.client.batch;

import eye.page.stock.EyeRef;
import eye.page.stock.LoadTreeVodel;
import eye.page.stock.NavService;
import eye.page.stock.NavTreeVodel;
import eye.service.AuthService;
import eye.service.ConnectionService;
import eye.service.ServiceUtil;
import eye.transfer.EyeType;
import eye.util.StringUtil;
import eye.util.collection.ListUtil;
import eye.util.logging.Log;
import eye.vodel.common.screen.controltree.ControlNode;
import eye.vodel.page.Env;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;

import javax.swing.tree.DefaultMutableTreeNode;

import org.kohsuke.args4j.Option;

public class ScreenerCollector extends Collector {
   /** keyword filter for which screeners to match */
   @Option(name = "-filter", usage = "keyword filter for which screeners to match")
   public String filter = null;
   @Option(name = "-filterLevel", usage = "global filter level to match, used StrategyContentInfo")
   public String filterLevel = null;


   @Override
   public void gatherCandidates(ClientJob job) {
      // At least one option is required. With only filterLevel set, super-admin mode plus an eager
      // nav update load screeners at that level.
      assert filterLevel != null || filter != null;

      if (filter == null) {
         AuthService.get().superAdminMode = true;
         NavService instance = ServiceUtil.getService(NavService.class);
         instance.filterLevel = filterLevel;
         NavService.get().eagerUpdate();
      }
      collectScreeners(job);
   }

   /** go everywhere, no matter what project */
   private void collectScreeners(ClientJob job) {
      NavTreeVodel home = NavService.get().ensureHome();
      home.updateSearch(filter, false, false);
      Iterator<LoadTreeVodel.LoadNode> iter = home.root.leafIterator();
      HashSet<EyeRef> found = new LinkedHashSet();
      while (iter.hasNext()) {
         ControlNode n = iter.next();
         // filter null means match everything
         // filter defined means only keyword match returns true
         if ((!StringUtil.hasContent(filter) || n.isIncluded())
               && n.getType() == EyeType.pickFilter && n instanceof LoadTreeVodel.LoadNode) {
            LoadTreeVodel.LoadNode node = (LoadTreeVodel.LoadNode) n;

            EyeRef ref = node.createRefWithLabel();
            // already saved, skip
            if (job.isCached(ref))
               continue;
            try {
               // load missing the account if mine
               if (node.isMine()) {
                  // Screeners owned by the user are stamped with the job's account.
                  ref.recordAccount = job.account;
               } else {
                  ControlNode parent = (ControlNode) node.getParent();
                  // walk up to the top-level node just below the root
                  while (!((DefaultMutableTreeNode) parent.getParent()).isRoot()) {
                     parent = (ControlNode) parent.getParent();
                  }
                  // The top-level folder name becomes the account, so a screener under
                  // Examples/Value gets Examples and is skipped below.
                  ref.recordAccount = parent.getName();
                  // ignore example and support screeners
                  if (ref.recordAccount != null && (ref.recordAccount.equals("Examples")
                        || ref.recordAccount.contains("Support")))
                     continue;
               }
               // The insertion-ordered set rejects repeated refs, so each screener is added to
               // this list once and logged in tree order.
               if (!found.contains(ref)) {
                  found.add(ref);
                  add(ref);
               }
            } catch (Throwable e) {
               // A failing node is logged and skipped, so one bad entry does not stop the rest of
               // the walk.
               Log.warning(e);
            }
         }
      }
      Env.get();
      // Outside production the full collected list is printed as well as the count.
      if (!ConnectionService.get().isProd())
         Log.info("Collected " + found.size() + " Stock Screeners using filter " + filterLevel
               + "\n" + ListUtil.toPrettyString(new ArrayList<>(found)));
      else {
         Log.info("Collected " + found.size() + " Stock Screeners using filter " + filterLevel);
      }

   }
}
