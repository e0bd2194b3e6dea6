// Stand-in for the Cosmic host's Save: the form operation of type Save.
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class Save extends FormOperate {
}
