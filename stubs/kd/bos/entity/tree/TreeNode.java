/*
 * Stand-in of the platform API (kd.bos.*), not the platform itself: a node of a bill's property
 * tree, found by id anywhere beneath it.
 */
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

public class TreeNode {

    private final String id;
    private final String text;
    private final List<TreeNode> children = new ArrayList<>();

    public TreeNode(String id, String text) {
        this.id = id;
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void addChild(TreeNode child) {
        children.add(child);
    }

    public TreeNode getTreeNode(String nodeId) {
        if (id.equals(nodeId)) {
            return this;
        }
        for (TreeNode child : children) {
            TreeNode found = child.getTreeNode(nodeId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The ids from this node down to the node of that id, in a new mutable list; empty when absent. */
    public List<String> getChildPath(String nodeId) {
        if (id.equals(nodeId)) {
            List<String> path = new ArrayList<>();
            path.add(id);
            return path;
        }
        for (TreeNode child : children) {
            List<String> path = child.getChildPath(nodeId);
            if (!path.isEmpty()) {
                path.add(0, id);
                return path;
            }
        }
        return new ArrayList<>();
    }
}
