package com.ixtavan.storm.sun.api.common.proto;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/** Stand-in for the robot platform's chat to send: message type, content and addresses. */
@Data
public class SunChat implements Serializable {
    private Integer weChatMsgType;
    private String content;
    private List<String> addressList;
    private Integer addressType;
}
