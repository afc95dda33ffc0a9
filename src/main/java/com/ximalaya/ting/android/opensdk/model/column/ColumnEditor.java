package com.ximalaya.ting.android.opensdk.model.column;

/**
 * The editor of a listen list.
 */
public class ColumnEditor {
    /**
     * This is spelled nickName, unlike Announcer's nickname; Gson matches the exact field name.
     */
    private String nickName;

    public String getNickName() {
        return nickName;
    }
}
