/*
 * An account row: account and password, an auth key, portrait, phone, robot QR and nicknames,
 * product code, and the two dates validateDate and invalidateDate.
 */
package com.ixtavan.umgzh.dal.po;

import java.util.Date;

import lombok.Data;

@Data
public class AccountPo {
    private Integer id;
    private String account;
    private String password;
    private String authKey;
    private String portraitUrl;
    private String phone;
    private String robotQrcodeUrl;
    private String masterRobotNickname;
    private String slaveRobotNickname;
    private String productCode;
    private Date validateDate;
    private Date invalidateDate;
}
