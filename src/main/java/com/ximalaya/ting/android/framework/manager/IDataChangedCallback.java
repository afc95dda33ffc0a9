/*
 * Callback that HistoryManager invokes each time it persists a history change.
 */
package com.ximalaya.ting.android.framework.manager;

public interface IDataChangedCallback {
    void onDataChanged();
}
