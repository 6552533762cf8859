/*
 * Adds a one-label .lbl file as a file product and checks the results. The returned node must be a
 * GlobalLabelFileTreeObject, and a Router Utilities node must exist under
 * NKGlobalTreeNode.CATEGORY whose first two children are Global Labels and NK Switchboard. The
 * context nk.global.context must become active, and double-clicking the switchboard child must
 * then give one VCPEditor.
 */
package com.tallarix.nk.rice.tree.global;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.nk.rice.Ui;
import com.tallarix.nk.rice.editor.VCPEditor;
import com.tallarix.nk.rice.tree.GlobalLabelFileTreeObject;
import com.tallarix.rice.dashboardsuite.host.HostWorkbenchAdvisor;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.contexts.IContextService;
import org.junit.jupiter.api.Test;

class NKGlobalTreeNodeTest
{
	@Test
	void openingAnLblFileAddsItsNodeAndTheRouterUtilitiesWithTheirLaunchers() throws Exception
	{
		File file = File.createTempFile("studio", ".lbl");
		// Only a [source] section with one label is written, unlike the four-section files of
		// GlobalLabelsTest.
		Files.writeString(file.toPath(), "[source]\nCAM 1\n");
		Object node = Ui.call(() -> HostWorkbenchAdvisor.addFileProduct(file));
		assertTrue(node instanceof GlobalLabelFileTreeObject);

		TreeObject utilities = Ui.node(NKGlobalTreeNode.CATEGORY, "Router Utilities");
		assertNotNull(utilities);
		// The cast requires the found node to be an NKGlobalTreeNode; indexes 0 and 1 fix the
		// order of the launchers.
		TreeObject[] launchers = ((NKGlobalTreeNode) utilities).getChildren();
		assertEquals("Global Labels", launchers[0].getDisplayName());
		assertEquals("NK Switchboard", launchers[1].getDisplayName());
		Ui.waitFor("the NK context", () -> PlatformUI.getWorkbench().getService(IContextService.class).getActiveContextIds().contains("nk.global.context"));

		Ui.doubleClick(launchers[1]);
		Ui.waitFor("the switchboard", () -> Ui.editors(VCPEditor.EDITOR_ID) == 1);
		// This class has no @AfterEach, so the test itself closes the editors without saving and
		// hands the file's node to Ui.remove.
		Ui.run(() -> Ui.page().closeAllEditors(false));
		Ui.remove((TreeObject) node);
	}
}
