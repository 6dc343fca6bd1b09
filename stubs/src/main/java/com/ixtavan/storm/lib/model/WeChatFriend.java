package com.ixtavan.storm.lib.model;

import java.io.Serializable;

import lombok.Data;

/** Stand-in for the robot platform's WeChat friend record. */
@Data
public class WeChatFriend implements Serializable {
    private String username;
    private String nickname;
    private String city;
    private String softbankName;
}
