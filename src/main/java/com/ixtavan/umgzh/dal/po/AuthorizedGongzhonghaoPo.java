/*
 * One authorized app per appId, owned by accountId. The invite processor compares accountId before
 * making a card and puts gongzhonghaoId into the card file names.
 */
package com.ixtavan.umgzh.dal.po;

import lombok.Data;

@Data
public class AuthorizedGongzhonghaoPo {
    private Integer accountId;
    private String appId;
    private String refreshToken;
    private String funcInfo;
    private String nickName;
    private String headImg;
    private Integer serviceType;
    private Integer verifyType;
    private String gongzhonghaoId;
    private String alias;
    private String qrcodeUrl;
    private Integer isDel;
}
