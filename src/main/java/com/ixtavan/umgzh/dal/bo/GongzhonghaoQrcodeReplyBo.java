/*
 * Gathers a QR-code reply's settings: category, limitation, Boolean toggles that may be null, two
 * string lists, the image, and a placement box matching QrcodeCoordinateBo's fields.
 */
package com.ixtavan.umgzh.dal.bo;

import java.util.Date;
import java.util.List;

import lombok.Data;

@Data
public class GongzhonghaoQrcodeReplyBo {
    private Integer id;
    private Integer categoryId;
    private Integer limitation;
    private String preferenceGroupId;
    private Boolean autoQRCode;
    private Boolean autoCreate;
    /**
     * Wrapper Boolean, so Lombok names the getter getIsOpenGroups, not isOpenGroups.
     */
    private Boolean isOpenGroups;
    /**
     * Lombok's accessors keep this spelling: getNamePartterns.
     */
    private List<String> namePartterns;
    private Boolean robotAdmin;
    private Boolean isUserDefine;
    private String imgUrl;
    private String imgName;
    private Date createTime;
    private Date updateTime;
    private List<String> adminWechatIdList;
    private String preferenceGroup;
    private Integer currentNumber;
    private Integer posX;
    private Integer posY;
    private Integer width;
    private Integer height;
    private String name;
}
