package org.jaudiotagger.audio.mp4.nodes;

import java.util.ArrayList;
import java.util.List;

import org.jaudiotagger.audio.mp4.atom.Mp4BoxHeader;

/**
 * A node of the MP4 box tree. Its user object is the box's {@link Mp4BoxHeader} (the root holds
 * none); its children are the boxes nested in it, in file order.
 */
public class DefaultMutableTreeNode {

    private final Object userObject;
    private final List<DefaultMutableTreeNode> children = new ArrayList<>();

    public DefaultMutableTreeNode(Object userObject) {
        this.userObject = userObject;
    }

    public Object getUserObject() {
        return userObject;
    }

    public void add(DefaultMutableTreeNode child) {
        children.add(child);
    }

    /**
     * Follows the given box ids down the tree, taking at each level the first child with that id.
     *
     * @param path box ids, for example "mdia", "minf", "stbl", "stco"
     * @return the node at the end of the path, or null when a box on it is missing
     */
    public DefaultMutableTreeNode getNodeByPath(List<String> path) {
        DefaultMutableTreeNode node = this;
        for (String id : path) {
            node = node.getChild(id);
            if (node == null) {
                return null;
            }
        }
        return node;
    }

    private DefaultMutableTreeNode getChild(String id) {
        for (DefaultMutableTreeNode child : children) {
            Object object = child.getUserObject();
            if (object instanceof Mp4BoxHeader && id.equals(((Mp4BoxHeader) object).getId())) {
                return child;
            }
        }
        return null;
    }
}
