/*
 * Plain data holder for shared message fields, with Lombok generating getters, setters, equals and
 * toString.
 */
package com.ixtavan.umgzh.dal.msg;

import lombok.Data;

@Data
class BaseMessage {
    private String ToUserName;
    private String FromUserName;
    private long CreateTime;
    private String MsgType;
    private String Content;
}
