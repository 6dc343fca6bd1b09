/*
 * Four admin statuses, each tied to a fixed integer code from 0 to 3.
 */
package com.ixtavan.umgzh.dal.enums;

public enum AdminStatusEnum {
    NONE(0),ACCEPT(1),REJECT(2),CANCEL(3);
    private int code;

    AdminStatusEnum(int code){
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
