/*
 * Holds one QR-code reply configuration as a Lombok @Data bean, so accessors, equals, hashCode and
 * toString are generated; most fields start with defaults, so an unpopulated instance has no null
 * flags or strings.
 */
package com.ixtavan.umgzh.dal.po;

import java.util.List;

import lombok.Data;

@Data
public class GongzhonghaoQrcodeReplyPo {
	private Integer id;
	private Integer categoryId;
	private Integer limitation = 90;
	private String preferenceGroupId;
	private Boolean autoCreate = false;  //自动创建分组选项
	private Boolean autoQrcode = true;  //自动生成群二维码
	private String groupPrefix = ""; //分组前缀
	private String groupNumber = ""; //分组编号
	private String groupSuffix = "";  //分组后缀
	private Boolean robotAdmin = false; //是否需要机器人管理员
	private Integer currentNumber = 0; //当前群号

	private Boolean isOpenGroups = false; //是否开启群功能
	private Boolean isUserDefine = false; //是否自定义二维码背景

	private String imgUrl = "";
	private String imgName = "";
	/**
	 * The background image position and size start at zero until set.
	 */
	private Integer posX = 0;
	private Integer posY = 0;
	private Integer width = 0;
	private Integer height = 0;

	private List<String> adminWechatIdList;

}
