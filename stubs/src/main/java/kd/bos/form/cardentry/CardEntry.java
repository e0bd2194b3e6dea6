// Stand-in for the Cosmic host's CardEntry: an entry shown as cards.
package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {
    public void selectCard(int row) {
        selectRows(new int[]{row}, row);
    }

    public void selectRows(int row, boolean select) {
        selectRows(select ? new int[]{row} : new int[0], row);
    }
}
