// Stand-in for the Cosmic host's KSM4Encrypter (Cosmic key management, SM4): SM4/CBC (Bouncy Castle) with its own key.
package kd.bos.encrypt.impl;

import java.security.Provider;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class KSM4Encrypter extends AbstractEncrypter {

    private static final Provider BC = new BouncyCastleProvider();

    public KSM4Encrypter() {
        super(PrefixConstant.KSM4, "SM4/CBC/PKCS5Padding", 16, 16);
    }

    @Override
    public String encode0(String plain) {
        return seal(plain);
    }

    @Override
    protected Provider provider() {
        return BC;
    }
}
