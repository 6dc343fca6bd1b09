/*
 * Bundles a reply's type, permission and keyword with its content list; Lombok gives the
 * package-private fields accessors and value equality.
 */
package com.ixtavan.umgzh.dal.bo;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.List;

@Getter
@Setter
@EqualsAndHashCode
@ToString
public class GongzhonghaoReplyDetailBo {
    Integer replyType;
    Integer permission;
    String keyword;

    List<GongzhonghaoReplyContentBo> res;
}
