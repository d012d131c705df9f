/*
 * Stand-in of the platform API (kd.bos.*), not the platform itself: builds a bill's property tree.
 * The root's id is the bill's number and its text the caption; header fields hang under the root,
 * and each entry is a node (id = entry key) with its fields beneath.
 */
package kd.bos.metadata.treebuilder;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;

public class FormTreeBuilder {

    /** With an option, only the fields of its property class are in the tree. */
    public static TreeNode buildDynamicPropertyTree(MainEntityType entityType, PropTreeBuildOption option) {
        TreeNode root = new TreeNode(entityType.getName(), entityType.getDisplayName());
        for (MainEntityType.Field field : entityType.getFields()) {
            if (option != null && (field.propClass == null || !option.getPropClass().isAssignableFrom(field.propClass))) {
                continue;
            }
            TreeNode parent = root;
            if (field.entryKey != null) {
                parent = root.getTreeNode(field.entryKey);
                if (parent == null) {
                    parent = new TreeNode(field.entryKey, field.entryKey);
                    root.addChild(parent);
                }
            }
            parent.addChild(new TreeNode(field.key, field.caption));
        }
        return root;
    }
}
