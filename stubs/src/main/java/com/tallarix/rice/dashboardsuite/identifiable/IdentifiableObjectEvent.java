/*
 * Stand-in for the dashboard suite's IdentifiableObjectEvent: an event about one identifiable object.
 */
package com.tallarix.rice.dashboardsuite.identifiable;

import java.util.EventObject;

public class IdentifiableObjectEvent extends EventObject
{
	private static final long serialVersionUID = 1L;

	public IdentifiableObjectEvent(IIdentifiableObject source)
	{
		super(source);
	}
}
