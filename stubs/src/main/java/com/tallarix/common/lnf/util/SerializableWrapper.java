/*
 * Stand-in for the host look-and-feel library's SerializableWrapper: wraps an object for transfer
 * by Java serialization (drag and drop).
 */
package com.tallarix.common.lnf.util;

import java.io.Serializable;

public class SerializableWrapper implements Serializable
{
	private static final long serialVersionUID = 1L;

	public Object wrapped;

	public SerializableWrapper(Object wrapped)
	{
		this.wrapped = wrapped;
	}
}
