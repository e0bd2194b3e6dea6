// Stand-in for the Cosmic host's MulBasedataEdit: a field holding several base data rows.
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
}
