/*
 * Stand-in for the dashboard suite's ICategorizedObject: names the product category (tree root) a node belongs to.
 */
package com.tallarix.rice.dashboardsuite.tree;

public interface ICategorizedObject
{
	String getCategory();
}
