/*
 * Wraps a result as a code, message and payload, with optional page info, total count, type and
 * task list, and turns it into JSON with Gson. Each private constructor fills a different subset
 * of fields. The static build methods return the object, while the getResponseJson methods return
 * its JSON string. Gson's default settings drop fields left null. The primitive code and type
 * always appear, and type is 0 unless the type overload is used.
 */
package com.ixtavan.umgzh.dal.response;

import com.ixtavan.support.web.dto.PageDto;
import com.ixtavan.umgzh.dal.def.ResCode;
import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;

public class Response implements Serializable {

    int                       code;
    String                    msg;
    Object                    data;
    int                       type;
    ArrayList<SenderTask>     taskList;
    PageDto                   pageDto;
    Integer                   totalCount;

    public Integer getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(Integer totalCount) {
		this.totalCount = totalCount;
	}

	public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public ArrayList<SenderTask> getTaskList() {
        return taskList;
    }

    public void setTaskList(ArrayList<SenderTask> taskList) {
        this.taskList = taskList;
    }

    public PageDto getPageDto() {
        return pageDto;
    }

    public void setPageDto(PageDto pageDto) {
        this.pageDto = pageDto;
    }

    /**
     * Fills code, msg, data and pageDto; the error and page-based success builders call it with
     * null for the remaining arguments.
     */
    private Response(int code, String msg, Object data, PageDto pageDto, ArrayList<SenderTask> taskList) {

        this.code = code;
        this.msg = msg;
        this.data = data;
        this.pageDto = pageDto;
    }

    /**
     * Fills code, msg, data and totalCount. Both the counted error builder and the counted success
     * builder use it, so only the code tells their results apart.
     */
    private Response(int code, String msg, Object data, Integer totalCount) {

        this.code = code;
        this.msg = msg;
        this.totalCount = totalCount;
        this.data = data;
    }

    private Response(int code, String msg, Object data, int type, ArrayList<SenderTask> taskList) {
        this.code = code;
        this.msg = msg;
        this.data = data;
        this.type = type;
    }

    private Response(int code, String msg, Object data, ArrayList<SenderTask> taskList) {
        this.code = code;
        this.msg = msg;
        this.data = data;
        this.taskList = taskList;
    }

    public static String getResponseJson(int code, String msg, Object data) {
        // Delegates with a fresh empty list, so the JSON carries an empty taskList array instead
        // of leaving the field out.
        return getResponseJson(code, msg, data, new ArrayList<SenderTask>());
    }

    public static String getSysErrorResponseJson() {
        // Because data is null, Gson omits it. The JSON then holds the system error code, the
        // message, type 0 and an empty taskList.
        return getResponseJson(ResCode.SYS_ERROR, "系统异常", null);
    }

    public static String getResponseJson(int code, String msg, Object data, int type) {
        Response res = new Response(code, msg, data, type, new ArrayList<SenderTask>());
        Gson gson = new Gson();

        return gson.toJson(res);
    }

    public static String getResponseJson(int code, String msg, Object data, ArrayList<SenderTask> taskList) {
        Response res = new Response(code, msg, data, taskList);
        Gson gson = new Gson();

        return gson.toJson(res);
    }

    /**
     * 生产error类型的Response,统一封装以减少代码
     * 
     * @param code
     *            比如-1
     * @param msg
     *            说明
     * @param data
     * @return
     */
    public static Response buildErrorResponse(int code, String msg, Object data) {
        return new Response(code, msg, data, null, null);
    }

    /**
     * 生产系统异常的Response
     * 
     * @return
     */
    public static Response buildSysErrorResponse() {
        return new Response(ResCode.SYS_ERROR, "系统异常", null, null, null);
    }

    public static Response buildErrorResponse(int code, String msg, Object data, Integer totalCount) {
        return new Response(code, msg, data, totalCount);
    }

    /**
     * 生产success类型的Response,统一封装以减少代码
     * 
     * @param code
     * @param msg
     * @param data
     * @return
     */
    public static Response buildSuccessResponse(int code, String msg, Object data, PageDto pageDto) {
        return new Response(code, msg, data, pageDto, null);
    }
    
    public static Response buildSuccessResponse(int code, String msg, Object data, Integer totalCount, PageDto pageDto) {
        // No constructor takes both totalCount and pageDto, so the page info is added through its
        // setter after construction.
        Response response = new Response(code, msg, data, totalCount);
        response.setPageDto(pageDto);
        return response;
    }

    public static void main(String[] args) {
        ArrayList<String> list = new ArrayList<String>();
        list.add("a");
        list.add("b");
        // Prints code 100, msg "abc", data ["a","b"], type 0 and an empty taskList. pageDto and
        // totalCount stay null, so Gson leaves them out.
        Response res = new Response(100, "abc", list, new ArrayList<SenderTask>());
        Gson gson = new Gson();
        System.out.print(gson.toJson(res));
    }
}
