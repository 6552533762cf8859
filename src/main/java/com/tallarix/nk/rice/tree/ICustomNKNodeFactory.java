/*
 * Builds a custom NK tree node from connection settings and a device; FilePlaceholder uses it when
 * connecting.
 */
package com.tallarix.nk.rice.tree;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.nk.model.INKDevice;

public interface ICustomNKNodeFactory {

	public AbstractNKTreeObject getNKTreeObject(ConnectionSettings settings, INKDevice device);
}
