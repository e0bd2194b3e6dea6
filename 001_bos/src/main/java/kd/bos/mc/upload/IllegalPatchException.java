/*
 * Unchecked exception for patch content that disagrees with its descriptor.
 */
package kd.bos.mc.upload;

public class IllegalPatchException extends RuntimeException {

    private static final long serialVersionUID = 1999174812346714591L;

    public IllegalPatchException(String message) {
        super(message);
    }
}
