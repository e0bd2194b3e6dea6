// Stand-in for the Cosmic host's DeleteEntry: the form operation of type DeleteEntry.
package kd.bos.form.operate.formop;

import kd.bos.form.operate.FormOperate;

public class DeleteEntry extends FormOperate {
}
