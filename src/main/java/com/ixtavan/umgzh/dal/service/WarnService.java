/*
 * Declares warning and messaging calls, which both services use for failure reports.
 */
package com.ixtavan.umgzh.dal.service;

public interface WarnService {
    public boolean warn(String content);
    public boolean warnSingleUser(String content);
    public boolean sendMsg(String toUser, String content);
}
