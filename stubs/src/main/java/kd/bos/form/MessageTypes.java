// Stand-in for the Cosmic host's MessageTypes: the kind of a message box.
package kd.bos.form;

public enum MessageTypes {
    Default, Commit, Save, Delete
}
