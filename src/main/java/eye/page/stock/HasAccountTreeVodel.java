/*
 * Load tree for account-owned records. copy moves matching top-level nodes into another tree, and
 * createNode styles each node from its id and type.
 */
package eye.page.stock;

import com.google.common.base.Predicate;

import eye.transfer.EyeType;
import eye.vodel.common.screen.controltree.ControlNode;
import eye.vodel.common.screen.controltree.ControlTreeVodel;

public class HasAccountTreeVodel extends LoadTreeVodel {

	public void copy(ControlTreeVodel loadTree, 
			EyeType type, 
			Predicate<ControlNode> predicate) {
		
		// Only direct children of the root are checked; a null predicate accepts every node of the
		// given type.
		for (int i = 0; i < root.getChildCount(); i++) {
			ControlNode n = root.getChildAt(i);
			if (n.getType() == type && (predicate == null|| predicate.apply(n))) {
				ControlNode copy = n.copy(predicate);
				loadTree.root.add(copy);
				assert copy.getOwner() == loadTree;
			}
		}
	}
	

	@Override
  public LoadNode createNode(Long id, String label, String description, String owner,
			ControlNode parent, EyeType type) {
		assert parent != null :  label + " of type " + owner + " should have a root alread defined. Current roots are " + roots.keySet();
		LoadNode item = super.createNode(id, label, description, owner, parent, type);
		if (id != null) {
			// An id of -1 marks a root node, returned with Root style and no type set; other ids
			// take the style named like the type, which throws when no such style exists; a null
			// id gives newItem.
			if (id == -1) {
				
				item.style = Style.Root;
				return item;
			} else {

			Style s = Style.valueOf(type.name());
			
			item.style =s;
			}
		} else {
			item.style = Style.newItem;
		}
		item.setType(type);
		return item;
	}

	
}
