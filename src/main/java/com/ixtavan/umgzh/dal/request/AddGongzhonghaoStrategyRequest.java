/*
 * Holds the input for adding a reply strategy, a keyword and its reply list res, with @Data
 * accessors; validate requires only a non-blank appId.
 */
package com.ixtavan.umgzh.dal.request;

import com.ixtavan.umgzh.dal.po.GongzhonghaoReplyContentPo;

import java.util.List;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class AddGongzhonghaoStrategyRequest implements ValidateRequest {

    private String appId;
    private Integer replyType;
    private String keyword;
    private Integer permission;

    private  List<GongzhonghaoReplyContentPo> res;

    @Override
    public boolean validate() {
        if (StringUtils.isBlank(this.appId)) {
            return false;
        }
        return true;
    }

}
