/*
 * Maps ConnectionSettings to tree objects: FILE-discovered settings become a placeholder or
 * label-file node by file-extension, others reuse a registered AbstractNKTreeObject with the same
 * node-id or get a new NKTopTreeObject with connect=false. Null settings or an unknown file
 * extension give null.
 */
package com.tallarix.nk.rice.tree;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.nk.rice.tree.global.NKGlobalTreeNode;
import com.tallarix.rice.dashboardsuite.identifiable.IdentifiableObjectRegistryFactory;
import com.tallarix.rice.dashboardsuite.tree.ICSTreeObjectFactory;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;

public class NKTreeObjectFactory implements ICSTreeObjectFactory {

    public TreeObject getTreeObject(ConnectionSettings cs) {
        if ( cs != null ) {
            // FILE settings count only when discoveryType is present; each file node also makes
            // sure the global node is contributed.
            if ( cs.hasSetting("discoveryType") && cs.getDiscoveryType().equals("FILE")) {
                if ( "cbd".equals(cs.getSetting("file-extension"))) {
                    TreeObject treeObj = new  FilePlaceholder(cs);
                    NKGlobalTreeNode.contributeGlobalTreeNode();
                    return treeObj;
                } else if ( "lbl".equals(cs.getSetting("file-extension"))) {
                    TreeObject treeObj = new GlobalLabelFileTreeObject(cs);
                    NKGlobalTreeNode.contributeGlobalTreeNode();
                    return treeObj;
                }
                return null;
            }
            // Looking up node-id first avoids building a second object for a device already in the
            // registry.
            Object o = IdentifiableObjectRegistryFactory.getIdentifiableObjectRegistry().findIdentifiableObject(cs.getSetting("node-id"));
            if ( o instanceof AbstractNKTreeObject ) {
                return (TreeObject)o;
            }
            return new NKTopTreeObject(cs, false);
        }
        return null;
    }

}
