/*
 * Stand-in for the host library's IUnloadable: a part whose heavy Swing content can be dropped
 * while it is hidden and rebuilt when it is shown again.
 */
package com.tallarix.common.oglml.utils;

public interface IUnloadable
{
	boolean isUnloadable();

	boolean isUnloaded();

	void unload() throws UnloadableException;

	void reload() throws UnloadableException;
}
