/*
 * Holds numeric response codes for success, failure, system and processing errors.
 */
package com.ixtavan.umgzh.dal.def;

public class ResCode {
    public static int SUCCED = 200;
    public static int FAILED = 400;
    public static int SYS_ERROR = 500;

    public static int PROCESS_ERROR = 700;
}
