// Stand-in for the Cosmic host's AbstractTreeListPlugin: the base of plug-ins of a list with a tree on its side.
package kd.bos.list.plugin;

import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.ITreeListView;
import kd.bos.list.ITreeModel;

public class AbstractTreeListPlugin extends AbstractListPlugin implements TreeNodeClickListener {
    public ITreeListView getTreeListView() {
        return (ITreeListView) getView();
    }

    public ITreeModel getTreeModel() {
        return getTreeListView().getTreeModel();
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
    }
}
