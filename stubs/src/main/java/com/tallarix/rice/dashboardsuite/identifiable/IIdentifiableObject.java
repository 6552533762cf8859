/*
 * Stand-in for the dashboard suite's IIdentifiableObject: an object the registry finds by its identifiers.
 */
package com.tallarix.rice.dashboardsuite.identifiable;

public interface IIdentifiableObject
{
	String getPrimaryIdentifier();

	String[] getSecondaryIdentifiers();

	Object getObject();

	void addIdentifiableObjectListener(IIdentifiableObjectListener listener);

	void removeIdentifiableObjectListener(IIdentifiableObjectListener listener);
}
