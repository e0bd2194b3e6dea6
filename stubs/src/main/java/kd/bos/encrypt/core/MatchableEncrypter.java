// Stand-in for the Cosmic host's MatchableEncrypter: an Encrypter that customers plug in through ExtensionFactory.
package kd.bos.encrypt.core;

import kd.bos.encrypt.Encrypter;

public interface MatchableEncrypter extends Encrypter {
}
