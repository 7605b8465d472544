/*
 * Keeps the client's copy of the user's account as the map refs, from record id to LoadNode, and
 * answers lookups by id, by name or by a colon-separated path over it. populate fetches
 * AccountControl/getHome, hands the "home" table to the NavTreeVodel, loads per-user props when
 * needed and then schedules a background task that attaches backtest summaries to pickFilter
 * nodes. Navigation methods build pages through createPage and move to them through the current
 * page's breadcrumbs. Edits such as rename, copy, move and delete go to the server in background
 * "save" tasks, and each task calls populate afterwards so refs and the tree match the server.
 */
package eye.page.stock;

import eye.EyeConstants;
import eye.client.yaml.HasAccountDataService;
import eye.page.stock.LoadTreeVodel.LoadNode;
import eye.prop.MorningstarPropService;
import eye.prop.OpType;
import eye.prop.PropLookupService;
import eye.service.ConnectionService;
import eye.service.EyeService;
import eye.service.ServiceEnv;
import eye.service.ServiceTask;
import eye.service.ServiceUtil;
import eye.swing.EyeWorker;
import eye.swing.S;
import eye.swing.SwingRenderingService;
import eye.swing.pick.HoldingView;
import eye.transfer.EyeRecord;
import eye.transfer.EyeTable;
import eye.transfer.EyeType;
import eye.transfer.FetchService;
import eye.transfer.HttpConnectionService;
import eye.util.ExceptionUtil;
import eye.util.FileUtil;
import eye.util.NamedMap;
import eye.util.StringUtil;
import eye.util.UserException;
import eye.util.collection.ListUtil;
import eye.util.logging.Log;
import eye.util.swing.BrowserUtil;
import eye.vodel.common.screen.BreadCrumbsVodel;
import eye.vodel.common.screen.PageLinkVodel;
import eye.vodel.common.screen.controltree.ControlNode;
import eye.vodel.event.VodelRefreshEvent;
import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;
import eye.vodel.school.CoursePage;
import eye.vodel.school.HomeworkFilterPage;
import eye.vodel.term.ImportOp;
import eye.vodel.term.MinionOp;
import eye.vodel.term.OpService;
import eye.vodel.term.Operator;
import eye.vodel.term.Ops;

import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * client side representation of account
 */
public class NavService extends EyeService {

    /** task name for adding backtest summaries to the loaded nodes*/
    private static final String BACKTEST_DATA_TASK = "backtestData!";
    /** if provided in query string, then filter on this level of account*/
    public static final String STRATEGY_FILTER_LEVEL_KEY = "filterLevel";
    /** set if you do not want to import backtest summaries*/
    public static boolean IGNORE_BACKTEST_DATA;
    /**
     * Record id to loaded node, in insertion order, so scans such as getFirstWatchlist and the
     * name lookups return the first match in that order; getLoadNode(long) treats a null map as
     * nothing loaded.
     */
    public LinkedHashMap<Long, LoadNode> refs;
    /**
     * Macro refs keyed by name for suggestions; populate nulls it and ensureFormulaMap rebuilds it
     * on each call.
     */
    NamedMap<EyeRef> formulaMap;
    /**
     * Set lazily by ensureHome from the Env global, then re-attached to whichever page is current.
     */
    public NavTreeVodel navTree;
    /** if set, maybeUpdate will do an update next time*/
    public boolean needsUpdate;
    
    /** if set, next populate sends this
     * parameter to the server */
    public String filterLevel;
    
    /**
     * need to reload the tools (and static formulas in them) on next populate call
     */
    public boolean toolsNeedsUpdate;

    /**
     * Registers as a global service with useLazyInit set; init performs the first populate.
     */
    public NavService() {
        super();
        setGlobalService(true);
        useLazyInit = true;
    }

    /**
     * Clears the whole Env and runs a fresh HoldingPage, so nothing from the previous pages
     * survives.
     */
    public static void emergencyReset() {
        Env.clear();
        new HoldingPage().run();
    }

    /**
     * Looks up the registered instance through ServiceUtil.requireService.
     */
    public static NavService get() {
        return ServiceUtil.requireService(NavService.class);
    }

    /**
     * fullPath is reversed, leaf name first, so it is matched by walking up the tree. For each
     * segment it climbs from the current ancestor until a name matches case-insensitively; after a
     * match parent is not advanced, so the next segment starts at that same node. Segments must
     * appear in order going up but may skip levels. Example: tree segment > sector > basic
     * materials with ["basic materials","sector","segment"] matches; ["basic
     * materials","segment","sector"] finds segment and then finds no sector above it, so it fails.
     */
    private static boolean isPath(LoadNode node, String[] fullPath) {

        ControlNode parent = node;
        for (String path : fullPath) {

            boolean found = false;
            while (parent != null) {

                if (path.equalsIgnoreCase(parent.getName())) {
                    found = true;
                    break;
                }
                else {
                    // Reaching an ancestor that is not a ControlNode, such as the tree root, ends
                    // the search with false.
                    if (parent.getParent() instanceof ControlNode) {
                        parent = (ControlNode) parent.getParent();
                    } else {
                        return false;
                    }
                }
            }
            if (!found)
                return false;
        }
        return true;
    }

    /**
     * Schedules the singleton BACKTEST_DATA_TASK, locked in addLocks, that walks the listings
     * table and fetches a summary for each pickFilter row. Column 4 holds the EyeType name and
     * column 3 the record id. Nothing is scheduled when IGNORE_BACKTEST_DATA is set. update
     * cancels this task before repopulating, and populate schedules it again.
     */
    public void addBacktestData(final EyeTable listings) {

        if (IGNORE_BACKTEST_DATA)
            return;
        runLazy(BACKTEST_DATA_TASK, new Runnable() {
            public void run() {

                ServiceTask task = getTask(BACKTEST_DATA_TASK);
                // getting the data is a separate, slow request per item,
                // so pause first to give FetchService time to become ready
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e1) {
                    // if we are interrupted, something urgent new must want to happen
                    return;
                }

                // The task is checked for cancellation and the service for closing after the
                // pause, because a new populate or a shutdown may have come during the 5 seconds.
                if (task.isCancelling()) {
                    Log.info("Exiting backtest data as it's canceling");
                    return;
                }
                if (isClosed()) {
                    Log.info("NavService closed so exiting adding backtest data");
                    return;
                }
                // ready() is called before any refs lookup, and closing is checked again right
                // after it.
                ready();
                if (isClosed())
                    return;
                // Polls every 100 ms until a ServiceEnv exists; an interrupt or a closed service
                // ends the task instead of waiting.
                ServiceEnv env = ServiceEnv.get();
                while (env == null) {
                    if (isClosed())
                        return;
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        return; // app must be going down
                    }
                    env = ServiceEnv.get();
                }
                final FetchService fetch = FetchService.get();
                if (isClosed()) {
                    Log.info("NavService closed so exiting adding backtest data");
                    return;
                }
                // Base URL for the backtest pages; each item URL adds "/", the id and
                // "/summary.html".
                String backtestUrl = HttpConnectionService.get().getAddress()
                        + "backtest";
                assert ServiceEnv.get() != null : "lost env?";
                // Every row is checked for closing, a closed FetchService and cancellation before
                // its request, so a long table stops promptly.
                for (int i = 0; i < listings.getRowCount(); i++) {

                    try {
                        // EyeType.valueOf throws for an unknown type name; the catch below logs
                        // that row and moves on to the next.
                        EyeType type = EyeType.valueOf((String) listings
                                .getValueAt(i, 4));
                        if (type != EyeType.pickFilter)
                            continue;
                        if (isClosed()) {
                            Log.info("NavService closed so exiting adding backtest data");
                            return;
                        }
                        if (fetch.isClosed()) {
                            Log.warning("Fetch service was closed for some reason, so not adding anymore backtest data");
                            return;
                        }
                        if (task.isCancelling()) {
                            Log.info("Exiting backtest data as it's canceling during provisioning");
                            return;
                        }
                        addBacktestData((Long)listings.getValueAt(i, 3), backtestUrl, fetch);
                        if (isClosed())
                            return;
                    } catch (Throwable e) {
                        // Errors while closing are expected and end the task quietly; other
                        // failures log the row and the loop continues.
                        if (isClosed()) {
                            Log.info("exiting backtest data provisioning as nav service is closed");
                            return;
                        }
                        Log.severe("while processing "
                                + listings.toPrettyStringRow(i, true), e);
                    }
                }
                Log.info("Finished adding backtest Data");

            }
        });
    }

    /**
     * Fetches the summary page for one item and stores it as the node's metaData. Ids of zero or
     * below are skipped. Example: id 42 requests backtestUrl + "/42/summary.html", every
     * REPORT_URL token in the reply is replaced with backtestUrl, and the result goes on
     * refs.get(42). Ids not in refs are logged and skipped.
     */
    public void addBacktestData(long id, String backtestUrl, FetchService fetch) {
        try {

            if (id<=0)
                return;
            ServiceEnv env;
            // Waits in 100 ms steps until both a ServiceEnv and an open FetchService exist,
            // returning if the service closes meanwhile.
            while (true) {
                env = ServiceEnv.get();
                if (env != null && !fetch.isClosed())
                    break;
                if (isClosed())
                    return;
                Thread.sleep(100);
            }
            if (isClosed())
                return;
            LoadNode node = refs.get(id);
            if (node == null) {
                Log.warning("missing ref for " + id + " so not adding data");
                return;
            }
            String address = backtestUrl + "/" + id
                    + "/summary.html";
            String result = fetch.get(address);
            result = result.replaceAll("REPORT_URL", backtestUrl);
            node.metaData = result;

        } catch (FileUtil.NotFoundException e) {
            // these are so common they are not worth reporting
        } catch (Throwable t) {
            // Interrupted I/O, such as from a cancelled task, is only logged at info level.
            if (ExceptionUtil.isCauseOf(t, InterruptedIOException.class)) {
                Log.info("Request for " + backtestUrl + " was interupted");
                return;
            }
            // the error may be wrapped in several exceptions, so match on the message

            if (t.getMessage() != null
                    && t.getMessage().contains(
                            "Failed with HTTP error code : 502 using")) {
                Log.info("Backtest Summary Polling error:" + t.getMessage());
                return;
            }
            // Any other failure goes to Log.fatalInAssert.
            Log.fatalInAssert(t);
        }
    }

    /**
     * Strips every "import " and "$" from the typed text and trims it; empty text adds nothing.
     * Example: "import $Gro" becomes "Gro", and up to 10 macro names starting with it are added to
     * suggest.
     */
    public void addFormulaSuggestions(List suggest, String text) {
        ready();
        text = text.replace("import ", "").replace("$", "").trim();
        if (text.equals(""))
            return;
        ensureFormulaMap().fillPrefixKeys(text, suggest, 10);
    }

    /**
     * Links each visible user operator to a tutorial item, found by getLoadNodeForOperator, as its
     * example; operators with no such item keep their current example.
     */
    public void associateOpsWithExamples() {
        List<Operator> ops = OpService.get().getOpList();
        for (Operator op : ops) {
            if (op.isUserOp() && !op.isHidden()) {
                LoadNode node = getLoadNodeForOperator(op);
                if (node!=null)
                    op.example = node.createRef();
            }
        }

    }

    /**
     * Maps each record type to a new page; any type without a case here throws
     * IllegalStateException.
     */
    public HasAccountPage createPage(EyeType type) {
        switch (type) {
        case pickFilter:
            return new PickFilterPage();
        case stockPick:
            return new StockPickPage();
        case tradingModel:
            return new TradingModelPage();
        case watchlist:
            return new WatchlistPage();
        case macro:
            return new FormulaPage();
        case course:
            return new CoursePage();
        case homework:
            {
                HomeworkFilterPage page = new HomeworkFilterPage();
                return page;
            }
            
        }
        throw new IllegalStateException("Cannot interpret " + type);
    }

    /**
     * Prints mismatches to standard output. The "sector:segment:" case expects no match because
     * isPath requires segments in order up the tree.
     */
    public void debugCheckPaths() {

        debugCheck("operator 101:average since", EyeType.pickFilter, true);
        debugCheck("segment:basic materials", EyeType.pickFilter, true);
        debugCheck("sector:basic materials", EyeType.pickFilter, true);
        debugCheck("segment:sector:basic materials", EyeType.pickFilter, true);
        debugCheck("sector:segment:basic materials", EyeType.pickFilter, false);
        debugCheck("operator 101:when since", EyeType.tradingModel, true);

        System.out.println("Done with debug path");
    }

    /**
     * In a background "save" task, sends the refs as typed-refs to AccountControl/deleteGroup and
     * repopulates; any failure is reported instead of thrown.
     */
    public void deleteGroup(final ArrayList<EyeRef> nodes) {

        runLazy("save", new Runnable() {

            public void run() {
                try {
                    ConnectionService connection = ConnectionService.get();
                    EyeRecord r = createRefs(nodes);

                    connection.put("/AccountControl/deleteGroup", r.toYaml(),
                            null);
                    populate();
                } catch (Throwable e) {
                    Env.get();
                    ServiceEnv.report(e);
                }

            }});
      
    }

    /**
     * Asks the data service to delete the item; the callback, run after the delete, removes it
     * from refs and the tree, refreshes the nav tree and, when a watchlist was removed while a
     * HoldingPage is shown in a HoldingView, updates that view.
     */
    public void deleteNode(final LoadNode load) {
        HasAccountDataService dataService = (HasAccountDataService) Env.getDataService();
        NavService.get().ready(); // just in case
        dataService.deleteItem(load.getType(), load.id, "Removed "
                + load.toHandle(), new Runnable() {
                    public void run() {
                        NavService.get().ready(); // just in case
                        // The node is expected in refs; the assert reports a delete of an item
                        // that was never loaded.
                        LoadNode removed = refs.remove(load.id);
                        assert removed != null : load.toHandle() + " . "
                                + load.id + " wasn't there?";
                        removeNode(load);
                        ensureHome().refresh(VodelRefreshEvent.DATA);
                        if (Env.getPage() instanceof HoldingPage && load.getType().equals(EyeType.watchlist)) {
                            if (S.root instanceof HoldingView) {
                                HoldingView view = (HoldingView)S.root;
                                view.updatePage(true);
                            }
                        }
                    }

                    // removes the node and any parent groups left empty by its removal
                    protected void removeNode(final ControlNode load) {
                        // A parent whose only child is this node is removed instead, recursively.
                        // Example: groups A > B > item, where B has one child and A has two,
                        // removes B from A, which takes the item with it.
                        ControlNode parent = (ControlNode) load.getParent();
                        if (parent != null && parent.getChildCount() == 1) {
                            removeNode(parent);
                        } else
                            load.removeFromParent();
                    }
                });
    }

    /**
     * runs populate right away in the calling thread instead of in the background,
     * cancelling any pending background update.
     */
    public void eagerUpdate() {
        // Cancels any queued background "update!" so it does not repeat this work, and silences
        // the wait check and event-thread warning while populate runs on the calling thread.
        cancel("update!");
        ServiceUtil.suppressNextWaitCheck();
        HttpConnectionService.SUPRESS_EVENT_THREAD_WARNING = true;
        get().populate();
        HttpConnectionService.SUPRESS_EVENT_THREAD_WARNING = false;

    }

    /**
     * Only macro leaves that are not internal are included, so groups and internal macros never
     * appear as suggestions.
     */
    public NamedMap<EyeRef> ensureFormulaMap() {
        // the map is not cached, it is rebuilt on every call
        formulaMap = null;
        if (formulaMap == null) {
            formulaMap = new NamedMap<EyeRef>();
            for (LoadNode node : refs.values()) {
                if (node.getType() == EyeType.macro && !node.internal && node.isLeaf()) {
                    EyeRef ref = node.createRef();
                    formulaMap.put(ref);
                }
            }
        }
        return formulaMap;
    }

    public NavTreeVodel ensureHome() {

        // The nav tree is one global shared by all pages.
        if (navTree == null) {
            navTree = Env.ensureGlobal(NavTreeVodel.class);
        }
        // this requires its parent to be currentPage...bit messy and
        // circular
        if (navTree.getParent() != Env.getPage()) {
            Env.getPage().add(navTree); // this ensures parent is set to be the current page
        }
        return navTree;
    }

    /**
     * Builds an operator from a macro record. Its name is the restricted-ASCII label, "-", the id
     * and "_Macro", for example "Growth-17_Macro"; an operator already registered under that name
     * is returned as is. Otherwise the description is parsed as HTML: the first h1 gives the
     * template, and the description comes from the first h2, or the rest of the body once the h1
     * is removed, or "macro for " plus the h1 text when that body is empty. A missing h1 throws
     * UserException.
     */
    public Operator ensureImportOp(EyeRef ref) {

        String name = StringUtil.toRestrictedAscii(ref.recordLabel) + "-"
                + ref.recordId + "_Macro";
        Operator op = OpService.get().allOperators.get(name);
        if (op != null)
            return op;
        if (ref.recordDescription==null)
            throw new IllegalStateException("How did "+ref.toHandle() + " get a null description?");
        Document d = Jsoup.parse(ref.recordDescription);
        Element e = d.getElementsByTag("h1").first();
        if (e == null)
            throw new UserException(ref.toHandle()
                    + " does not have the correct directive", true);
        
        String template = e.text();
        OpType type = EyeRef.inferOpType(ref.recordLabel);
        // description comes from the h2 heading first, and otherwise from the rest of the body
        
        Elements desc = d.getElementsByTag("h2");
        ImportOp macro = new ImportOp(name, type, template, template);
        macro.source = ref;
        if (desc.size()>0) {
            String description = desc.first().text();
            macro.setDescription(description);
        } else {
            // remove this element and just turn the rest into a description
            e.remove();
            String body = d.body().html().trim();
            if (body.isEmpty())
                macro.setDescription("macro for " + e.text());
            else
                macro.setDescription(body);
         }
        return macro;
    }

    /**
     * Reads the id between "-" and "_" of a name in the form built above, so "Growth-17_Macro"
     * yields 17; text without a numeric id there makes parseLong throw. A macro that is not loaded
     * is reported and Ops.PLACEHOLDER is returned.
     */
    public Operator ensureImportOp(String opText) {

        long id = Long.parseLong(StringUtil.substring(opText, "-", "_", false));

        LoadNode node = getLoadNode(id, EyeType.macro);
        Operator op;
        if (node == null) {
            ServiceEnv.report("Cannot find macro "+opText + " so replacing it with placeholder");
            op = Ops.PLACEHOLDER;
        } else
            op = ensureImportOp(node.createRef());
        return op;
    }

    /**
     * get a ref for the node; fails if the node is not loaded
     *
     */
    public EyeRef ensureRef(LoadNode node) {

        return ensureRef(node.id);
    }

    /**
     * A missing id sets needsUpdate, so the next maybeUpdate reloads the account, before it
     * throws.
     */
    public EyeRef ensureRef(Long id) {
        get().ready();
        assert refs != null : "we're not ready to do this yet!";
        LoadNode orig = refs.get(id);
        if (orig==null) {
            needsUpdate = true;
            throw new IllegalStateException("Cannot find "+id);
        }

        EyeRef v = orig.createRef();

        return v;

    }
    
    /**
     * Never throws: if the service is not ready, or no node of that id and type is loaded, it
     * returns a ref labelled "link" carrying only the type and id.
     */
    public EyeRef ensureRef(Long id, EyeType type) {
        if (isReady()) {
            LoadNode node = getLoadNode(id, type);
            if (node != null) {
                EyeRef ref = node.createRef();
                ref.recordLabel = ref.getLabel(); // XXX why on earth is this
                // necessary?
                return ref;
            }
        }
        // not loaded yet, so degrade gracefully with a placeholder link
        // this ref will get fixed up on next Populate
        EyeRef ref = new EyeRef(type);
        ref.recordId = id;
        ref.recordLabel = "link";
        return ref;
    }

    /**
     * the 'Synopsis' template might be for a stock
     * or a filter or trading model. Returns a reference to it
     */
    public EyeRef ensureSynopsisRef() {

        // Requires a macro named Synopsis to be loaded; otherwise node is null and createRef
        // fails.
        LoadNode node = getLoadNode("Synopsis", EyeType.macro);
        return node.createRef();

    }

    /**
     * Returns the first watchlist in refs order, or null if the account has none.
     */
    public EyeRef getFirstWatchlist() {
        ready();
        for (LoadNode node : refs.values()) {
            if (node.getType() == EyeType.watchlist)
                return node.createRef();
        }
        return null;
    }

    /**
     * Home is the target of the first breadcrumb. A new HoldingPage is returned when there is no
     * current page, no crumbs, a null or killed target, or any exception, which is reported to
     * admins.
     */
    public HoldingPage getHome() {
        try {
            PageVodel current = Env.getPage();
            if (current == null || current.crumbs.getChildCount() == 0)
                return new HoldingPage();
            PageLinkVodel homeLink = (PageLinkVodel) current.crumbs
                    .getChild(0);
            HoldingPage page = (HoldingPage) homeLink.target;
            if (page == null || page.killed) {
                Log.warning("why is the first link not a home page?");
                return new HoldingPage();
            }
            return page;
        } catch (Throwable e) {
            ServiceEnv.adminReport(e);
            return new HoldingPage(); // not so much recovery as abort to next
            // best
            // thing
        }
    }

    /**
     * get a loaded node, or null if nothing is loaded yet
     *
     */
    public LoadNode getLoadNode(long id) {

        // Null here means nothing is loaded yet; callers cannot tell that from an unknown id.
        if (refs == null)
            return null;
        return refs.get(id);
    }

    /**
     * This is the right method to use 99% of the time
     */
    public LoadNode getLoadNode(Long id, EyeType type) {
        // Waits for ready(); a node whose type differs from the requested one counts as missing
        // and gives null.
        ready();
        assert refs != null : "we're not ready to do this yet!";
        LoadNode node = getLoadNode(id);
        if (node != null && node.getType() == type)
            return node;
        return null;

    }

    /**
     * @see #getLoadNode(String, EyeType)
     */
    public final LoadNode getLoadNode(String key) {
        return getLoadNode(key, EyeType.macro);
    }

    /**
     * This can return any node in the tree. If key contains path separated by ":" it can even
     * work with multi-segment path
     */
    public LoadNode getLoadNode(String key, EyeType type) {
        return getLoadNode(key, type, false);
    }

    /**
     * Finds the tutorial item for an operator under the "Operator 101" group, with underscores in
     * its name turned to spaces. Order: pickFilter by name (skipped for one-character names),
     * pickFilter by first alias when syn is set, then tradingModel by name and by alias. Example:
     * "moving_average" looks for "Operator 101:moving average". MinionOp operators always get
     * null, and a miss is logged at config level.
     */
    public LoadNode getLoadNodeForOperator(Operator op) {
        if (op instanceof MinionOp)
            return null;
        LoadNode node = null;
        String key = "Operator 101:" + op.getName().replaceAll("[_]", " ");
        if (op.getName().length() > 1)
            node = getLoadNode(key, EyeType.pickFilter);
        String alias = null;
        if (node == null && op.syn != null) {
            alias = "Operator 101:" + op.getAliases()[0];
            node = getLoadNode(alias, EyeType.pickFilter);
        }
        if (node == null) {
            node = getLoadNode(key, EyeType.tradingModel);
            if (node == null && alias!=null)
                node = getLoadNode(alias, EyeType.tradingModel);
            
        }
        if (node == null) {
           StringBuilder message = new StringBuilder("Missing example for operator " + op.getName());
            if (alias!=null)
                message.append(". Could also be known as "+alias);
           Log.config(message.toString()  , "vodel");
        }
        return node;
        
    }

    /**
     * Matches when the node's path contains key anywhere, not only as a whole segment.
     */
    public List<LoadNode> getLoadNodes(String key, EyeType type) {
        ArrayList<LoadNode> accum = new ArrayList();
        for (LoadNode node: refs.values()) {
            if (node.getType()==type) {
                if (node.path.contains(key))
                    accum.add(node);
            }
        }
        return accum;
    }

    /**
     * Only nodes of the type that isMine accepts are returned.
     */
    public List<LoadNode> getMyLoadNodes(EyeType type) {
        ArrayList<LoadNode> accum = new ArrayList();
        for (LoadNode node : refs.values()) {
            if (node.getType() == type && node.isMine()) {
                accum.add(node);
            }
        }
        return accum;
    }

    /**
     * Only returns node if it is mine
     */
    public LoadNode getMyNode(String key, EyeType type) {
        return getLoadNode(key, type, true);
    }

    /**
     * The parent is the target of the last breadcrumb; with no crumbs a new HoldingPage is
     * returned. The result is cast unchecked to whatever type the caller expects.
     */
    public <X extends HasAccountPage> X getParentPage() {

        HasAccountPage source = (HasAccountPage) Env.getPage();
        assert !source.dying : source.toHandle() + " should not already be dying!";
        PageLinkVodel link = (PageLinkVodel) source.crumbs.getLastChild();
        if (link == null) {
            HoldingPage page = new HoldingPage();
            return (X) page;
        }
        return (X) link.target;

    }

    /**
     * Counts every course except ones whose name contains "Equities Lab".
     */
    public int getPrivateCourseCount() {
        ready();
        int count=0;
        for (LoadNode node: refs.values()) {
            // gross, just not show equities lab course
            if (node.getType()==EyeType.course  && ! node.getName().contains("Equities Lab"))
                count++;
        }
        return count;
    }

    public void goBack() {
        HasAccountPage parent = getParentPage();

        Env.restorePage(parent);

    }

    /**
     * All typed goForward overloads end in goForward(EyeType, Long), which creates the page and
     * pushes it as a breadcrumb.
     */
    public final void goForward(EyeRef ref) {
        goForward(ref.recordType, ref.getRecordId());
    }

    /**
     * Despite its name this teleports, with a null record id, rather than adding a breadcrumb.
     */
    public final void goForward(EyeType t) {

        teleportTo(t, null);

    }

    /**
     * The current account page is first told about its new child page, then the crumbs move
     * forward to it.
     */
    public void goForward(HasAccountPage page) {
        if (Env.getPage() instanceof HasAccountPage) {
            HasAccountPage source = (HasAccountPage) Env.getPage();
            source.doUpdateChildPage(page);
        }
        BreadCrumbsVodel crumbs = Env.getPage().crumbs;
        assert crumbs != null : "lost crumbs?";
        crumbs.goForwardTo(page);
    }

    public final void goForward(LoadNode n) {
        Long id = n.id;
        goForward(n.getType(), id);

    }

    /**
     * The id must be loaded; ensureRef throws otherwise and flags needsUpdate.
     */
    public final void goForward(Long id) {
        EyeRef node = ensureRef(id);
        goForward(node);
    }

    public void goHome() {
        HoldingPage page = getHome();

        Env.restorePage(page);
    }

    /**
     * Goes to the node after or before the current page's node.
     * 
     * @param forward
     */
    public void goToNextOrPrevious(boolean forward) {

        // Moves between sibling items in the same group. When the sibling is missing or not a
        // LoadNode, such as a group, the user is asked whether to move on; if so the next or
        // previous leaf across groups is used, and none left is reported.
        PageVodel page = Env.getPage();
        LoadNode current = getLoadNode(page.getRecordId(), page.getRecordType());
        if (current == null) {
            ServiceEnv.report("Sorry, we couldn't find the current page you are viewing in your account");
            Log.severe("Could not find current page in nav service:"
                    + page.getRecordType() + " id:" + page.getRecordId());
            return;
        }
        ControlNode next;
        if (forward)
            next = (ControlNode)current.getNextSibling();
        else
            next = (ControlNode)current.getPreviousSibling();
        if (! (next instanceof LoadNode)) {
            boolean answer = SwingRenderingService.get().ask("You are at the end of "
                    + current.getParent().toString()+
                    ". Do you want to go to the next group?");
            if (answer) {
                LoadNode nextLeaf;
                if (forward)
                    nextLeaf = (LoadNode)current.getNextLeaf();
                else
                    nextLeaf = (LoadNode)current.getPreviousLeaf();
                if (nextLeaf==null)
                    ServiceEnv.report("Sorry, there are no more to view");
                else
                    teleportTo((LoadNode) nextLeaf);
            }
                
            return;
        }
        teleportTo((LoadNode)next);
    }

    /**
     * Saves a description for the group's "Template:" node.
     * 
     * @param name
     * @param description
     */
    public void groupAddDescription(String name, String description) {

        // The key "Template:" plus name goes through the colon path lookup, so "Template:Growth"
        // finds a macro named Growth with an ancestor named Template, while the label sent stays
        // "Template:Growth". The id is sent only when such a node exists.
        runLazy("save", new Runnable() {

            public void run() {
                String key = "Template:" + name;
                LoadNode node = getLoadNode(key);
                ConnectionService connection = ConnectionService.get();
                EyeRecord r = new EyeRecord();
                r.set("label", key);
                r.set("description", description);
                if (node != null)
                    r.set("id", node.id);
                connection.put("/FormulaControl/addGroupDescription", r.toYaml(),
                        null);
                populate();
            }
        });

    }

    /**
     * Same pattern as deleteGroup, against AccountControl/copyGroup.
     */
    public void groupCopy(final ArrayList<EyeRef> nodes) {

        runLazy("save", new Runnable() {

            public void run() {
                try {
                    ConnectionService connection = ConnectionService.get();
                    EyeRecord r = createRefs(nodes);

                    connection.put("/AccountControl/copyGroup", r.toYaml(),
                            null);
                    populate();
                } catch (Throwable e) {
                    Env.get();
                    ServiceEnv.report(e);
                }

            }
        });
    }

    /**
     * @param target
     * @param nodes
     */
    public void groupMove(String target, final List<EyeRef> nodes) {

        // Adds the target group name to the typed-refs record before sending it to moveGroup.
        runLazy("save", new Runnable() {

            public void run() {
                try {
                    ConnectionService connection = ConnectionService.get();
                    EyeRecord r = createRefs(nodes);

                    r.set("target", target);
                    connection.put("/AccountControl/moveGroup", r.toYaml(), null);
                    populate();
                } catch (Throwable e) {
                    Env.get();
                    ServiceEnv.report(e);
                }

            }
        });

    }

    /**
     * Sends the refs with the original and replacement group names to renameGroup, then
     * repopulates.
     */
    public void groupRename(final String name, final String result,
            List<EyeRef> ids) {
        runLazy("save", new Runnable() {

            public void run() {
                try {
                    ConnectionService connection = ConnectionService.get();
                    EyeRecord r = createRefs(ids);
                    r.set("original", name);
                    r.set("replacement", result);
                    connection.put("/AccountControl/renameGroup", r.toYaml(),
                            null);
                    populate();
                } catch (Throwable e) {
                    Env.get();
                    ServiceEnv.report(e);
                }

            }
        });

    }

    @Override
    public boolean isCritical() {
        return true;
    }

    /**
     * Send user to the introductory course, or to the knowledge base if they have none
     */
    public void launchTutorial() {
        // The two course names are tried in order; with neither loaded the user is told and the
        // browser opens the knowledge base.
        LoadNode node = get().getLoadNode("Equities Lab 101", EyeType.course);
        if (node==null) 
            node = get().getLoadNode("Investing Basics", EyeType.course);
        if (node == null) {
            ServiceEnv.get();
            ServiceEnv.report("You are not a member of Equities Lab 101, so going to our knowledge base instead");
            BrowserUtil.launch("https://www.learning.example/learn-support/");
        } else {
            goForward(node);
        }
    }

    /**
     * only updates if ready and an update is needed
     */
    public void maybeUpdate() {
        // ensureHome runs even when no update happens, so the nav tree stays attached to the
        // current page.
        ensureHome(); // just in case
        if (isReady() && needsUpdate) {
            Log.config("request update", "nav");
            update();

        } else
            Log.config("refuse update as ready:" + isReady() + " needsUpdate:"
                    + needsUpdate, "nav");
    }

    /**
     * load the account home data from the server and fill the nav tree
     */
    public void populate() {
        // Runs synchronously on the calling thread; init, eagerUpdate and the background tasks all
        // call it. Order matters: formulaMap is dropped so suggestions use the new data, the tree
        // is filled from the "home" table, user props are loaded if missing, tools are refreshed
        // when flagged, and only then is the backtest task scheduled over the same table.
        Log.config("start populate", "nav");
        formulaMap = null; // will get redefined on next call to ensureFormula
        ensureHome(); // just in case
        EyeRecord home = requestHome();

        EyeTable table = (EyeTable) home.require("home");
        ensureHome().populate(table);
        
        // if the user props are not loaded yet, the server sends them in the per-user props table
        // under EyeConstants.PER_USER_PROPS_KEY -- use it to populate them
        if (!MorningstarPropService.get().isUserPropsTableLoaded()) {
        	EyeTable props = (EyeTable) home.require(EyeConstants.PER_USER_PROPS_KEY);
        	PropLookupService.get().setPerUserPropsTable(props);
        } else {
        	assert home.get(EyeConstants.PER_USER_PROPS_KEY) == null : "We should not have received a per-user props table as we already have one";
        }
        
        // toolsNeedsUpdate is cleared only here, after both tool trees, when present, have updated
        // their formulas.
        if (toolsNeedsUpdate) {
            ToolTreeVodel tools = Env.getGlobal(ToolTreeVodel.class);
            if (tools != null)
                tools.updateFormulas();
            FilterControlTreeVodel filterTools = Env
                    .getGlobal(FilterControlTreeVodel.class);
            if (filterTools != null)
                filterTools.updateFormulas();
            toolsNeedsUpdate = false;
            Log.config("tools updated", "nav");
        }

        Log.config("end populate", "nav");
        // Cleared before the backtest task is scheduled, so a maybeUpdate arriving meanwhile does
        // not trigger another load.
        needsUpdate = false;
        get().addBacktestData(table);

        // An account with no items fails this assert.
        assert refs.size() > 0 : "uh oh, we did not get any items";
    }

    /**
     * rename a specific item (not a group) and by specific identifier
     * @param newName
     * @param load
     */
    public void rename(LoadNode load, String newName) {
        
        // Sends the id, current label, new label and type to AccountControl/rename, then
        // repopulates.
        runLazy("save", new Runnable() {
            
            public void run() {
                try {
                    ConnectionService connection = ConnectionService.get();
                    EyeRecord r = new EyeRecord();
                    r.set("id", load.id);
                    r.set("label", load.getName());
                    r.set("newLabel", newName);
                    r.set("type", load.getType());

                    connection.put("/AccountControl/rename", r.toYaml(),
                            null);
                    populate();
                } catch (Throwable e) {
                    Env.get();
                    ServiceEnv.report(e);
                }

            }});
    }

    /**
     * rename a specific item (not a group)  by name
     * see groupRename
     * @param name
     * @param result
     * @param id
     */
    public void rename(final String name, final String result, EyeRef id) {
        // Renames one item through the group rename endpoint, with leaf set so only that ref is
        // renamed.
        List<EyeRef> ids = ListUtil.create(id);
        
        runLazy("save", new Runnable() {

            public void run() {
                try {
                    ConnectionService connection = ConnectionService.get();
                    EyeRecord r = createRefs(ids);
                    r.set("original", name);
                    r.set("replacement", result);
                    r.set("leaf", true);
                    connection.put("/AccountControl/renameGroup", r.toYaml(),
                            null);
                    populate();
                } catch (Throwable e) {
                    Env.get();
                    ServiceEnv.report(e);
                }

            }
        });
    }

    /**
     * Like goForward(EyeType, Long) but moves without requiring a breadcrumb relation.
     */
    public final void teleportTo(EyeType type, Long id) {
        HasAccountPage createdPage = createPage(type);
        createdPage.setRecordId(id);
        teleportTo(createdPage);
    }

    /**
     * load a page not in the crumbs path and move to it
     */
    public void teleportTo(final HasAccountPage page) {
        // The page must not be rendered yet. With no current page it is run directly. If the
        // current page is home for the target the crumbs move forward to it, otherwise the crumbs
        // teleport to it.
        assert !page.isRendered();
        if (Env.getPage()==null) {
            page.run();
            Log.info("We lost our environments before swapping to "+page);
            return;
        }
        BreadCrumbsVodel crumbs = Env.getPage().crumbs;

        HasAccountPage current = (HasAccountPage) Env.getPage();
        if (current != null && current.isHomeFor(page)) {
            crumbs.goForwardTo(page);
        } else {
            crumbs.teleportTo(page);
        }
    }

    public void teleportTo(LoadNode n) {
        Long id = n.id;
        teleportTo(n.getType(), id);
    }

    /**
     * update nav view in background
     */
    public void update() {
        // Backtest fetching is cancelled first because populate schedules a new run for the new
        // table.
        cancel(BACKTEST_DATA_TASK); // discard this now
        runLazy("update!", new Runnable() {
            public void run() {

                populate();

            }
        });
    }

    /**
     * @param message
     */
    public void updateWithNotify(final String message) {
        // Unlike update, the reload runs in an EyeWorker, and the message is reported from done
        // once populate has finished.
        cancel("update!"); // discard any background one
        new EyeWorker() {

            protected void doInBackground() {

                NavService.get().populate();

            }

            /*
             * Executed in event dispatching thread after doInBackground has
             * finished
             */
            protected void done() {
                ServiceEnv.report(message);
            }
        }.execute();

    }

    @Override
    protected void addLocks() {
        super.addLocks();

        // Locking the backtest task keeps only one run of it active at a time.
        addLock(BACKTEST_DATA_TASK); // we want to go singleton
    }

    /**
     * @param nodes
     * @return record holding the type, id and label of each ref
     */
    protected EyeRecord createRefs(final List<EyeRef> nodes) {
        // Each ref becomes a three-element list of type name, id and label. Example: watchlist 5
        // labelled "Tech" becomes ["watchlist", 5, "Tech"] inside "typed-refs".
        EyeRecord r = new EyeRecord();
        ArrayList refList = new ArrayList();
        for (EyeRef node : nodes) {
            ArrayList list = new ArrayList();
            list.add(node.recordType.name());
            list.add(node.getRecordId());
            list.add(node.recordLabel);
            refList.add(list);
        }
        r.set("typed-refs", refList);
        return r;
    }

    /**
     * create a new page and move to it. The page will be placed as a
     * breadcrumb.
     */
    protected final void goForward(EyeType type, Long id) {
        HasAccountPage createdPage = createPage(type);
        createdPage.setRecordId(id);
        goForward(createdPage);

    }

    /**
     * load the account. This will likely be a long running call
     */
    @Override
    protected void init() {

        // Runs once, before refs exists and before the service is ready; the first populate loads
        // the account.
        assert refs == null;
        assert !isReady();
        populate();
    }

    /**
     * get the data for the /AccountControl/getHome page. Made its own method so can eventually subclass
     * @return
     */
    protected EyeRecord requestHome() {

        // Adds filterLevel when set. needsProps is added when the prop service is missing, not
        // starting, or lacks its user props table, so the server includes the per-user props that
        // populate reads. Example: with filterLevel "2" and the props already loaded in a starting
        // service, only filterLevel is sent.
        Map<String, String> params = null;
        if (filterLevel != null) {
            String name = STRATEGY_FILTER_LEVEL_KEY;
            params = HttpConnectionService.createParams(name, filterLevel);
        }
        MorningstarPropService propService = ServiceEnv.get().getService(MorningstarPropService.class);
        if (propService == null || !propService.isStarting() || !propService.isUserPropsTableLoaded()) {
            if (params == null)
                params = HttpConnectionService.createParams("needsProps", true);
            else
                params.put("needsProps", "true");
        }        	
        EyeRecord home = ConnectionService.get().get("AccountControl/getHome", params);
        return home;
    }

    /**
     * Prints a line when a path that should match is missing or one that should not match does.
     */
    private void debugCheck(String path, EyeType type, boolean exists) {
        LoadNode loadNode = getLoadNode(path, type);
        if (exists && loadNode==null) {
            System.out.println("Missing "+path);
        }
        if (! exists && loadNode!=null) {
            System.out.println("path "+path+" should not match "+loadNode);
        }
    }

    /**
     * A key with ":" is split on colons with any surrounding spaces and reversed, so "segment :
     * sector : basic materials" gives ["basic materials", "sector", "segment"] and the name
     * searched is "basic materials". Nodes are scanned in refs order by type and case-insensitive
     * name, optionally only the user's own, and the first whose ancestors pass isPath is returned,
     * or null when none does.
     */
    private LoadNode getLoadNode(String key, EyeType type, boolean mustBeMine) {
        String[] fullPath=null;
        if (key.contains(":")) {
            fullPath = key.split(" *: *");
            ArrayUtils.reverse(fullPath);
            key = fullPath[0];
        }
        
        assert refs != null : "we're not ready to do this yet!";
        assert refs.values() != null : "we're not ready to do this yet!";
        for (LoadNode node: refs.values()) {
            if (node.getType()==type && node.getName().equalsIgnoreCase(key)) {
                if (! mustBeMine || node.isMine()) {
                    if (fullPath==null || isPath(node, fullPath))
                        return node;
                }
            }
        }
        return null;
    }
}
