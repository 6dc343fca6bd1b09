/*
 * Holds an outgoing image message: the recipient id, msgtype always "image", and an image map that
 * is either passed in whole or built from a single media id.
 */
package com.ixtavan.umgzh.dal.msg;

import java.util.HashMap;
import java.util.Map;

public class ImageMessage {
    private String touser;
    private String msgtype;
    private Map image;

    /**
     * The given map is stored by reference, so later changes to it by the caller show in this
     * message.
     */
    public ImageMessage(String touser, Map image) {
        this.touser = touser;
        this.msgtype = "image";
        this.image = image;
    }

    /**
     * Wraps the single id as {"media_id": mediaId}.
     */
    public ImageMessage(String touser, String mediaId) {
        this.touser = touser;
        this.msgtype = "image";
        this.image = new HashMap();
        image.put("media_id", mediaId);
    }

    public String toString() {
        return "touser:" + touser +
                " msgType:" + msgtype +
                " text:" + image;
    }
}
