package com.ixtavan.umgzh.dal.constant;

/** 公众号定时任务类型 */
public class GongzhonghaoTaskType {  
}
