// Stand-in for the Cosmic host's ITreeModel: the current node of a tree list.
package kd.bos.list;

public interface ITreeModel {
    Object getCurrentNodeId();
}
