/*
 * Carries only raw content, with no id or other metadata.
 */
package com.ixtavan.umgzh.dal.po;

import lombok.Data;

@Data
public class GongzhonghaoPrismRecordPo {
    private String rawContent;
}
