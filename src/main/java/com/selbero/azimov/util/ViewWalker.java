/*
 * A stateless pre-order walk: walk calls the visitor on a view and then recurses into each child
 * of a ViewGroup, so one ViewWalker can be reused for any number of walks.
 */
package com.selbero.azimov.util;

import android.view.View;
import android.view.ViewGroup;

/**
 * Walks a view hierarchy depth first, handing the root and every descendant to a
 * {@link ViewVisitor}.
 */
public class ViewWalker {

	/**
	 * Receives each view of the walked hierarchy.
	 */
	public interface ViewVisitor {
		public void visit(View view);
	}

	/**
	 * Visits root first, then the children of each ViewGroup in order.
	 */
	public void walk(View root, ViewVisitor visitor) {
		// The visitor always sees a parent before any of its children.
		visitor.visit(root);
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			// The child count is read on each pass, so a visitor that adds or removes children
			// changes which children are visited.
			for (int i = 0; i < group.getChildCount(); i++) {
				walk(group.getChildAt(i), visitor);
			}
		}
	}
}
