package com.ixtavan.storm.sun.api.common.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;

/** Stand-in for the robot platform's chatroom info: the room as reported and its QR code. */
@Data
@AllArgsConstructor
public class SunWeChatroom implements Serializable {
    private WeChatroom original;
    private SunQrCode qrCode;
}
