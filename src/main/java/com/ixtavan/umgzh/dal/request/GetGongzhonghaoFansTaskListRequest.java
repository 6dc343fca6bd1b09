/*
 * Filters an account's fans tasks by status, with paging in pageDto.
 */
package com.ixtavan.umgzh.dal.request;

import com.ixtavan.support.web.dto.PageDto;

import lombok.Data;

@Data
public class GetGongzhonghaoFansTaskListRequest {
    private Integer accountId;
    private Integer status;
    private PageDto pageDto;
}
