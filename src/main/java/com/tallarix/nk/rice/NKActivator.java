/*
 * Bundle activator for the NK plugin. On start it publishes itself as the shared instance and
 * starts a connection queue. It then restores saved directory preferences and global labels,
 * registers image and editor OSGi services, and registers four tree-object adapter factories. stop
 * reverses this in mirrored order: it first saves global labels and writes the current directories
 * back to user preferences, then clears the shared instance, shuts the queue and unregisters each
 * service and factory. The lblFile resolved in start is the location that both restoreGlobalLabels
 * and saveGlobalLabels use, so those two only act after start has set it.
 */
package com.tallarix.nk.rice;

import com.tallarix.common.connection.util.IQueueThread;
import com.tallarix.common.connection.util.QueueThread;
import com.tallarix.nk.globallabels.GlobalLabelsData;
import com.tallarix.nk.globallabels.GlobalLabelsDataFile;
import com.tallarix.nk.globallabels.GlobalLabelsProvider;
import com.tallarix.nk.model.NKImageService;
import com.tallarix.nk.rice.tree.AbstractNKTreeObject;
import com.tallarix.nk.rice.tree.NKDeviceTreeObject;
import com.tallarix.nk.rice.tree.NKFileTreeObject;
import com.tallarix.nk.rice.tree.NKTopTreeObject;
import com.tallarix.nk.swingutils.NKEditorFactoryService;
import com.tallarix.nk.swingutils.NKFileLocationUtility;
import com.tallarix.nk.vcp.options.NKVCPModel;
import com.tallarix.rice.dashboardsuite.advanced.tree.TreeObjectWrapperAdapterFactory;
import com.tallarix.rice.dashboardsuite.tree.ProductTreeManager;
import com.tallarix.rice.fileaccess.stores.IPreferenceStoreLocator;
import com.tallarix.rice.fileaccess.stores.PreferenceStoreLocatorFactory;
import com.tallarix.rice.fileaccess.utils.IOUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

public class NKActivator extends AbstractUIPlugin
{
	/**
	 * Bundle ID; LaunchGlobalLabelsAction uses the same string literal when it loads its icon from
	 * this bundle.
	 */
	public static final String PLUGIN_ID = "com.tallarix.nk.rice";

	/**
	 * Kept so stop can unregister the image service; null until start registers it, which is why
	 * stop checks for null.
	 */
	private ServiceRegistration<NKImageService> imageReg;

	private ServiceRegistration<NKEditorFactoryService> editorReg;

	private NKImageService imageService;

	private NKEditorFactoryService editorService;

	/**
	 * The four adapter factories start null and are created in start only if still null, so a
	 * restarted instance re-registers the same objects instead of building new ones.
	 */
	private TreeObjectWrapperAdapterFactory topLevelWrap = null;

	private TreeObjectWrapperAdapterFactory subDeviceWrap = null;

	private TreeObjectWrapperAdapterFactory abstractDeviceWrap = null;

	private TreeObjectWrapperAdapterFactory fileDeviceWrap = null;

	/**
	 * Local file in the user plugin store where global labels are saved on stop and reread on
	 * start; null until start resolves it.
	 */
	private File lblFile;

	/**
	 * Queue thread created in start and shut down in stop; other code reaches it through
	 * getConnectionManager on the shared instance.
	 */
	private IQueueThread nkConnectionManager;

	/**
	 * Returns the image service. This will be a NKImageService.
	 *
	 * @return the image service
	 */
	public NKImageService getImageService()
	{
		return imageService;
	}

	/**
	 * Returns the editor factory service. This will be a
	 * NKEditorFactoryService.
	 *
	 * @return the editor factory service
	 */
	public NKEditorFactoryService getEditorService()
	{
		return editorService;
	}

	/**
	 * Returns the connection manager.
	 *
	 * @see com.tallarix.common.connection.util.IQueueThread
	 * @return the connection manager
	 */
	public IQueueThread getConnectionManager()
	{
		return this.nkConnectionManager;
	}

	// The plugin instance
	private static NKActivator plugin;

	/**
	 * The constructor
	 */
	public NKActivator()
	{
	}

	/**
	 * Order matters: plugin must be set before the file stores are looked up, because it is passed
	 * to IOUtils.getUserPluginFileStore. lblFile must also be resolved before restoreGlobalLabels
	 * reads it.
	 */
	public void start(BundleContext context) throws Exception
	{
		super.start(context);

		plugin = this;

		this.nkConnectionManager = new QueueThread("NK Connection Manager", 2, true);

		IFileStore vcpStore = IOUtils.getUserPluginFileStore("VCPSettings", NKActivator.plugin);
		IFileStore lblStore = IOUtils.getUserPluginFileStore("global-labels.lbl", NKActivator.plugin);
		lblFile = lblStore.toLocalFile(EFS.NONE, new NullProgressMonitor());
		// Only the parent directory is created, so saveGlobalLabels can write the file later; the
		// label file itself is not created here.
		if (lblFile.getParentFile() != null && !lblFile.getParentFile().exists()) {
			lblFile.getParentFile().mkdirs();
		}

		// Restore the preference settings.
		IPreferenceStoreLocator locator = PreferenceStoreLocatorFactory.getLocator();

		if (locator != null) {
			IPreferenceStore userPrefs = locator.getUserPreferenceStore();
			if (userPrefs != null) {
				NKFileLocationUtility util = NKFileLocationUtility.getDefault();

				// Each stored directory is applied only when non-empty, so an unset key leaves
				// NKFileLocationUtility's current value unchanged; stop writes these same four
				// keys back.
				String lblStr = userPrefs.getString("NK.lblDir");
				if (lblStr != null && !lblStr.isEmpty()) {
					util.setLblDir(new File(lblStr));
				}

				String nksStr = userPrefs.getString("NK.nksDir");
				if (nksStr != null && !nksStr.isEmpty()) {
					util.setNksDir(new File(nksStr));
				}

				String cbdStr = userPrefs.getString("NK.cbdDir");
				if (cbdStr != null && !cbdStr.isEmpty()) {
					util.setCbdDir(new File(cbdStr));
				}

				String tfiStr = userPrefs.getString("NK.tfiDir");
				if (tfiStr != null && !tfiStr.isEmpty()) {
					util.setTfiDir(new File(tfiStr));
				}
			}
		}

		// Initialize the VCP cache directory.
		NKVCPModel.getDefault().setCacheDirectory(vcpStore.toLocalFile(EFS.NONE, new NullProgressMonitor()));

		//restore global labels.
		this.restoreGlobalLabels();

		// Register the image service.
		{
			this.imageService = new NKImageService();
			// The bundled icon is registered for the given type pair before the service is
			// published, so the image is already present when other bundles first obtain the
			// service.
			imageService.registerImageForType(9807, 1004, context.getBundle().getEntry("icons/ipsIcon16.gif"));
			// Registered with no service properties; the registration is kept only so stop can
			// unregister it.
			this.imageReg = context.registerService(NKImageService.class, imageService, null);
		}

		// Register the editor service.
		{
			this.editorService = new NKEditorFactoryService();
			this.editorReg = context.registerService(NKEditorFactoryService.class, editorService, null);
		}

		// Each factory is an empty anonymous subclass of TreeObjectWrapperAdapterFactory bound to
		// one tree-object class, and is registered right after it is created.
		if (this.topLevelWrap == null) {
			this.topLevelWrap = new TreeObjectWrapperAdapterFactory(NKTopTreeObject.class) {
			};
		}

		this.topLevelWrap.register();

		if (this.subDeviceWrap == null) {
			this.subDeviceWrap = new TreeObjectWrapperAdapterFactory(NKDeviceTreeObject.class) {
			};
		}

		this.subDeviceWrap.register();

		if (this.abstractDeviceWrap == null) {
			this.abstractDeviceWrap = new TreeObjectWrapperAdapterFactory(AbstractNKTreeObject.class) {
			};
		}

		this.abstractDeviceWrap.register();

		if (this.fileDeviceWrap == null) {
			this.fileDeviceWrap = new TreeObjectWrapperAdapterFactory(NKFileTreeObject.class) {
			};
		}

		this.fileDeviceWrap.register();

	}

	/**
	 *
	 * Attempt to reload the global labels if there is a previously saved
	 * configuration
	 *
	 */
	protected void restoreGlobalLabels()
	{
		// A restore happens only when a label file was saved earlier; with no provider, or with
		// data that is not file-backed, nothing is read.
		if ((lblFile != null) && (lblFile.exists() == true)) {
			GlobalLabelsProvider glp = GlobalLabelsProvider.instance();

			if (glp != null) {
				GlobalLabelsData data = glp.getGlobalLabelsData();

				if (data instanceof GlobalLabelsDataFile) {
					try {
						((GlobalLabelsDataFile) data).readFile(this.lblFile, false);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (Exception e) {
						// A failure that is not an I/O failure deletes the saved file, so the next
						// start finds no file and skips the restore; I/O failures only print and
						// keep the file.
						this.lblFile.delete();
					}
				}
			}
		}
	}

	/**
	 *
	 * Attempts to save global labels to auto-magically set them up the next
	 * time the tool is launched.
	 *
	 */
	protected void saveGlobalLabels()
	{
		// No existence check is made here, unlike in restore, because this path writes the file
		// rather than reading it.
		if (lblFile != null) {
			GlobalLabelsProvider glp = GlobalLabelsProvider.instance();

			if (glp != null) {
				GlobalLabelsData data = glp.getGlobalLabelsData();

				if (data instanceof GlobalLabelsDataFile) {
					try {
						File currentFile = ((GlobalLabelsDataFile) data).getCurrentFile();

						// Remembers the directory of the labels file last in use, so stop writes
						// it to NK.lblDir right after this method returns.
						if (currentFile != null && currentFile.getParentFile() != null) {
							NKFileLocationUtility.getDefault().setLblDir(currentFile.getParentFile());
						}

						((GlobalLabelsDataFile) data).saveFile(lblFile, false);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}

				}
			}
		}
	}

	public void stop(BundleContext context) throws Exception
	{
		// Runs before the preferences are stored so that the lblDir it may update is included in
		// them.
		this.saveGlobalLabels();

		// Store the preference settings.
		IPreferenceStoreLocator locator = PreferenceStoreLocatorFactory.getLocator();

		if (locator != null) {
			IPreferenceStore userPrefs = locator.getUserPreferenceStore();
			if (userPrefs != null) {
				NKFileLocationUtility util = NKFileLocationUtility.getDefault();

				if (util != null) {
					File tfiDir, lblDir, cbdDir, nksDir;

					tfiDir = util.getTfiDir();
					lblDir = util.getLblDir();
					cbdDir = util.getCbdDir();
					nksDir = util.getNksDir();

					// Only directories that still exist are written; a null or deleted directory
					// leaves the previously stored preference value in place.
					if (tfiDir != null && tfiDir.exists()) {
						userPrefs.setValue("NK.tfiDir", tfiDir.getAbsolutePath());
					}

					if (lblDir != null && lblDir.exists()) {
						userPrefs.setValue("NK.lblDir", lblDir.getAbsolutePath());
					}

					if (cbdDir != null && cbdDir.exists()) {
						userPrefs.setValue("NK.cbdDir", cbdDir.getAbsolutePath());
					}

					if (nksDir != null && nksDir.exists()) {
						userPrefs.setValue("NK.nksDir", nksDir.getAbsolutePath());
					}
				}
			}
		}

		// Cleared before the services are released, so getDefault returns null during the rest of
		// shutdown and afterwards.
		plugin = null;

		if (this.nkConnectionManager != null) {
			this.nkConnectionManager.shutdown();
		}

		if (this.imageReg != null) {
			this.imageReg.unregister();
		}

		if (this.editorReg != null) {
			this.editorReg.unregister();
		}

		if (this.topLevelWrap != null) {
			this.topLevelWrap.unregister();
		}

		if (this.subDeviceWrap != null) {
			this.subDeviceWrap.unregister();
		}

		if (this.abstractDeviceWrap != null) {
			this.abstractDeviceWrap.unregister();
		}

		if (this.fileDeviceWrap != null) {
			this.fileDeviceWrap.unregister();
		}

		// super.stop runs last, after everything this class created or registered has been
		// released.
		super.stop(context);
	}

	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static NKActivator getDefault()
	{
		return plugin;
	}

	public boolean isAllNKClosed()
	{
		return false;
	}

	/**
	 *
	 * Get the tree manager from the service registry
	 *
	 *
	 */
	public ProductTreeManager getProductTreeManager()
	{
		// The service is looked up on each call rather than cached; the result is null when no
		// ProductTreeManager is registered.
		ServiceReference<ProductTreeManager> ref = this.getBundle().getBundleContext().getServiceReference(ProductTreeManager.class);

		if (ref != null) {
			return this.getBundle().getBundleContext().getService(ref);
		}

		return null;
	}
}
