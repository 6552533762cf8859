/*
 * Stand-in for the host library's IDirtyStateObject: reports a dirty-state code, 0 meaning clean.
 */
package com.tallarix.common.connection.util;

public interface IDirtyStateObject
{
	int getDirtyState();
}
