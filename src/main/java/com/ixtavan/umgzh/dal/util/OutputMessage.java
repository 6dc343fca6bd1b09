/*
 * An empty message type that XStream names xml when it processes its annotations.
 */
package com.ixtavan.umgzh.dal.util;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("xml")
public class OutputMessage {
}
