// Stand-in for the reading engine's generic tree node.
package org.geometerplus.zlibrary.core.tree;

import java.util.ArrayList;
import java.util.List;

public abstract class ZLTree<T extends ZLTree<T>> {
	/**
	 * Only parent and children are kept, no level.
	 */
	public final T Parent;
	private final List<T> mySubTrees = new ArrayList<T>();

	@SuppressWarnings("unchecked")
	protected ZLTree(T parent) {
		Parent = parent;
		if (parent != null) {
			((ZLTree<T>) parent).mySubTrees.add((T) this);
		}
	}

	public final List<T> subTrees() {
		return mySubTrees;
	}
}
