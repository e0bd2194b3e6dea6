// Stand-in for the Cosmic host's Donothing: the form operation of type Donothing.
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class Donothing extends FormOperate {
}
