/*
 * Checks the plugin activator inside the running workbench. It checks that its services are
 * registered in the OSGi bundle context and match its getters, and that an adapter is contributed
 * for top tree nodes. It also checks how global labels are saved to and restored from the per-user
 * copy. Both label tests reach that same user copy on disk through userLabels, and the restore
 * test removes what it created.
 */
package com.tallarix.nk.rice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.nk.globallabels.GlobalLabelsDataFile;
import com.tallarix.nk.globallabels.GlobalLabelsProvider;
import com.tallarix.nk.model.NKImageService;
import com.tallarix.nk.rice.tree.AbstractNKTreeObject;
import com.tallarix.nk.rice.tree.NKTopTreeObject;
import com.tallarix.nk.swingutils.NKEditorFactoryService;
import com.tallarix.nk.swingutils.NKFileLocationUtility;
import com.tallarix.rice.fileaccess.utils.IOUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.runtime.Platform;
import org.junit.jupiter.api.Test;
import org.osgi.framework.BundleContext;

class NKActivatorTest
{
	/**
	 * The first test asserts this is set; without it every other test fails on its first activator
	 * call.
	 */
	private final NKActivator activator = NKActivator.getDefault();

	private File userLabels() throws Exception
	{
		// Resolves the user-plugin store entry named global-labels.lbl to a local java.io.File;
		// EFS.NONE asks for no special options and the null monitor means no progress is reported.
		return IOUtils.getUserPluginFileStore("global-labels.lbl", activator).toLocalFile(EFS.NONE, null);
	}

	@Test
	void pluginIsActiveWithItsServicesAndAdapters()
	{
		assertNotNull(activator);
		BundleContext context = activator.getBundle().getBundleContext();
		// assertSame, not assertEquals: the registered service object must be the very instance
		// the getter answers.
		assertSame(activator.getImageService(), context.getService(context.getServiceReference(NKImageService.class)));
		assertSame(activator.getEditorService(), context.getService(context.getServiceReference(NKEditorFactoryService.class)));
		// Only checks that some image comes back for this pair of ids.
		assertNotNull(activator.getImageService().getImageFor(9807, 1004));
		assertNotNull(activator.getConnectionManager());
		// computeAdapterTypes answers class names, so the check compares with getName rather than
		// the Class.
		assertTrue(Arrays.asList(Platform.getAdapterManager().computeAdapterTypes(NKTopTreeObject.class)).contains(AbstractNKTreeObject.class.getName()));
	}

	@Test
	void labelsAreSavedToTheUserCopyAndTheirFolderRemembered() throws Exception
	{
		File labels = File.createTempFile("studio", ".lbl");
		// A minimal labels file with one entry in the source section and the three other sections
		// empty; readFile loads it into the shared global labels data that saveGlobalLabels writes
		// out next.
		Files.writeString(labels.toPath(), "[source]\nCAM 9\n[destination]\n[resourceType]\n[resourceClass]\n");
		GlobalLabelsDataFile data = (GlobalLabelsDataFile) GlobalLabelsProvider.instance().getGlobalLabelsData();
		data.readFile(labels, true);

		activator.saveGlobalLabels();
		assertEquals(Files.readString(labels.toPath()), Files.readString(userLabels().toPath()));
		// The folder of the loaded file must become the remembered labels directory.
		assertEquals(labels.getParentFile(), NKFileLocationUtility.getDefault().getLblDir());
	}

	@Test
	void aMalformedUserCopyIsDeletedAtRestoreAndAnUnreadableOneKept() throws Exception
	{
		File copy = userLabels();
		// Text that is not in the section format, so restore cannot parse it.
		Files.writeString(copy.toPath(), "not a labels file\n");
		activator.restoreGlobalLabels();
		assertFalse(copy.exists());

		// A directory in the place of the file cannot be read as labels, and restore must leave it
		// standing.
		assertTrue(copy.mkdir());
		activator.restoreGlobalLabels();
		assertTrue(copy.exists());
		// Removing the directory here means later runs start without a user copy.
		assertTrue(copy.delete());
	}
}
