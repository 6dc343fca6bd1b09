/*
 * A category of an account, with isDefault kept as an Integer, a notification and
 * autoChangeQrcode.
 */
package com.ixtavan.umgzh.dal.po;

import java.util.Date;

import lombok.Data;

@Data
public class CategoryPo {
    private Integer id;
    private Integer accountId;
    private String name;
    private Integer isDefault;
    private String description;
    private String notification;
    private Boolean autoChangeQrcode;
    private Date createTime;
}
