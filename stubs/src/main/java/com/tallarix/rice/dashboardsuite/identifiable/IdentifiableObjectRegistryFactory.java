/*
 * Stand-in for the dashboard suite's IdentifiableObjectRegistryFactory: gives the one global
 * identifiable-object registry.
 */
package com.tallarix.rice.dashboardsuite.identifiable;

public class IdentifiableObjectRegistryFactory
{
	private static final IdentifiableObjectRegistry REGISTRY = new IdentifiableObjectRegistry();

	public static IdentifiableObjectRegistry getIdentifiableObjectRegistry()
	{
		return REGISTRY;
	}
}
