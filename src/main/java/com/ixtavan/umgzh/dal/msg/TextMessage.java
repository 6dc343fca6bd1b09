/*
 * Holds an outgoing text message: the recipient id, msgtype always "text", and a text map. The
 * String constructor wraps the content as {"content": text}. main prints the object as Gson JSON,
 * whose keys are the field names touser, msgtype and text.
 */
package com.ixtavan.umgzh.dal.msg;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class TextMessage {
    private String touser;
    private String msgtype;
    private Map text;

    /**
     * The map is stored by reference, not copied.
     */
    public TextMessage(String touser, Map text) {
        this.touser = touser;
        this.msgtype = "text";
        this.text = text;
    }

    public TextMessage(String touser, String text) {
        this.touser = touser;
        this.msgtype = "text";
        this.text = new HashMap();
        this.text.put("content", text);
    }

    public String toString() {
        return "touser:" + touser +
                " msgType:" + msgtype +
                " text:" + text;
    }

    public static void main(String[] args) {
        TextMessage textMessage = new TextMessage("appid", "test");
        System.out.println(new Gson().toJson(textMessage));
    }
}
