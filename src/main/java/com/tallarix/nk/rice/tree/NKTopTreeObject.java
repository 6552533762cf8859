/*
 * Represents one NK device as a connectable node in the dashboard tree. It wraps an ITopNKDevice
 * and derives status text, icon, default action, children and persistence from a local connected
 * flag plus the device's online and connection-refused state. connect() and forceConnect() hand
 * their work to the activator's connection queue thread when one exists; disconnect() and close()
 * tear down the device and clear children. getConnectionSettings() refreshes the settings field
 * from the device on every call, so the device's settings win over the ones passed in. An
 * anonymous web-config element exposes the device address as editor input and adapter.
 */
package com.tallarix.nk.rice.tree;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.common.connection.IUpdateableConnectable;
import com.tallarix.common.connection.rice.util.ConnectionSettingsPersistable;
import com.tallarix.common.connection.util.IDirtyStateObject;
import com.tallarix.common.connection.util.IQueueThread;
import com.tallarix.httpconfig.core.ISimpleWebConfigElement;
import com.tallarix.httpconfig.rice.editor.BasicWebConfigInput;
import com.tallarix.nk.model.INKDevice;
import com.tallarix.nk.model.ITopNKDevice;
import com.tallarix.nk.model.NKTopDeviceImpl;
import com.tallarix.nk.rice.NKActivator;
import com.tallarix.nk.rice.actions.ForceConnectAction;
import com.tallarix.nk.rice.tree.global.NKGlobalTreeNode;
import com.tallarix.rice.dashboardsuite.actions.ConnectTreeObjectAction;
import com.tallarix.rice.dashboardsuite.tree.IConnectableTreeObject;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.dashboardsuite.util.IConditionallyPersistableElement;
import com.tallarix.rice.dashboardsuite.util.IDisconnectableObject;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * An NKTopTreeObject is the model implementation of the representation
 * of a single NK Device in the tree.
 * 
 */
public class NKTopTreeObject extends AbstractNKTreeObject implements IConnectableTreeObject, IDisconnectableObject, IConditionallyPersistableElement, IUpdateableConnectable {
    /**
     * Local connection flag, checked and flipped under this object's monitor in connect() and
     * disconnect() so only one caller performs each transition; it can be true while the device
     * itself is offline or refused.
     */
    private boolean connected = false;
    private ConnectionSettings settings;
    private IAction connectAction = new ConnectTreeObjectAction();
    private IAction forceAction = new ForceConnectAction();
    /**
     * Set while a force-connect runnable is queued, so repeated forceConnect() calls before it
     * runs schedule only one.
     */
    private boolean forcePending = false;
    /**
     * Web-config view of this node, returned by getEditorInput() and getAdapter(); it reads this
     * object's settings and name on each call rather than caching them.
     */
    private ISimpleWebConfigElement elem = new ISimpleWebConfigElement() {
        public boolean isUseCurrentUser() {
            return false;
        }

        public boolean isWebConfigurable() {
            return true;
        }

        public URL getConfigURL() {
            try {
                return new URL("http://" + NKTopTreeObject.this.settings.getSetting("address"));
            } catch (MalformedURLException e) {
                return null;
            }
        }

        public URL getIconURL() {
            return NKTopTreeObject.this.getIconURL();
        }

        public String getDisplayName() {
            return NKTopTreeObject.this.getDisplayName();
        }
    };

    public NKTopTreeObject(ConnectionSettings cs, boolean connect) {
        super();
        this.settings = cs;
        this.setNKDevice(new NKTopDeviceImpl(getConnectionSettings()));
        // Connects at once when asked or when the settings carry reconnect equal to the string
        // true; any other value, or none, leaves the node disconnected.
        if (connect || "true".equals(cs.getSetting("reconnect"))) {
            connect();
        }
        NKGlobalTreeNode.contributeGlobalTreeNode();
    }

    @Override
    public boolean isStatusSuppressed() {
        // Status is suppressed entirely while disconnected; otherwise the superclass decides.
        if (!isConnected()) {
            return true;
        } else {
            return super.isStatusSuppressed();
        }
    }

    @Override
    public String getStatusMessage() {
        INKDevice dev = getNKDevice();
        // Checks run in priority order: a refused connection outranks being disconnected, and only
        // an online device with status 0 and an empty or null message reports OK.
        if (dev instanceof ITopNKDevice && ((ITopNKDevice) dev).isConnectionRefused()) {
            return "Max connections exceeded";
        } else if (!isConnected()) {
            return "Disconnected";
        } else if (dev != null && dev.isOnline()) {
            String message = super.getStatusMessage();
            if (getStatus() == 0 && (message == null || message.length() == 0)) {
                return "OK";
            } else {
                return message;
            }
        } else {
            return "No connection to IPS";
        }
    }

    @Override
    public String getPrimaryIdentifier() {
        // Returns the node-id setting, which the factory also uses as the registry key for finding
        // an existing tree object; the result may be null.
        String output = getConnectionSettings().getSetting("node-id");
        if (output == null) {
        	System.out.println("\n\n\n\n\n\n\nWHAT THE??????" + Arrays.deepToString(getConnectionSettings().getAllSettingEntries().toArray()));
        }
        return output;
    }
    
    /**
     * Get the connection settings for this equipment.
     * 
     * @return The ConnectionSettings object.
     */
    public ConnectionSettings getConnectionSettings() {
        // Syncs the field from the device whenever it is an ITopNKDevice, so settings changed on
        // the device are seen here; otherwise the last stored settings are returned.
        INKDevice dev = getNKDevice();
        if (dev instanceof ITopNKDevice) {
            this.settings = ((ITopNKDevice) dev).getSettings();
        }
        return settings;
    }
    
    @Override
    public boolean isEditorEnabled() {
        // Editing requires both the local connection and the superclass's consent.
        if (isConnected() && super.isEditorEnabled())
            return true;
        else
            return false;
    }

    public boolean isConnected() {
        return connected;
    }

    @Override
    protected void addChild(INKDevice device) {
        // Children are accepted only while connected and not refused, so anything offered after
        // disconnect() or during a refusal is dropped and the tree stays empty in those states.
        if ( isConnected() ) {
            INKDevice dev = getNKDevice();
            if ( dev instanceof ITopNKDevice && ((ITopNKDevice)dev).isConnectionRefused() )
                return;
            if ( device.getGDPDeviceInfo().getFamilyNum() == 2201 || device.getGDPDeviceInfo().getFamilyNum() == 2101 ) {
                // Devices of these two families are not added to the tree
            } else {
                super.addChild(device);                
            }
        }
    }

    @Override
    public ImageDescriptor getImageDescriptor(int outputSize) {
        if (!isConnected()) {
            return AbstractUIPlugin.imageDescriptorFromPlugin("com.tallarix.nk.rice", "/icons/status/nk-dis.gif");
        }
        return super.getImageDescriptor(outputSize);
    }
    
    public void connect() {
        // With a connection manager present, the call re-enters itself on the queue thread and
        // returns at once, so the device connect below runs there; with no manager it runs on the
        // caller's thread.
        IQueueThread qt = NKActivator.getDefault().getConnectionManager();
        if (qt != null) {
            if (!qt.isInQueueThread()) {
                qt.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        NKTopTreeObject.this.connect();
                    }
                });
                return;
            }
        }
        boolean doConnect = false;
        // Checking and setting the flag under the lock stops two concurrent callers from both
        // connecting; the device call itself runs outside the lock.
        synchronized (this) {
            if (isConnected())
                return;
            connected = true;
            doConnect = true;
        }
        if (doConnect) {
            // Only an ITopNKDevice is actually connected, but the change event fires either way.
            INKDevice dev = getNKDevice();
            if (dev instanceof ITopNKDevice) {
                ((ITopNKDevice) dev).connect(false);
                setNKDevice(dev);
            }
            fireChange(this);
        }
    }
    
    public void disconnect() {
        // Mirrors connect(): the flag is cleared under the lock, so only the first of several
        // callers disconnects the device, clears children and fires a change.
        synchronized (this) {
            if (!connected) {
                return;
            }
            connected = false;
        }
        INKDevice dev = getNKDevice();
        if (dev instanceof ITopNKDevice) {
            ((ITopNKDevice) dev).disconnect();
        }
        // Children are cleared after the flag drops, and addChild() refuses new ones while
        // disconnected, so none come back until the next connect().
        clearChildren();
        fireChange(this);
    }

    public boolean isPersistable() {
        // Only a disconnected, SLP-discovered node without rememberConnection=true is skipped; a
        // node of any other discovery type is always persisted, connected or not.
        if (!isConnected() && !("true".equals(getConnectionSettings().getSetting("rememberConnection"))) && isAutoDetected()) {
            return false;
        }
        return true;
    }

    public String getFactoryId() {
        return "com.tallarix.rice.dashboardsuite.tree.CSTreeObjectElementFactory";
    }

    public void saveState(IMemento memento) {
        if (isPersistable()) {
            ConnectionSettings cs = getConnectionSettings();
            // Stores the current display name into the settings before they are persisted, giving
            // getDisplayName() a fallback on a restored node.
            cs.setPersistentSetting("node-name", getDisplayName());
            // Records the connection state in the memento as the reconnect string, next to the
            // connectionSettings child.
            memento.putString("reconnect", Boolean.toString(isConnected()));
            ConnectionSettingsPersistable csp = new ConnectionSettingsPersistable(getConnectionSettings());
            csp.saveState(memento.createChild("connectionSettings"));
        }
    }

    /*
     * (non-Javadoc)
     * @see com.tallarix.rice.dashboardsuite.util.IDisconnectableObject#isDisconnectEnabled()
     */
    public boolean isDisconnectEnabled() {
        return isConnected();
    }
    
    @Override
    public IAction getDefaultAction() {
        if (isConnected()) {
            INKDevice dev = getNKDevice();
            // A refused connection switches the default action to the force action; a disconnected
            // node gets the plain connect action.
            if (dev instanceof ITopNKDevice && ((ITopNKDevice) dev).isConnectionRefused()) {
                return forceAction;
            }
            return super.getDefaultAction();
        } else {
            return connectAction;
        }
    }

    public boolean isAutoDetected() {
        return getConnectionSettings().getDiscoveryType().equals("SLP");
    }

    public String getCategory() {
        return "NK Routers";
    }

    @Override
    public String getDisplayName() {
        String dispName = super.getDisplayName();
        // An empty or whitespace-only superclass name falls back to the node-name setting, which
        // saveState() writes.
        if (dispName == null || dispName.trim().length() == 0)
            return getConnectionSettings().getSetting("node-name");
        return dispName;
    }

    @Override
    public String getToolTipText() {
        return getDisplayName() + ": " + getConnectionSettings().getSetting("address") + "\nStatus: " + getStatusMessage();
    }

    public void forceConnect() {
        // Only one force request is queued at a time; the runnable clears forcePending before
        // acting, so a later request can queue again.
        synchronized (this) {
            if (forcePending) {
                return;
            }
            forcePending = true;
        }
        NKActivator activator = NKActivator.getDefault();
        if (activator != null) {
            Runnable force = new Runnable() {
                @Override
                public void run() {
                    synchronized (NKTopTreeObject.this) {
                        forcePending = false;
                    }
                    INKDevice dev = getNKDevice();
                    // Refusal is checked again when the runnable runs, because the state may
                    // change while queued; only then are children cleared and the device
                    // disconnected and reconnected with connect(true).
                    if (dev instanceof ITopNKDevice && ((ITopNKDevice) dev).isConnectionRefused()) {
                        clearChildren();
                        ((ITopNKDevice) dev).disconnect();
                        ((ITopNKDevice) dev).connect(true);    
                    }
                }
            };
            // As in connect(), the force runs on the caller's thread when there is no manager.
            IQueueThread qt = activator.getConnectionManager();
            if (qt != null) {
                qt.invokeLater(force);
            } else {
                force.run();
            }
        }
    }

    public boolean isConnectionRefused() {
        INKDevice dev = getNKDevice();
        if (dev instanceof ITopNKDevice) {
            return ((ITopNKDevice) dev).isConnectionRefused();
        } else {
            return false;
        }
    }

    /*
     * (non-Javadoc)
     * @see com.tallarix.common.connection.IUpdateableConnectable#updateConnectionSettings(com.tallarix.common.connection.ConnectionSettings)
     */
    public boolean updateConnectionSettings(ConnectionSettings newSettings) {
        String type = newSettings.getSetting("equipmentType");
        // Settings of a different equipmentType are rejected with no change; otherwise they
        // replace the field and the device's update() result is returned, or true when there is no
        // top-level device.
        if (!type.equals(this.settings.getSetting("equipmentType"))) {
            return false;
        }
        this.settings = newSettings;

        INKDevice device = getNKDevice();
        if (device instanceof ITopNKDevice) {
        	return ((ITopNKDevice) device).update(newSettings);
        } else {
        	return true;
        }
    }
    
    @Override
    public void close() {
        // The superclass closes first, then disconnect() shuts down the device and clears
        // children.
        super.close();
        disconnect();
    }
    
    @Override
    public int getDirtyState() {
        // Returns the first non-zero state found: the node's own, then each child's through its
        // IDirtyStateObject adapter in order; 0 when all are clean or have no adapter.
        int dState = super.getDirtyState();
        if (dState != 0) {
            return dState;
        }
        TreeObject[] objs = getChildren();
        if (objs != null) {
            for (TreeObject obj : objs) {
                if (obj != null) {
                    IDirtyStateObject stateProvider = obj.getAdapter(IDirtyStateObject.class);
                    if (stateProvider != null) {
                        int newState = stateProvider.getDirtyState();
                        if (newState != 0) {
                            return newState;
                        }
                    }
                }
            }
            return dState;
        }
        return dState;
    }

    @Override
    protected void handleChildPropertyChange(PropertyChangeEvent event) {
        super.handleChildPropertyChange(event);
        if (event != null && "dirty".equals(event.getProperty())) {
            // A child's dirty change is re-fired as this node's dirty property, true whenever
            // getDirtyState() is non-zero, followed by a tree change.
            firePropertyChange(new PropertyChangeEvent(this, "dirty", null, new Boolean(getDirtyState() != 0)));
            fireChange(this);
        }
    }

    @Override
    public int getStatus() {
        INKDevice dev = getNKDevice();
        // An offline device overrides the superclass status, giving 4 when refused and 3
        // otherwise; the connected flag is not consulted, so a disconnected node with an offline
        // device reports 3.
        if (dev != null && !dev.isOnline()) {
            if (dev instanceof ITopNKDevice && ((ITopNKDevice) dev).isConnectionRefused()) {
                return 4;
            }
            return 3;
        }
        return super.getStatus();
    }

    @Override
    public String getEditorID() {
        return "com.tallarix.nk.rice.editor.IPSWebEditor";
    }

    @Override
    public IEditorInput getEditorInput() {
        return new BasicWebConfigInput(elem);
    }

    @Override
    public Object getAdapter(Class adapter) {
        // Exposes the web-config element and this object as its own settings updater; other types
        // fall through to the superclass.
        if (ISimpleWebConfigElement.class.equals(adapter)) {
            return elem;
        }
        if (IUpdateableConnectable.class.equals(adapter)) {
            return this;
        }
        return super.getAdapter(adapter);
    }
}
