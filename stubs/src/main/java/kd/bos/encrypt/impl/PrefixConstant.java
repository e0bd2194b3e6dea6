// Stand-in for the Cosmic host's PrefixConstant: the prefixes that mark encrypted text.
package kd.bos.encrypt.impl;

public class PrefixConstant {

    public static final String HOST_AES = "{HOST_AES}";
    public static final String DABC = "{DAbc}";
    public static final String KAES = "{KAES}";
    public static final String KSM4 = "{KSM4}";
}
