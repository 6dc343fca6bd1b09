package com.ixtavan.storm.sun.api.common.proto;

import java.io.Serializable;

/** Stand-in for the robot platform's query condition; the code only creates it. */
public class QueryCondition implements Serializable {
}
