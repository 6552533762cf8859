/*
 * Stand-in for the host library's IUpdateableConnectable: an object whose connection settings can
 * be replaced in place.
 */
package com.tallarix.common.connection;

public interface IUpdateableConnectable
{
	/** @return whether the new settings were accepted */
	boolean updateConnectionSettings(ConnectionSettings newSettings);
}
