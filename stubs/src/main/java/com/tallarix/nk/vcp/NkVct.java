/*
 * Stand-in for the NK library's NkVct: the "NK Switchboard" (VCP) Swing panel, here a plain panel.
 */
package com.tallarix.nk.vcp;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class NkVct extends JPanel
{
	private static final long serialVersionUID = 1L;

	public NkVct()
	{
		super(new BorderLayout());
		add(new JLabel("NK Switchboard", SwingConstants.CENTER), BorderLayout.CENTER);
	}

	/** Releases the panel's content; call on the EDT. */
	public void close()
	{
		removeAll();
	}
}
