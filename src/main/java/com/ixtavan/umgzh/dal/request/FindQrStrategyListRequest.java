/*
 * Holds a paging request for QR strategy lists, which can be scoped by accountId. validate passes
 * only when pageDto is set, and accountId may be null. equals, hashCode and toString cover both
 * fields.
 */
package com.ixtavan.umgzh.dal.request;

import com.ixtavan.support.web.dto.PageDto;

import lombok.Data;

@Data
public class FindQrStrategyListRequest implements ValidateRequest {
    /**
     * Optional, because validate never checks it.
     */
    private Integer accountId;
    private PageDto pageDto;

    public Integer getAccountId() {
        return accountId;
    }

    public PageDto getPageDto() {
        return pageDto;
    }

    public void setAccountId(Integer accountId) {
        this.accountId = accountId;
    }

    public void setPageDto(PageDto pageDto) {
        this.pageDto = pageDto;
    }

    @Override
    public boolean validate() {
        if (pageDto == null) {
            return false;
        }
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof FindQrStrategyListRequest;
    }

    public int hashCode() {
        // For example, accountId 5 and pageDto null give 1*59+5 = 64, then 64*59+43 = 3819.
        int PRIME = 59;
        int result = 1;
        Object $accountId = this.getAccountId();
        result = result * PRIME + ($accountId == null ? 43 : $accountId.hashCode());
        Object $pageDto = this.getPageDto();
        result = result * PRIME + ($pageDto == null ? 43 : $pageDto.hashCode());
        return result;
    }

    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof FindQrStrategyListRequest)) return false;
        FindQrStrategyListRequest other = (FindQrStrategyListRequest) o;
        // Called on the other object so that a subclass overriding canEqual keeps equality
        // symmetric.
        if (!other.canEqual(this)) return false;
        Object this$accountId = this.getAccountId();
        Object other$accountId = other.getAccountId();
        if (this$accountId == null ? other$accountId != null : !this$accountId.equals(other$accountId)) return false;
        Object this$pageDto = this.getPageDto();
        Object other$pageDto = other.getPageDto();
        if (this$pageDto == null ? other$pageDto != null : !this$pageDto.equals(other$pageDto)) return false;
        return true;
    }

    public String toString() {
        return "FindQrStrategyListRequest(accountId=" + this.getAccountId() + ", pageDto=" + this.getPageDto() + ")";
    }
}
