// Stand-in for PageDto of the maker's unpublished web support library (com.ixtavan.support.web.dto).
package com.ixtavan.support.web.dto;

import lombok.Data;

/**
 * Paging of a list query: pageNum counts from 1; count receives the total number of matches.
 */
@Data
public class PageDto {
    private Integer pageNum;
    private Integer pageSize;
    private Integer count;
}
