/*
 * Stand-in for the host library's UnloadableException: a part could not be unloaded or reloaded.
 */
package com.tallarix.common.oglml.utils;

public class UnloadableException extends Exception
{
	private static final long serialVersionUID = 1L;

	public UnloadableException(String message)
	{
		super(message);
	}
}
