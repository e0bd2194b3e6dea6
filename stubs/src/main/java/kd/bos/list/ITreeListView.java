// Stand-in for the Cosmic host's ITreeListView: a list page with a tree on its side.
package kd.bos.list;

import kd.bos.form.control.TreeView;

public interface ITreeListView {
    ITreeModel getTreeModel();

    TreeView getTreeView();
}
