// Stand-in for the Cosmic host's ShowType: how a form is opened.
package kd.bos.form;

public enum ShowType {
    Modal, MainNewTabPage, InContainer, NewWindow, Floating, NonModal, InCurrentForm
}
