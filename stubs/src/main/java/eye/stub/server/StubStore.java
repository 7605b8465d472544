// Stand-in for the account database of the Market Eyes server (part of eye.stub.server.EyeServerStub): the accounts of
// stubs/server-data/accounts.tsv, and what each account saves (records of every type with their groups and
// descriptions, notes, positions, orders, simulator portfolios, background tasks), in memory. With a persist
// directory, records and account data are also written there as yaml (EyeYaml) and read back at start.
package eye.stub.server;

import eye.EyeConstants;
import eye.transfer.EyeData;
import eye.transfer.EyeRecord;
import eye.transfer.EyeTable;
import eye.transfer.EyeType;
import eye.transfer.EyeYaml;
import eye.transfer.TsvLoader;
import eye.util.DateUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

class StubStore {

	/** owner of the shared records, shown under the explorer's Global roots (one a type) */
	static final String GLOBAL = "global";
	static final String OWNER = "recordAccount";
	/** a link that opens a new watchlist with a wizard (BrowserUtil.clickOnLink, AccountLauncher) */
	static final String WIZARD = "programRefwatchlist/new/";

	/** explorer roots of the account's own records, by type */
	private static final Map<EyeType, String> ROOTS = new LinkedHashMap<>();

	static {
		ROOTS.put(EyeType.pickFilter, "My Stock Screeners");
		ROOTS.put(EyeType.tradingModel, "My Trading Models");
		ROOTS.put(EyeType.stockPick, "My Stock Picks");
		ROOTS.put(EyeType.watchlist, "My Watchlists");
		ROOTS.put(EyeType.macro, "My Formulas");
		ROOTS.put(EyeType.course, "My Courses");
		ROOTS.put(EyeType.homework, "My Homework");
	}

	/** account records by name: name, label, id, description, student, professor, ... and the password */
	final Map<String, EyeRecord> accounts = new LinkedHashMap<>();
	final Map<Long, EyeRecord> records = new TreeMap<>();
	/** per account: notes by ticker id, positions and orders tables, portfolios */
	final Map<String, EyeRecord> accountData = new LinkedHashMap<>();
	/** per account: background tasks by label */
	final Map<String, Map<String, EyeRecord>> tasks = new LinkedHashMap<>();
	/** when each record was saved last (ms), to list the newest first */
	private final Map<Long, Long> saved = new HashMap<>();
	private final File persistDir;
	private long nextId = 1000;
	private long lastSave;

	StubStore(File dataDir, File persistDir) throws IOException {
		this.persistDir = persistDir;
		EyeTable table = TsvLoader.load(read(new File(dataDir, "accounts.tsv")), false);
		for (int i = 0; i < table.getRowCount(); i++) {
			EyeRecord account = new EyeRecord();
			for (String column : table.getColumnNames()) {
				account.set(column, table.getValueAt(i, column));
			}
			account.setId((long) i + 1);
			accounts.put(account.getName(), account);
		}
		if (persistDir != null && persistDir.isDirectory()) {
			for (File file : persistDir.listFiles()) {
				EyeRecord r = new EyeYaml().loadRecord(read(file));
				if (file.getName().startsWith("record-")) {
					records.put(r.getId(), r);
					saved.put(r.getId(), file.lastModified());
					lastSave = Math.max(lastSave, file.lastModified());
					nextId = Math.max(nextId, r.getId() + 1);
				} else if (accounts.containsKey(r.getName())) {
					accountData.put(r.getName(), r);
				}
			}
		}
		for (EyeRecord data : accountData.values()) {
			EyeData edited = data.get("account");
			if (edited != null) {
				for (Map.Entry<String, Object> entry : edited.getEntries()) {
					accounts.get(data.getName()).set(entry.getKey(), entry.getValue());
				}
			}
		}
		if (owned(GLOBAL).isEmpty()) {
			seed();
		}
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/** the shared records a new server starts with, and the demo course of the professor */
	private void seed() {
		// the default tear sheet (NavService.ensureSynopsisRef): its detail variables, as TearSheetService lists them
		save(formula("Template:Synopsis", "<h1>Synopsis</h1>The company, its sector and industry, price and valuation.",
				value("p-detail_Close", "numOp", "prop", "Close"), value("p-detail_PE", "numOp", "prop", "PE")));
		// the descriptions link to the watchlist wizards (AccountLauncher), whose pickers search for Featured and Segment
		EyeRecord largeCap = screener("Samples:Large Cap", "Stocks worth more than 500 billion dollars. Featured: <a href='"
				+ WIZARD + "Finder'>follow a screener with a watchlist</a>", "greater-than", "MarketCap", 5e11);
		save(largeCap);
		save(screener("Samples:Low PE", "Stocks with a price to earnings ratio below 20, the value segment. <a href='"
				+ WIZARD + "Segment'>Research a market segment</a>", "less-than", "PE", 20));
		EyeRecord tutorial = create(GLOBAL, EyeType.course, "Equities Lab 101");
		tutorial.setDescription("Tutorial course: build your first stock screener and backtest it");
		tutorial.set("key", "el101");
		tutorial.set("course-name", "el101");
		tutorial.set("public", true);
		tutorial.set("members", new ArrayList<>());
		save(tutorial);
		// its lesson, the sample screener of the large caps to work on
		EyeRecord lesson = copy(GLOBAL, largeCap, "Lesson 1: Your First Stock Screener");
		lesson.setDescription("Screen for the stocks worth more than 500 billion dollars, then backtest them");
		homework(tutorial, lesson);
		for (EyeRecord account : accounts.values()) {
			if (Boolean.TRUE.equals(account.getBoolean("professor"))) {
				EyeRecord course = create(account.getName(), EyeType.course, "Demo Course");
				course.setDescription("Course of " + account.getLabel());
				course.set("key", "demo-course");
				course.set("course-name", "northwind.demo");
				course.set("members", new ArrayList<>());
				save(course);
				homework(course, screener("Homework 1: Value Screen", "Find stocks with a price to earnings ratio below 20",
						"less-than", "PE", 20));
			}
		}
		for (EyeRecord account : accounts.values()) {
			String key = account.get("courseKey");
			if (key != null) {
				join(account.getName(), key);
			}
		}
		save(tradingModel("Samples:PE Swing", "Buy when the price to earnings ratio falls below 35, sell when it rises above 40. <a href='"
				+ WIZARD + "Monitor'>Watch stocks you pick by hand</a>",
				compare(null, "less-than", "PE", 35), compare(null, "greater-than", "PE", 40)));
		// the default schedule of a screener's or watchlist's trading rules (TradingRulesView); the backtest reads its label
		save(formula("Rebalance Quarterly", "Re-screens the stocks every quarter (63 trading days)",
				value("is_rebalance", "boolOp", "value", true)));
	}

	/** the screener made a homework of the course, as the client's homework pages read it */
	private void homework(EyeRecord course, EyeRecord homework) {
		homework.set(OWNER, course.get(OWNER));
		homework.setType(EyeType.homework.name());
		homework.set("master-course", course.getId());
		// graded over a year of the data set, as HomeworkFilterPage's new homework would be (NumMatched > 5 there:
		// the data set is small)
		homework.set("meta-start-date", DateUtil.parseServer("2024-01-02"));
		homework.set("meta-end-date", DateUtil.parseServer("2025-01-02"));
		EyeData criteria = new EyeData();
		criteria.set("name", "grading_criteria");
		criteria.set("op", "and");
		criteria.set("args", new ArrayList<>(Arrays.asList(compare("affirm_matches", "greater-than", "NumMatched", 1),
				compare("affirm_market_cap", "greater-than", "MarketCap", 0))));
		criteria.set("local", false);
		EyeData grading = new EyeData();
		grading.set("op", "var-root");
		grading.set("args", new ArrayList<>(Arrays.asList(criteria)));
		grading.set("local", true);
		((EyeData) homework.get("strategy")).set("var-grading_criteria", grading);
		save(homework);
	}

	/** a screener whose filter compares a property with a number */
	private EyeRecord screener(String label, String description, String op, String prop, double value) {
		EyeRecord r = create(GLOBAL, EyeType.pickFilter, label);
		r.setDescription(description);
		EyeData strategy = new EyeData();
		strategy.set("root", root("filter-root", compare("filter", op, prop, value)));
		r.set("strategy", strategy);
		return r;
	}

	/** a trading model (buy and sell rules), shown on GE, the client's default ticker */
	private EyeRecord tradingModel(String label, String description, EyeData buy, EyeData sell) {
		EyeRecord r = create(GLOBAL, EyeType.tradingModel, label);
		r.setDescription(description);
		r.set("security", "s-GE-19700102");
		EyeData strategy = new EyeData();
		strategy.set("buyAfter", root("buy-root", buy));
		strategy.set("sellAfter", root("sell-root", sell));
		r.set("strategy", strategy);
		return r;
	}

	/** a formula as saveMacro sends it and FormulaPage opens it: a variable root for each named term */
	private EyeRecord formula(String label, String description, EyeData... terms) {
		EyeRecord r = create(GLOBAL, EyeType.macro, label);
		r.setDescription(description);
		EyeData strategy = new EyeData();
		for (EyeData term : terms) {
			strategy.set("var-" + term.getName(), root("var-root", term));
		}
		r.set("strategy", strategy);
		return r;
	}

	/** the named value term of a type (numOp, boolOp, ...) holding a prop or a value */
	private static EyeData value(String name, String type, String key, Object value) {
		EyeData term = new EyeData(name);
		term.set("type", type);
		term.set(key, value);
		term.set("local", false);
		return term;
	}

	/** the term prop op value (greater-than, less-than, ...), named if name is given */
	private static EyeData compare(String name, String op, String prop, double value) {
		EyeData left = new EyeData();
		left.set("type", "numOp");
		left.set("prop", prop);
		EyeData right = new EyeData();
		right.set("type", "numOp");
		right.set("value", value);
		EyeData term = name == null ? new EyeData() : new EyeData(name);
		term.set("op", op);
		term.set("args", new ArrayList<>(Arrays.asList(left, right)));
		term.set("local", false);
		return term;
	}

	private static EyeData root(String op, EyeData arg) {
		EyeData root = new EyeData();
		root.set("op", op);
		root.set("args", new ArrayList<>(Arrays.asList(arg)));
		return root;
	}

	EyeRecord create(String owner, EyeType type, String label) {
		EyeRecord r = new EyeRecord();
		r.setId(nextId++);
		r.setType(type.name());
		r.setLabel(label);
		r.set(OWNER, owner);
		return r;
	}

	EyeRecord account(String name) {
		return accounts.get(name);
	}

	/** notes, positions, orders, portfolios of the account */
	EyeRecord data(String account) {
		return accountData.computeIfAbsent(account, name -> {
			EyeRecord r = new EyeRecord();
			r.setName(name);
			r.set("notes", new EyeData());
			return r;
		});
	}

	/** keeps what the account page changed (all but the fields of accounts.tsv that it may not change) */
	void saveAccount(String name) {
		EyeData edited = new EyeData();
		for (Map.Entry<String, Object> entry : accounts.get(name).getEntries()) {
			if (!EyeServerStub.FIXED_ACCOUNT_KEYS.contains(entry.getKey())) {
				edited.set(entry.getKey(), entry.getValue());
			}
		}
		data(name).set("account", edited);
		saveData(name);
	}

	void saveData(String account) {
		persist("account-" + account, data(account));
	}

	Map<String, EyeRecord> tasks(String account) {
		return tasks.computeIfAbsent(account, name -> new LinkedHashMap<>());
	}

	/** the record, if the account may see it: its own, shared, or of a course it belongs to */
	EyeRecord require(String account, Long id) {
		EyeRecord r = id == null ? null : records.get(id);
		if (r == null || !canSee(account, r)) {
			throw new EyeServerStub.UserError("There is no record " + id + " in your account");
		}
		return r;
	}

	boolean canSee(String account, EyeRecord r) {
		String owner = r.get(OWNER);
		if (owner.equals(account) || owner.equals(GLOBAL) || isMember(account, r)) {
			return true;
		}
		// the homework of a course is seen by its students, and their work by its professor
		EyeRecord course = courseOf(r);
		return course != null && (account.equals(course.get(OWNER)) || r.get("master-homework") == null && isMember(account, course));
	}

	/** the course of a homework (master-course) or of a student's work on one (master-homework), else null */
	EyeRecord courseOf(EyeRecord r) {
		Long homeworkId = r.getLong("master-homework");
		EyeRecord homework = homeworkId == null ? r : records.get(homeworkId);
		Long courseId = homework == null ? null : homework.getLong("master-course");
		return courseId == null ? null : records.get(courseId);
	}

	/** the record must be the account's own to be changed */
	EyeRecord requireOwn(String account, Long id) {
		EyeRecord r = require(account, id);
		if (!account.equals(r.get(OWNER))) {
			throw new EyeServerStub.UserError(r.getLabel() + " is not yours to change; save a copy instead");
		}
		return r;
	}

	void save(EyeRecord r) {
		records.put(r.getId(), r);
		lastSave = Math.max(System.currentTimeMillis(), lastSave + 1);
		saved.put(r.getId(), lastSave);
		persist("record-" + r.getId(), r);
	}

	void delete(String account, Long id) {
		requireOwn(account, id);
		remove(id);
	}

	void remove(Long id) {
		records.remove(id);
		if (persistDir != null) {
			new File(persistDir, "record-" + id + ".yyml").delete();
		}
	}

	/** a copy of the record as a new record of the account */
	EyeRecord copy(String account, EyeRecord source, String label) {
		EyeRecord copy = new EyeYaml().loadRecord(new EyeYaml().dumpRecord(source));
		copy.setId(nextId++);
		copy.setLabel(label);
		copy.set(OWNER, account);
		save(copy);
		return copy;
	}

	List<EyeRecord> owned(String account) {
		List<EyeRecord> list = new ArrayList<>();
		for (EyeRecord r : records.values()) {
			if (account.equals(r.get(OWNER))) {
				list.add(r);
			}
		}
		return list;
	}

	boolean isMember(String account, EyeRecord course) {
		List members = course.get("members");
		return members != null && members.contains(account);
	}

	EyeRecord findCourse(String key) {
		for (EyeRecord r : records.values()) {
			Object courseKey = r.get("key");
			if (EyeType.course.name().equals(r.getDataType()) && key.equalsIgnoreCase(String.valueOf(courseKey))) {
				return r;
			}
		}
		return null;
	}

	EyeRecord join(String account, String key) {
		EyeRecord course = findCourse(key);
		if (course == null) {
			throw new EyeServerStub.UserError("There is no course with the key " + key);
		}
		List<String> members = course.get("members");
		if (!members.contains(account)) {
			members.add(account);
			save(course);
		}
		return course;
	}

	/**
	 * The explorer as NavService/LoadTreeVodel read it: columns label, description, owner, id, type. A row whose owner
	 * is not yet a root makes a root (here: owner = its own label); the other rows are the records under their root,
	 * their labels split into groups at ':'.
	 */
	EyeTable home(String account) {
		Map<String, List<Object[]>> byRoot = new LinkedHashMap<>();
		Map<String, EyeType> rootTypes = new LinkedHashMap<>();
		for (EyeRecord r : records.values()) {
			EyeType type = EyeType.valueOf(r.getDataType());
			if (!ROOTS.containsKey(type) || !canSee(account, r)) {
				continue;
			}
			String owner = r.get(OWNER);
			String root;
			if (owner.equals(account) || type == EyeType.course && !owner.equals(GLOBAL)) {
				root = ROOTS.get(type);
			} else if (owner.equals(GLOBAL) && r.get("master-course") == null) {
				root = global(type);
			} else if (r.get("master-homework") != null) {
				root = "My Students";
			} else {
				// the homework of a course is reached from the course's page
				continue;
			}
			rootTypes.putIfAbsent(root, type);
			byRoot.computeIfAbsent(root, k -> new ArrayList<>()).add(new Object[] { clean(r.getLabel()),
					clean(r.getDescription()), root, r.getId(), type.name() });
		}
		rootTypes.putIfAbsent(global(EyeType.macro), EyeType.macro);
		byRoot.computeIfAbsent(global(EyeType.macro), k -> new ArrayList<>());
		for (List<Object[]> rows : byRoot.values()) {
			// Explorer > Grouping: Top (rank 5) to Bottom (-5), the highest first; then the most recently saved first, as
			// Welcome's Work on Course opens the first course
			rows.sort(Comparator.comparing((Object[] row) -> rank(records.get((Long) row[3])))
					.thenComparing(row -> saved.get((Long) row[3])).reversed());
		}
		EyeTable table = new EyeTable("home");
		table.addColumns("label:String, description:String, owner:String, id:Long, type:String");
		for (Map.Entry<String, List<Object[]>> root : byRoot.entrySet()) {
			String label = root.getKey();
			table.addRow(label, label.startsWith(EyeConstants.GLOBAL) ? "Shared with every account" : label + " of " + account,
					label, 0L, rootTypes.get(label).name());
			for (Object[] row : root.getValue()) {
				table.addRow(row);
			}
		}
		return table;
	}

	/** the explorer root of the shared records of a type, one a type as the pickers of a type copy only its roots */
	private static String global(EyeType type) {
		return ROOTS.get(type).replace("My ", EyeConstants.GLOBAL + " ");
	}

	private static int rank(EyeRecord r) {
		Object rank = r.get("rank");
		return rank instanceof Number ? ((Number) rank).intValue() : 0;
	}

	/** tabs and line breaks would break the table format */
	static String clean(String text) {
		return text == null ? "" : text.replaceAll("[\\t\\r\\n]+", " ");
	}

	private void persist(String name, EyeRecord r) {
		if (persistDir == null) {
			return;
		}
		try {
			persistDir.mkdirs();
			Files.write(new File(persistDir, name + ".yyml").toPath(), new EyeYaml().dumpRecord(r).getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			System.err.println("Could not write " + name + ": " + e);
		}
	}
}
