/*
 * Keeps a tree of ControlNode objects under a RootNode, shown to Swing through a DefaultTreeModel,
 * and searches it. Top-level groups are registered by name in roots, and addNode turns
 * colon-separated labels into nested category nodes. updateSearch parses the query into OR clauses
 * of AND terms and runs a ControlFilter over the tree at up to three loosening levels. The
 * constructor calls reset, which must run before any node is added.
 */
package eye.vodel.common.screen.controltree;

import eye.transfer.EyeType;
import eye.util.ExceptionUtil;
import eye.util.StringUtil;
import eye.util.logging.Log;
import eye.vodel.Vodel;

import java.awt.datatransfer.DataFlavor;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

import org.apache.commons.lang3.StringUtils;

/** 
 * A generic tree and its root 
 */
public class ControlTreeVodel extends Vodel {
	public static DataFlavor flavor;

	public class RootNode extends ControlNode {
		ControlTreeVodel owner;

		public RootNode(ControlTreeVodel ctv) {
			super(Style.Root);
			owner = ctv;
		}

		@Override
		public ControlTreeVodel getOwner() {
			return owner;
		}

	}

	/**
	 * Styles decide how a node is displayed.
	 */
	public static enum Style {
		Root, actionRoot, action,
		help, helpRoot, institutionalOp,
		property, institutionalProperty, propertyRoot,
		op, opRoot, watchlist, tradingModel,
		pickFilter, stockPick, course, macro,
		newItem, var, homework, portfolio;

		/**
		 * True for Root, actionRoot, helpRoot, propertyRoot and opRoot, since the test is on the
		 * name suffix.
		 */
		public boolean isRoot() {
			return name().endsWith("Root");
		}
	}

	public ControlTreeVodel() {
		reset();
		setLabel("Concierge");
		searchHint = "How may I help you?";
	}

	public ControlNode add(ControlNode newNode) {
		root.add(newNode);
		return newNode;
	}

	/**
	 * Keyed by rootName alone, unlike the name-plus-type keys of addNode; reusing a name replaces
	 * the map entry while the earlier node stays in the tree.
	 */
	public ControlNode addActionRoot(String rootName, Style s, String description) {
		ControlNode newNode = new ControlNode(s, rootName);
		newNode.setDescription(description);
		root.add(newNode);
		roots.put(rootName, newNode);
		return newNode;
	}

	public ControlNode addHelp(ControlNode newNode, String show, String hint, String key) {
		// With a key, hint "Opens chart" and key "Ctrl+O" become "Opens chart<br><i>Ctrl+O</i>".
		if(key != null)
			hint += "<br><i>" + key + "</i>";
		ControlNode node = new ControlNode(Style.help, show, hint);
		newNode.add(node);
		return node;
	}

	public ControlNode addNode(ControlNode newNode) {
		String name = newNode.getName();
		EyeType type = newNode.getType();
		ControlNode catRoot = root;
		// Example: "Stocks : Tech : Apple" makes or reuses category Stocks, then Tech under it,
		// and the node is renamed Apple and added under Tech. "Foo:" gives one piece, because
		// split drops trailing empty strings.
		if(name.contains(":")) {
			String[] pieces = name.split(" *: *");
			// add all but the last piece to a category
			int lastIndex = pieces.length - 1;
			for (int i = 0; i < lastIndex; i++) {
				String thisPiece = pieces[i].trim();
				// The key has no parent path, so a piece with the same name and type reuses one
				// category wherever it appears.
				String key = thisPiece + type;
				ControlNode cat = roots.get(key);
				if(cat == null) {
					cat = new ControlNode(Style.actionRoot, thisPiece);
					cat.setType(type);
					roots.put(key, cat);
					cat.setDescription("Arbitrary user category, add "
							+ "<b>Category:My Label </b> to any label to group your objects by category. <p><p>" +
							" If you want to add a description to your group, create a <b>Formula</b> with the name Template:" + thisPiece);
					catRoot.addCategory(cat);
				}
				catRoot = cat;
			}
			newNode.setName(pieces[lastIndex]);
		}
		catRoot.add(newNode);
		return newNode;
	}

	public ControlNode ensureActionRoot(String rootName, String description) {
		ControlNode actionRoot = roots.get(rootName);
		if(actionRoot == null) {
			actionRoot = addActionRoot(rootName, Style.actionRoot, description);
		}
		return actionRoot;
	}

	public DefaultTreeModel getSource() {
		return source;
	}
	/**
	 * Walks breadth-first from root, so the shallowest match wins. Names are compared without case
	 * and types by identity, and no match throws IllegalStateException.
	 */
	public ControlNode require(String name, EyeType type) {
		Enumeration e = root.breadthFirstEnumeration();
		while (e.hasMoreElements()) {
			ControlNode next = (ControlNode) e.nextElement();
			if (type == next.getType() && next.getName().equalsIgnoreCase(name))
				return next;
		}
		throw new IllegalStateException("Must have a node of type "+name);
	}

	public void reset() {
		// Nodes added before the reset are no longer reachable through this vodel; filter and
		// setupSearch are left as they were.
		root = new RootNode(this);
		source = new DefaultTreeModel(root);
		roots = new HashMap<String, ControlNode>();
	}

	@Override
	public void toPrettyString(String prefix, StringBuilder accum) {
		// A prefix longer than one character writes only this vodel's toString. Otherwise the
		// whole tree is written, each node adding its prefix and name, with one more space per
		// level.
		if(prefix.length() > 1) {
			accum.append(prefix + this.toString());
		} else {
			toPrettyString(root, prefix, accum);
		}
	}

	public void updateSearch(String filter, boolean doSort, boolean useRegEx) {
		ensureSearchSetup();
		root.setSearchLevel(10);
		if(StringUtil.isEmpty(filter)) {
			// was the filter anything before? resort if so
			boolean resort = doSort && this.filter != null;
			this.filter = null;
			if (resort) 
				root.sort();				
			return;
		}
		// Operators are replaced before lowercasing, so only upper-case OR and AND count, even
		// inside words. Example: "Buy OR sell AND x" becomes "buy | sell : x", giving clauses with
		// terms ["buy"] and ["sell", "x"].
		filter = filter.replace("OR", "|");
		filter = filter.replace("AND", ":");
		filter = filter.toLowerCase();
		this.filter = null;
		String[] clauses = filter.split(" *[|] *");
		ControlFilter myFilter = new ControlFilter(useRegEx);
		myFilter.level = 0;
		applyFilterToClauses(clauses, myFilter);
		// Levels 1 and 2 each run only when the previous pass left filtered below 50.
		if(myFilter.filtered<50) {
			myFilter.level = 1;
			applyFilterToClauses(clauses, myFilter);
		} 
		if(myFilter.filtered<50) {
			myFilter.level = 2;
			applyFilterToClauses(clauses, myFilter);
		} 
		this.filter = filter;
		if (doSort)
			root.sort();
	}

	protected void applyFilterToClauses(String[] clauses, ControlFilter myFilter) {
		// filtered is zeroed once per pass, so its count builds up over all clauses; each clause
		// splits on colon or plus into its terms.
		myFilter.filtered = 0;
		for (String clause : clauses) {
			myFilter.terms = clause.split(" *[:+] *");
			root.applyFilter(myFilter);
		}
	}

	private void ensureSearchSetup() {
		// Runs once per instance, since setupSearch is never cleared here: the root gets rank 0
		// and each node the next rank in breadth-first order.
		if(!setupSearch) {
			setupSearch = true;
			// rank every node by its breadth-first position
			Enumeration<TreeNode> e = root.breadthFirstEnumeration();
			int rankIndex = 0;
			while (e.hasMoreElements()) {
				ControlNode control = (ControlNode) e.nextElement();
				control.initRank = rankIndex++;
			}
		}
	}

	private void toPrettyString(ControlNode parent, String prefix, StringBuilder accum) {
		accum.append(prefix);
		if(parent != root) {
			accum.append(parent.getName());
		} else {
			accum.append(this.toString());
		}
		prefix = prefix + " ";
		for (int i = 0; i < parent.getChildCount(); i++) {
			ControlNode childNode = parent.getChildAt(i);
			assert childNode != null;
			toPrettyString(childNode, prefix, accum);
		}
	}


	protected HashMap<String, ControlNode> roots;
	public ControlNode root;
	public DefaultTreeModel source;

	//deal with search and search state
	public String searchHint;
	public String filter;
	public boolean setupSearch;

	/**
	 * A node passes only when every non-empty term matches at the current level; with no non-empty
	 * terms it passes.
	 */
	private static class ControlFilter extends ControlNode.Filter {
		public String[] terms;
		private final boolean useRegEx;

		public ControlFilter(boolean useRegEx) {
			this.useRegEx = useRegEx;
		}

		@Override
		public boolean include(ControlNode n) {
			assert n.getPrimarySearch()!=null  : " How did "+n+" get no primary search?";
			// Any failure in regex matching, such as an invalid pattern, is logged, and the plain
			// matching below decides instead.
			if(useRegEx) {
				try {
					return includeRegEx(n);
				} catch (Throwable t) {
					// fall back to plain matching
					Log.info(t);
				}
			}

			for (String text: terms) { 
				if(!StringUtil.isEmpty(text)) {
					boolean goodSoFar = false;
					// Level 0 needs the primary text to start with the term. Level 1 needs a word
					// in it to start with the term. Level 2 needs a word of the secondary text to
					// start with it, or, with several terms, the primary text to start with it.
					switch(level) {
					case 0:	goodSoFar = StringUtils.startsWith(n.getPrimarySearch(), text);
					break;
					case 1: goodSoFar = StringUtil.startsWord(n.getPrimarySearch(), text);
					break;
					case 2: 
						if(n.getSecondarySearch()!=null) 
							goodSoFar = StringUtil.startsWord(n.getSecondarySearch(), text);
						if(!goodSoFar && terms.length>1)
							goodSoFar = StringUtils.startsWith(n.getPrimarySearch(), text);
						break;
					default:	throw ExceptionUtil.throwUnsupported();
					}
					if(!goodSoFar)
						return false;
				}
			}
			return true;
		}

		@Override
		public String toString() {
			return Arrays.toString(terms);
		}

		/**
		 * Level 0 needs the first match at index 0 of the primary text, and level 1 any match in
		 * it. Level 2 needs any match in the secondary text, so a null secondary text fails.
		 */
		private boolean includeRegEx(ControlNode n) {
			for (String text: terms) { 
				if(!StringUtil.isEmpty(text)) {
					Pattern pattern = Pattern.compile(text);
					boolean goodSoFar = false;
					switch(level) {
					case 0:	
						Matcher m = pattern.matcher(n.getPrimarySearch());
						goodSoFar = m.find() && m.start()==0;
						break;
					case 1: 
						goodSoFar = pattern.matcher(n.getPrimarySearch()).find();
						break;
					case 2: 
						if(n.getSecondarySearch()!=null) 
							goodSoFar = pattern.matcher(n.getSecondarySearch()).find();
						break;
					default:	throw ExceptionUtil.throwUnsupported();
					}
					if(!goodSoFar)
						return false;
				}
			}
			return true;
		}
	}


}
