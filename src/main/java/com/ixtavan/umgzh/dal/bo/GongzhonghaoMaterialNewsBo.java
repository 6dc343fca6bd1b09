/*
 * Article fields in snake case, so Lombok names accessors like getThumb_media_id and
 * getShow_cover_pic.
 */
package com.ixtavan.umgzh.dal.bo;

import lombok.Data;

@Data
public class GongzhonghaoMaterialNewsBo {
    private String title;
    private String thumb_media_id;
    private String digest;
    private Integer show_cover_pic;
    private String content;
}
