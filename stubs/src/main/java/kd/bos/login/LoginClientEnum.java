// Stand-in for the Cosmic host's LoginClientEnum: the kinds of client a user signs in from.
package kd.bos.login;

public enum LoginClientEnum {
    WEB
}
