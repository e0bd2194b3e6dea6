/*
 * The kinds of gray operation a GrayOperationResult can describe, either for all apps in a group
 * or for a single app.
 */
package kd.bos.mc.upgrade.gray.operation;

public enum OperationType {
    ALL_APP_GRAY_RELEASE,
    ALL_APP_GRAY_CANCEL,
    RELEASE,
    CANCEL
}
