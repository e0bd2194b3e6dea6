// Stand-in for the Cosmic host's IClientViewProxy: actions sent to the user's browser.
package kd.bos.form;

public interface IClientViewProxy {
    void addAction(String name, Object param);
}
