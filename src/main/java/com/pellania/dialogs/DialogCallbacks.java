/*
 * Callbacks through which MessageDialog and ProgressDialog report OK, cancel and dismissal.
 */
package com.pellania.dialogs;

public interface DialogCallbacks {
    void onOk();
    void onCancel();
    void onDismiss();
}
