// Stand-in for the Cosmic host's NewEntry: the form operation of type NewEntry.
package kd.bos.form.operate.formop;

import kd.bos.form.operate.FormOperate;

public class NewEntry extends FormOperate {
}
