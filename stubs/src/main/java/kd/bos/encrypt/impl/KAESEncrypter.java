// Stand-in for the Cosmic host's KAESEncrypter (Cosmic key management, AES): AES-256/GCM with its own key.
package kd.bos.encrypt.impl;

public class KAESEncrypter extends AbstractEncrypter {

    public KAESEncrypter() {
        super(PrefixConstant.KAES, "AES/GCM/NoPadding", 32, 12);
    }

    @Override
    public String encode0(String plain) {
        return seal(plain);
    }
}
