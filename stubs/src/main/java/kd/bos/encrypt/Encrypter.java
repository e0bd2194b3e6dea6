// Stand-in for the Cosmic host's Encrypter: a reversible text encryption.
package kd.bos.encrypt;

public interface Encrypter {

    String encode(String plain);

    String decode(String encrypted);

    boolean isEncrypted(String text);
}
