// Stand-in for the Cosmic host's KSQL FormatOptions: options of TransUtil.translate (the defaults).
package kd.bos.ksql.formater;

public class FormatOptions {
}
