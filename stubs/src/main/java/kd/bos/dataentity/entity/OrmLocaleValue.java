// Stand-in for the Cosmic host's OrmLocaleValue: the value of a multi-language field of a data entity.
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {
    private static final long serialVersionUID = 1L;

    public OrmLocaleValue() {
    }
}
