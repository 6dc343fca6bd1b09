/*
 * Maps between reply strategy type codes and their display labels. getReplyType turns a label into
 * a code and getReplyMethod turns a code back into a label, so the three fixed labels round-trip.
 * Every other keyword counts as a keyword reply.
 */
package com.ixtavan.umgzh.dal.constant;

/** 回复策略类型 */
public class GongzhonghaoReplyStrategyType {
    public static final int SUBSCRIBE = 1;  //关注回复
    public static final int KEYWORD   = 2;  //关键词回复
    public static final int DEFAULT   = 3;  //默认回复
    public static final int ACCESS    = 4;  //公众号审核通过
    
    /**
     * The match is exact and case-sensitive on the three fixed labels. Any other string yields
     * KEYWORD, and a null keyword throws NullPointerException.
     */
    public static Integer getReplyType(String keyword){
        if(keyword.equals("关注")){
            return GongzhonghaoReplyStrategyType.SUBSCRIBE;
        }else if(keyword.equals("默认回复")){
            return GongzhonghaoReplyStrategyType.DEFAULT;
        }else if(keyword.equals("审核通过")){
            return GongzhonghaoReplyStrategyType.ACCESS;
        }else{
            return GongzhonghaoReplyStrategyType.KEYWORD;
        }
    }
    
    /**
     * replyType is unboxed for each comparison, so null throws NullPointerException. KEYWORD and
     * any unknown code return the keyword wrapped in double quotes; for example (2, "aa") gives
     * "aa" with the quotes included.
     */
    public static String getReplyMethod(Integer replyType, String keyword){
        if(GongzhonghaoReplyStrategyType.SUBSCRIBE == replyType){
            return "关注";
        }else if(GongzhonghaoReplyStrategyType.DEFAULT == replyType){
            return "默认回复";
        }else if(GongzhonghaoReplyStrategyType.ACCESS == replyType){
            return "审核通过";
        }else{
            return "\"" + keyword + "\"";
        }
    }
    
    /**
     * Prints the label for each of the four codes and the code for one label, as a manual check.
     */
    public static void main(String[] args) {
        System.out.println(getReplyMethod(1, "aa"));
        System.out.println(getReplyMethod(2, "aa"));
        System.out.println(getReplyMethod(3, "aa"));
        System.out.println(getReplyMethod(4, "aa"));
        
        System.out.println(getReplyType("关注"));
    }
}
