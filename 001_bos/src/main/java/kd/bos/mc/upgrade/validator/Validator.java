/*
 * Base of a singly linked chain of checks: add appends to the tail, and validate runs each link's
 * doValidate in insertion order, stopping at the first exception.
 */
package kd.bos.mc.upgrade.validator;

/**
 * 校验基类
 *
 */
public abstract class Validator {

    private Validator validator;

    /**
     * Always returns the head, so a.add(b).add(c) builds a→b→c by walking to the end each time.
     */
    public Validator add(Validator validator) {
        if (this.validator != null) {
            this.validator.add(validator);
        } else {
            this.validator = validator;
        }
        return this;
    }

    protected abstract void doValidate();

    public final void validate() {
        this.doValidate();
        if (validator != null) {
            validator.validate();
        }
    }
}
