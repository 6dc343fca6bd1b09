/*
 * Lombok @Data bean holding only an id and a desription string.
 */
package com.ixtavan.umgzh.dal.po;

import lombok.Data;

@Data
public class SubscribeResourcePagePo {
	private Integer id;
	private String desription;
}
