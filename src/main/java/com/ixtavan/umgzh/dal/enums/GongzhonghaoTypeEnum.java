/*
 * Two account types, DINGYUEHAO and FUWUHAO, mapped to integer codes 1 and 2.
 */
package com.ixtavan.umgzh.dal.enums;

public enum GongzhonghaoTypeEnum {
    DINGYUEHAO(1),FUWUHAO(2);
    private int code;

    GongzhonghaoTypeEnum(int code){
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
