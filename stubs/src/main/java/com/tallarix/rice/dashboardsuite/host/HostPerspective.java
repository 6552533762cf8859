/*
 * Stand-in for the dashboard host's perspective: the product tree left of the editor area.
 */
package com.tallarix.rice.dashboardsuite.host;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class HostPerspective implements IPerspectiveFactory
{
	public static final String ID = "com.tallarix.rice.dashboardsuite.perspective";

	@Override
	public void createInitialLayout(IPageLayout layout)
	{
		layout.setEditorAreaVisible(true);
		layout.addView(ProductTreeView.ID, IPageLayout.LEFT, 0.3f, layout.getEditorArea());
	}
}
