/*
 * Official-account kinds with their stored codes, read through getCode: 订阅号 1, 服务号 2.
 */
package com.ixtavan.umgzh.dal.def;

public enum GongzhonghaoTypeEnum {
    DINGYUEHAO(1), // 订阅号
    FUWUHAO(2);    // 服务号

    private int code;

    GongzhonghaoTypeEnum(int code){
        this.code = code;
    }

    public int getCode(){
        return code;
    }
}
