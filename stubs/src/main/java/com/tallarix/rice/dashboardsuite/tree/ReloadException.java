/*
 * Stand-in for the dashboard suite's ReloadException: a reload failed.
 */
package com.tallarix.rice.dashboardsuite.tree;

public class ReloadException extends Exception
{
	private static final long serialVersionUID = 1L;
}
