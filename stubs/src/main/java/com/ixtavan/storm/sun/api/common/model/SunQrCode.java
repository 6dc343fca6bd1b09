package com.ixtavan.storm.sun.api.common.model;

import java.io.Serializable;

import lombok.Data;

/** Stand-in for the robot platform's chatroom QR code. */
@Data
public class SunQrCode implements Serializable {
    private String qrcodeUrl;
}
