/*
 * Decides, as an Eclipse 4 core expression, whether every item in the current selection is an
 * AbstractNKTreeObject, either directly or through an adapter.
 */
package com.tallarix.nk.rice.tree;

import jakarta.inject.Named;

import java.util.Iterator;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.e4.core.di.annotations.Evaluate;
import org.eclipse.jface.viewers.IStructuredSelection;

public class AbstractNKTreeObjectExpression {

	@Evaluate
	public boolean evaluate(@Named("org.eclipse.ui.selection") Object activeSelection) {

		// Any selection that is not structured, null included, evaluates to false.
		if (activeSelection instanceof IStructuredSelection) {
			
			IStructuredSelection selection = (IStructuredSelection) activeSelection;
			Object tempObj = null;
			Iterator<?> it = selection.iterator();
			
			while (it.hasNext()) {
				tempObj = it.next();
				// The first item that is neither a tree object nor adaptable to one ends
				// evaluation with false.
				if (!(tempObj instanceof AbstractNKTreeObject)) {
					
					if (tempObj instanceof IAdaptable) {
						IAdaptable adaptable = (IAdaptable) tempObj;
						if (adaptable.getAdapter(AbstractNKTreeObject.class) != null) {
							continue;
						}
					}
					
					return false;
				}
			}
			
			// Also reached for an empty structured selection, which therefore evaluates to true.
			return true;
		}
		return false;
	}
}
