/*
 * Pairs a media id with its image URL.
 */
package com.ixtavan.umgzh.dal.bo;

import lombok.Data;

@Data
public class GongzhonghaoMaterialBo {
    private String mediaId;
    private String imgUrl;
}
