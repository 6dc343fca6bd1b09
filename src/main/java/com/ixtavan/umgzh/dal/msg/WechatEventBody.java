/*
 * Builds a text reply's XML body by serialising a BaseMessage with XStream.
 */
package com.ixtavan.umgzh.dal.msg;

import com.thoughtworks.xstream.XStream;

public class WechatEventBody {

    /**
     * One shared instance, configured once by the static block below.
     */
    private static final XStream xstream = new XStream();

    static {
        // Makes the root element <xml> instead of the class's qualified name.
        xstream.alias("xml", BaseMessage.class);
    }

    /**
     * The passive text reply XML: from the account (fromUser) to the user (toUser).
     */
    public static String createTextBody(String content, String fromUser, String toUser) {
        BaseMessage message = new BaseMessage();
        message.setToUserName(toUser);
        message.setFromUserName(fromUser);
        // CreateTime is in whole seconds; for example, 5999 ms gives 5.
        message.setCreateTime(System.currentTimeMillis() / 1000);
        message.setMsgType("text");
        message.setContent(content);
        return xstream.toXML(message);
    }
}
