// Stand-in for the Cosmic host's DAbcEncrypter (the encrypter of the old mode): AES-128/CBC with its own key.
package kd.bos.encrypt.impl;

public class DAbcEncrypter extends AbstractEncrypter {

    public DAbcEncrypter() {
        super(PrefixConstant.DABC, "AES/CBC/PKCS5Padding", 16, 16);
    }

    @Override
    public String encode0(String plain) {
        return seal(plain);
    }
}
