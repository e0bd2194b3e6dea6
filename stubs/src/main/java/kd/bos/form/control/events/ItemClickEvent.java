// Stand-in for the Cosmic host's ItemClickEvent: a toolbar or menu item clicked.
package kd.bos.form.control.events;

public class ItemClickEvent extends java.util.EventObject {
    private static final long serialVersionUID = 1L;
    private final String itemKey;
    private final String operationKey;

    public ItemClickEvent(Object source, String itemKey, String operationKey) {
        super(source);
        this.itemKey = itemKey;
        this.operationKey = operationKey;
    }

    public String getItemKey() {
        return itemKey;
    }

    public String getOperationKey() {
        return operationKey;
    }
}
