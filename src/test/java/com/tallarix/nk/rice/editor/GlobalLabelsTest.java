/*
 * Checks the Global Labels editor against the labels data from the provider. Launching it through
 * the action and two command ids must leave one editor of its id. A row added to the source model
 * must make that editor dirty, and its title image must be the same object on repeated calls.
 * Opening a labels file must load its first source label without marking the data dirty, and a
 * missing path must give false. When a load would replace unsaved rows, the Save Changes question
 * decides: Cancel keeps the rows and No drops them for the file's content.
 */
package com.tallarix.nk.rice.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.nk.globallabels.GlobalLabelsDataFile;
import com.tallarix.nk.globallabels.GlobalLabelsProvider;
import com.tallarix.nk.rice.Ui;
import com.tallarix.nk.rice.actions.LaunchGlobalLabelsAction;
import com.tallarix.nk.rice.handlers.LaunchGlobalLabelsHandler;

import java.io.File;
import java.nio.file.Files;

import javax.swing.SwingUtilities;

import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class GlobalLabelsTest
{
	/**
	 * JUnit 5 makes a new instance of this class for each test, so this cast runs once per test;
	 * it throws ClassCastException if the provider's data is of another type.
	 */
	private final GlobalLabelsDataFile data = (GlobalLabelsDataFile) GlobalLabelsProvider.instance().getGlobalLabelsData();

	@AfterEach
	void closeEditors()
	{
		// The dirty flag is cleared before the editors close, so a row a test added does not leave
		// the data marked dirty; closeAllEditors(false) closes them without saving.
		data.setDirty(false);
		Ui.run(() -> Ui.page().closeAllEditors(false));
	}

	private static File labelsFile(String label) throws Exception
	{
		File file = File.createTempFile("labels", ".lbl");
		// The file has four bracketed sections with the given text as the only source line:
		// labelsFile("VTR 4") writes [source], then VTR 4, then empty [destination],
		// [resourceType] and [resourceClass] sections.
		Files.writeString(file.toPath(), "[source]\n" + label + "\n[destination]\n[resourceType]\n[resourceClass]\n");
		return file;
	}

	private Object firstSourceLabel() throws Exception
	{
		Object[] label = new Object[1];
		// The source model is a Swing table model, so it is read on the EDT. The one-slot array
		// carries the value out of the lambda: null when there are no rows, else the cell at row
		// 0, column 0.
		SwingUtilities.invokeAndWait(() -> label[0] = data.getSourceModel().getRowCount() == 0 ? null : data.getSourceModel().getValueAt(0, 0));
		return label[0];
	}

	@Test
	void launcherToolbarAndMenuOpenOneEditorThatTurnsDirtyOnEdit() throws Exception
	{
		Ui.run(() -> new LaunchGlobalLabelsAction().run());
		Ui.run(() -> PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand("com.tallarix.nk.rice.commands.launchGlobalLabels", null));
		Ui.run(() -> PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand("com.tallarix.nk.rice.command.openGlobalLabels", null));
		// The action and both command ids (launchGlobalLabels under commands, openGlobalLabels
		// under command) must together leave exactly one editor with this id.
		assertEquals(1, Ui.editors(GlobalLabelsEditor.EDITOR_ID));

		IEditorPart editor = Ui.call(() -> Ui.page().getActiveEditor());
		assertFalse(Ui.call(editor::isDirty));
		// The row is added on the EDT like any Swing model change; the editor is expected to turn
		// dirty from this data change alone.
		SwingUtilities.invokeAndWait(() -> data.getSourceModel().addRow(new Object[] { "CAM 1" }));
		Ui.waitFor("the editor to turn dirty", editor::isDirty);

		// Both calls must return the identical Image object, not an equal new one.
		assertSame(Ui.call(editor::getTitleImage), Ui.call(editor::getTitleImage));
	}

	@Test
	void openFileLoadsTheLabelsIntoTheEditor() throws Exception
	{
		String path = labelsFile("VTR 4").getPath();
		assertTrue(Ui.call(() -> new LaunchGlobalLabelsHandler().openFile(path)));
		Ui.waitFor("the labels of the file", () -> {
			try {
				// A read that throws counts as not yet loaded instead of ending the test.
				return "VTR 4".equals(firstSourceLabel());
			} catch (Exception e) {
				return false;
			}
		});
		assertEquals(1, Ui.editors(GlobalLabelsEditor.EDITOR_ID));
		// Loading from a file is not an edit, so the data must stay clean.
		assertFalse(data.isDirty());
		// labelsFile("x") only supplies the temporary directory; missing.lbl is never created
		// there, so openFile must answer false.
		String missing = new File(labelsFile("x").getParentFile(), "missing.lbl").getPath();
		assertFalse(Ui.call(() -> new LaunchGlobalLabelsHandler().openFile(missing)));
	}

	@Test
	void unsavedChangesAreKeptOnCancelAndDroppedOnDontSave() throws Exception
	{
		File file = labelsFile("DESK 2");
		Ui.run(() -> new LaunchGlobalLabelsAction().run());
		SwingUtilities.invokeAndWait(() -> data.getSourceModel().addRow(new Object[] { "unsaved" }));
		// This is checked right after invokeAndWait returned, so the flag must already be set once
		// addRow has run.
		assertTrue(data.isDirty());
		LaunchGlobalLabelsAction load = new LaunchGlobalLabelsAction(file);

		// loadFile asks the Save Changes question that the next line answers, so it goes to
		// Ui.later rather than Ui.run.
		Ui.later(() -> load.loadFile(file));
		Ui.press("Save Changes", "Cancel");
		// isDirty is checked only once the active shell is gone or has another title, so the
		// Cancel answer has been handled first.
		Ui.waitFor("the question to close", () -> Ui.display().getActiveShell() == null || !"Save Changes".equals(Ui.display().getActiveShell().getText()));
		assertTrue(data.isDirty());

		Ui.later(() -> load.loadFile(file));
		Ui.press("Save Changes", "No");
		Ui.waitFor("the file to load", () -> !data.isDirty());
		// The file holds one source line, so DESK 2 in row 0 shows that the unsaved row was
		// dropped and the file's content replaced it.
		assertEquals("DESK 2", firstSourceLabel());
	}
}
