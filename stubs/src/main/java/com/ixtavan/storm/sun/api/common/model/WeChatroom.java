package com.ixtavan.storm.sun.api.common.model;

import java.io.Serializable;

import lombok.Data;

/** Stand-in for the robot platform's chatroom record. */
@Data
public class WeChatroom implements Serializable {
    private String chatroomNickname;
}
