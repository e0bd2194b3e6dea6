// Stand-in for the Cosmic host's PrefixConstant: the prefixes that mark encrypted text.
package kd.bos.encrypt.impl;

public class PrefixConstant {

    public static final String HOST_AES = "{HOST_AES}";
}
