package com.ixtavan.umgzh.dal.response;

import java.io.Serializable;

/**
 * Element type of Response.taskList; no caller reads or sets a member of it.
 */
public class SenderTask implements Serializable {
}
