package com.ixtavan.storm.sun.api.common.proto;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;

/** Stand-in for the robot platform's API answer: code 0 is success, data the result. */
@Data
@AllArgsConstructor
public class SunApiResponse implements Serializable {
    private Integer code;
    private Object data;
}
