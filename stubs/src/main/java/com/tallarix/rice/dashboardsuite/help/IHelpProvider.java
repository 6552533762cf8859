/*
 * Stand-in for the dashboard suite's IHelpProvider: supplies the help context id of a tree node.
 */
package com.tallarix.rice.dashboardsuite.help;

public interface IHelpProvider
{
	String getContextID();
}
