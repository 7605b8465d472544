package eye.page.stock;

import eye.page.folio.PortfolioPage;
import eye.prop.Prop;
import eye.service.ServiceEnv;
import eye.vodel.page.Env;
import eye.vodel.term.TermVodel;

import java.util.HashMap;

import javax.swing.JTree;
import javax.swing.SwingUtilities;

/**
 * represents a tree to show cuz variables in plot; can have Cuz "hide" tree
 * associated with this "show" tree
 * 
 */
public class CuzTreeVodel extends ToolTreeVodel {

	/**
	 * Not serialized. These maps give each Prop or var its node, for lookup and removal.
	 */
	private transient HashMap<Prop, PropNode> props = new HashMap<>();

	private transient HashMap<TermVodel, VarNode> vars = new HashMap<>();

	/**
	 * construct with given root node label and details (for hover)
	 * 
	 * @param name
	 * @param description
	 */
	public CuzTreeVodel(String name, String description) {
		setName(name);
		setLabel(name);
		root.setDescription(description);
	}

	@Override
	public void addOps() {

	}

	@Override
	public void addProps() {

	}

	public boolean addVar(TermVodel termVodel) {
		// Terms never rendered get no node, such as the plot_ values CuzVodel creates.
		if (termVodel.isNeverRendered())
			return false;
		checkTree();
		// A term already in the tree is not added twice.
		if (vars.get(termVodel) != null)
			return false;
		VarNode node = new VarNode(termVodel);
		root.add(node);
		vars.put(termVodel, node);
		return true;
	}

	/**
	 * a rendered tree may only be touched on the event dispatch thread
	 */
	public boolean checkTree() {
		// Asserts the thread only once rendered as a JTree. It always returns true, so it can be
		// called inside an assert.
		if (getWidget() instanceof JTree)
			assert SwingUtilities.isEventDispatchThread();
		return true;
	}

	public void clear() {
		props.clear();
		vars.clear();
		root.removeAllChildren();

	}

	public boolean contains(Prop n) {
		checkTree();
		return props.get(n) != null;
	}

	public boolean contains(TermVodel vodel) {
		checkTree();
		return vars.get(vodel) != null;
	}

	@Override
	public void initData() {
		addProps();
		addOps();
	}

	/**
	 * @param termVodel
	 * @return true if removed; false otherwise for whatever reason
	 */
	public boolean removeVar(TermVodel termVodel) {
		checkTree();
		VarNode node = vars.remove(termVodel);
		if (node == null)
			return false;
		// The node may already be detached.
		if (node.getParent() != null) {
			node.removeFromParent();
		}
		return true;
	}

	@Override
	public void toPrettyString(String prefix, StringBuilder accum) {
		accum.append("vars:");
		for (TermVodel var : vars.keySet()) {
			accum.append(prefix + " " + var);
		}
		accum.append("props:");
		for (Prop prop : props.keySet()) {
			accum.append(prefix + " " + prop);
		}
	}

	void addToTree(Prop prop) {
		// On a PortfolioPage nothing is added; the user only gets a message.
		if (Env.getPage() instanceof PortfolioPage) {
			ServiceEnv.report("Sorry, cannot (yet) drag and drop properties for your portfolio");
			return;
		}

		PropNode node = new PropNode(prop);
		node.setName(prop.getLabel());
		root.add(node);
		props.put(prop, node);

	}

	PropNode getNode(Prop prop) {
		return props.get(prop);
	}

	/**
	 * @param prop
	 * @return true if removed; false otherwise for whatever reason
	 */
	boolean removeFromTree(Prop prop) {
		checkTree();
		PropNode node = props.remove(prop);
		if (node != null) {
			// Unlike removeVar, prop nodes are removed through the source model.
			source.removeNodeFromParent(node);
			return true;

		}
		return false;
	}
}
