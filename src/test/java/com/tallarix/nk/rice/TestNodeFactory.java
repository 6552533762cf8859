package com.tallarix.nk.rice;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.nk.model.INKDevice;
import com.tallarix.nk.rice.tree.AbstractNKTreeObject;
import com.tallarix.nk.rice.tree.ICustomNKNodeFactory;
import com.tallarix.nk.rice.tree.NKDeviceTreeObject;

/** A node factory contributed by the tests; its nodes name the factory class as their editor id. */
public class TestNodeFactory implements ICustomNKNodeFactory
{
	public AbstractNKTreeObject getNKTreeObject(ConnectionSettings nk, INKDevice device)
	{
		return new NKDeviceTreeObject(device, getClass().getName());
	}

	public static class High extends TestNodeFactory
	{
	}
}
