// Stand-in for the Cosmic host's EntryGrid: the grid of an entry of the page's model; the user's row selection is its state.
package kd.bos.form.control;

import java.util.List;

import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];

    public String getEntryKey() {
        return getKey();
    }

    public void addCellClickListener(CellClickListener listener) {
        addListener(CellClickListener.class, listener);
    }

    public void addDataBindListener(EntryGridBindDataListener listener) {
        addListener(EntryGridBindDataListener.class, listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        addListener(HyperLinkClickListener.class, listener);
    }

    public void addRowClickListener(RowClickEventListener listener) {
        addListener(RowClickEventListener.class, listener);
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    public void selectRows(int[] rows, int focusRow) {
        selectRows = rows.clone();
        put("selectRows", selectRows);
        if (rows.length > 0) {
            getModel().setEntryCurrentRowIndex(getEntryKey(), focusRow);
        }
    }

    public void clearEntryState() {
        selectRows = new int[0];
        put("selectRows", selectRows);
    }

    public void setCellStyle(List<CellStyle> styles) {
        put("cellStyle", styles);
    }

    public EntryState getEntryState() {
        return new EntryState(getModel().getEntryCurrentRowIndex(getEntryKey()), getSelectRows());
    }

    /** the focused row and the selected rows of the grid */
    public static class EntryState {
        private final int focusRow;
        private final int[] selectedRows;

        EntryState(int focusRow, int[] selectedRows) {
            this.focusRow = focusRow;
            this.selectedRows = selectedRows;
        }

        public int getFocusRow() {
            return focusRow;
        }

        public int[] getSelectedRows() {
            return selectedRows;
        }
    }
}
