/*
 * Stand-in for the web-config library's ISimpleWebConfigElement: a device that has a web
 * configuration page.
 */
package com.tallarix.httpconfig.core;

import java.net.URL;

public interface ISimpleWebConfigElement
{
	boolean isUseCurrentUser();

	boolean isWebConfigurable();

	URL getConfigURL();

	URL getIconURL();

	String getDisplayName();
}
