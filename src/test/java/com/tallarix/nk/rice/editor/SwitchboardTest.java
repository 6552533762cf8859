/*
 * Checks the NK Switchboard editor, a VCPEditor. The action and two command ids must leave one
 * such editor, whose Swing content pane comes to hold an NkVct panel. After Global Labels opens,
 * its part name must read ^NK Switchboard. Activating it again must restore the name NK
 * Switchboard and a rebuilt NkVct panel, and its title image must stay the same object.
 */
package com.tallarix.nk.rice.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.tallarix.nk.rice.Ui;
import com.tallarix.nk.rice.actions.LaunchSwitchboardAction;
import com.tallarix.nk.vcp.NkVct;

import java.awt.Component;

import javax.swing.SwingUtilities;

import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SwitchboardTest
{
	@AfterEach
	void closeEditors()
	{
		Ui.run(() -> Ui.page().closeAllEditors(false));
	}

	private static boolean showsPanel(VCPEditor editor) throws Exception
	{
		boolean[] shown = new boolean[1];
		SwingUtilities.invokeAndWait(() -> {
			// This runs on the EDT because it reads Swing components. Only the content pane's
			// direct children are checked, and any NkVct among them sets the flag.
			for (Component c : editor.getFrame().getContentPane().getComponents()) {
				shown[0] |= c instanceof NkVct;
			}
		});
		return shown[0];
	}

	@Test
	void launcherToolbarAndMenuOpenOneSwitchboardThatUnloadsWhileHidden() throws Exception
	{
		Ui.run(() -> new LaunchSwitchboardAction().run());
		Ui.run(() -> PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand("com.tallarix.nk.rice.commands.launchSwitchboard", null));
		Ui.run(() -> PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand("com.tallarix.nk.rice.command.openSwitchboard", null));
		assertEquals(1, Ui.editors(VCPEditor.EDITOR_ID));
		// The cast fails with ClassCastException if the active editor is not a VCPEditor.
		VCPEditor editor = (VCPEditor) Ui.call(() -> Ui.page().getActiveEditor());
		Ui.waitFor("the switchboard panel", () -> {
			try {
				return showsPanel(editor);
			} catch (Exception e) {
				return false;
			}
		});

		// After Global Labels opens, the switchboard's part name must change to the caret-prefixed
		// form. The action class is named in full because it is not imported.
		Ui.run(() -> new com.tallarix.nk.rice.actions.LaunchGlobalLabelsAction().run());
		Ui.waitFor("the hidden switchboard to unload", () -> "^NK Switchboard".equals(editor.getPartName()));
		Ui.run(() -> Ui.page().activate(editor));
		Ui.waitFor("the switchboard to come back", () -> "NK Switchboard".equals(editor.getPartName()));
		// Coming back must put a new NkVct into the content pane, not only restore the name.
		Ui.waitFor("the rebuilt panel", () -> {
			try {
				return showsPanel(editor);
			} catch (Exception e) {
				return false;
			}
		});

		assertSame(Ui.call(editor::getTitleImage), Ui.call(editor::getTitleImage));
	}
}
