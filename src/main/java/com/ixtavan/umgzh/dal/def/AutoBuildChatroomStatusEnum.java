/*
 * Status codes for an automatic chatroom build: building 0, success 1, failed 2.
 */
package com.ixtavan.umgzh.dal.def;

public enum AutoBuildChatroomStatusEnum {
    BUILDING(0),
    SUCCESS(1),
    FAILED(2),;

    private int code;

    AutoBuildChatroomStatusEnum(int code) {
        this.code = code;
    }

    /**
     * Ignores which constant it is called on; true only for 0, 1 or 2.
     */
    public boolean hasCode(int type) {
        return type == BUILDING.getCode() || type == SUCCESS.getCode() || type == FAILED.getCode();
    }

    public int getCode() {
        return code;
    }
}
