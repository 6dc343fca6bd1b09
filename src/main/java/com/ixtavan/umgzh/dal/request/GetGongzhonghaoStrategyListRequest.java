/*
 * Lists an account's strategies for one app, filtered by keyword and paged by pageDto.
 */
package com.ixtavan.umgzh.dal.request;

import com.ixtavan.support.web.dto.PageDto;

import lombok.Data;

@Data
public class GetGongzhonghaoStrategyListRequest {
    private Integer accountId;
    private String appId;
    private String keyword;
    private PageDto pageDto;
}
