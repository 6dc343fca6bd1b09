/*
 * Converts between a reply rule's stored type code and its configured trigger text, in both
 * directions.
 */
package com.ixtavan.umgzh.dal.def;

public class GongzhonghaoReplyStrategyType {
    public static final int SUBSCRIBE = 1;
    public static final int KEYWORD = 2;
    public static final int DEFAULT = 3;
    public static final int ACCESS = 4;

    /**
     * Matches the exact text 关注, 默认回复 or 审核通过; any other string counts as a keyword, and a null
     * config throws.
     */
    public static Integer getReplyType(String config){
        if(config.equals("关注")){
            return SUBSCRIBE;
        }else if(config.equals("默认回复")){
            return DEFAULT;
        }else if(config.equals("审核通过")){
            return ACCESS;
        }else{
            return KEYWORD;
        }
    }

    /**
     * Inverse of getReplyType; a null replyType throws on unboxing. For keywords the config
     * comes back in double quotes, so aa becomes "aa".
     */
    public static String getReplyMethod(Integer replyType, String config){
        // Compares by unboxing, so only the numeric value matters; type 2 or any unknown code
        // falls through to the quoted keyword.
        if(SUBSCRIBE == replyType){
            return "关注";
        }else if(DEFAULT == replyType){
            return "默认回复";
        }else if(ACCESS == replyType){
            return "审核通过";
        }else{
            return "\"" + config + "\"";
        }
    }

    /**
     * Prints 关注, "aa" with its quotes, 默认回复, 审核通过, then 1.
     */
    public static void main(String args[]){
        System.out.println(getReplyMethod(1,"aa"));
        System.out.println(getReplyMethod(2,"aa"));
        System.out.println(getReplyMethod(3,"aa"));
        System.out.println(getReplyMethod(4,"aa"));
        System.out.println(getReplyType("关注"));
    }
}
