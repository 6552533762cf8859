/*
 * Stand-in for the dashboard suite's IEmbeddedEditorProviderSwing: supplies Swing components to embed.
 */
package com.tallarix.rice.dashboardsuite.editor;

import java.awt.Component;

import org.w3c.dom.Element;

public interface IEmbeddedEditorProviderSwing
{
	Component[] createContents(Element memento);
}
