/*
 * Stand-in for the dashboard suite's CSTreeObjectElementFactory: rebuilds a product from a memento
 * holding "reconnect" and a child "connectionSettings", and adds it to the product tree.
 */
package com.tallarix.rice.dashboardsuite.tree;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.common.connection.rice.util.ConnectionSettingsPersistable;
import com.tallarix.rice.dashboardsuite.Activator;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.ui.IElementFactory;
import org.eclipse.ui.IMemento;

public class CSTreeObjectElementFactory implements IElementFactory
{
	public static final String ID = "com.tallarix.rice.dashboardsuite.tree.CSTreeObjectElementFactory";

	@Override
	public IAdaptable createElement(IMemento memento)
	{
		IMemento csMemento = memento.getChild("connectionSettings");
		if (csMemento == null) {
			return null;
		}
		ConnectionSettings cs = ConnectionSettingsPersistable.restore(csMemento);
		String reconnect = memento.getString("reconnect");
		if (reconnect != null) {
			cs.setTemporarySetting("reconnect", reconnect);
		}
		return Activator.getDefault().getProductTreeManager().addProduct(cs, false);
	}
}
