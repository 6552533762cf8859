/*
 * Stand-in for the dashboard suite's IIdentifiableObjectListener: told when an identifiable object changes its
 * identifiers or closes.
 */
package com.tallarix.rice.dashboardsuite.identifiable;

public interface IIdentifiableObjectListener
{
	void identifiersChanged(IdentifiableObjectEvent event);

	void objectClosed(IdentifiableObjectEvent event);
}
