/*
 * Defines integer reply type codes and their display-name strings. replyTypeNameMap turns a
 * display name into its code, and typeStringList lists the names in insertion order; KEYWORD has a
 * code but no name in either collection.
 */
package com.ixtavan.umgzh.dal.def;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupStrategyReplyType {
    public static final int JOIN = 1;       //进群
    public static final int KEYWORD = 2;
    public static final int SHENHE = 4;     //审核通过
    public static final String JOIN_STRING = "进群";
    public static final String SHENHE_STRING = "审核通过";

    public static final Map<String, Integer> replyTypeNameMap = new HashMap<String, Integer>() {{
        put(JOIN_STRING, JOIN);
        put(SHENHE_STRING, SHENHE);
    }};

    public static final List<String> typeStringList = new ArrayList<String>() {{
        add(JOIN_STRING);
        add(SHENHE_STRING);
    }};
}
