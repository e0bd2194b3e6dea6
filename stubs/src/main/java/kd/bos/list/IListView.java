// Stand-in for the Cosmic host's IListView: a list page.
package kd.bos.list;

import kd.bos.form.IFormView;

public interface IListView extends IFormView {
}
