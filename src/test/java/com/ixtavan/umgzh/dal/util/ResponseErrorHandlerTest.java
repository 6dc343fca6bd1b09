/*
 * Checks that ResponseErrorHandler.handleError sets a response's code and message from whatever
 * its action throws, and leaves them unchanged when nothing is thrown. It also checks the exact
 * JSON the Response builders produce, including default fields and omitted nulls.
 */
package com.ixtavan.umgzh.dal.util;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

import com.google.gson.Gson;
import com.ixtavan.support.web.dto.PageDto;
import com.ixtavan.support.web.dto.Response.ResponseStatus;
import com.ixtavan.umgzh.dal.Application;
import com.ixtavan.umgzh.dal.exception.BusinessException;
import com.ixtavan.umgzh.dal.response.Response;

/** J25: handleError turns exceptions into codes and messages; the Response builders give their JSON. */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(classes = Application.class)
public class ResponseErrorHandlerTest {

    /**
     * Starts from a success response with 200 and "ok", so each assertion shows whether
     * handleError overwrote code and msg. A null argument makes the action return normally.
     */
    private static Response handle(RuntimeException thrown) {
        Response response = Response.buildSuccessResponse(200, "ok", null, (PageDto) null);
        ResponseErrorHandler.handleError(response, () -> {
            if (thrown != null) {
                throw thrown;
            }
        });
        return response;
    }

    @Test
    public void errorsBecomeCodesAndBuildersGiveTheirJson() {
        int business = ResponseStatus.BUSINESS_ERROR.getCode();
        int noLogin = ResponseStatus.NO_LOGIN.getCode();
        // A BusinessException carrying the NO_LOGIN code keeps that code and its own message.
        Response r = handle(new BusinessException("please log in", noLogin));
        assertEquals(noLogin, r.getCode());
        assertEquals("please log in", r.getMsg());
        // Any other business code, here 7, is replaced by BUSINESS_ERROR, while the message is
        // kept.
        r = handle(new BusinessException("no stock", 7));
        assertEquals(business, r.getCode());
        assertEquals("no stock", r.getMsg());
        // A non-business exception gets BUSINESS_ERROR and a fixed generic message instead of its
        // own text.
        r = handle(new IllegalStateException("boom"));
        assertEquals(business, r.getCode());
        assertEquals("操作异常", r.getMsg());
        r = handle(null);
        assertEquals(200, r.getCode());
        assertEquals("ok", r.getMsg());

        // Defaults show up in the JSON: type 0 and an empty taskList. The null data of the error
        // builder below is left out entirely.
        assertEquals("{\"code\":100,\"msg\":\"abc\",\"data\":[\"a\",\"b\"],\"type\":0,\"taskList\":[]}",
                Response.getResponseJson(100, "abc", Arrays.asList("a", "b")));
        assertEquals("{\"code\":500,\"msg\":\"系统异常\",\"type\":0,\"taskList\":[]}", Response.getSysErrorResponseJson());
        // The four-argument form sets type and leaves out taskList.
        assertEquals("{\"code\":1,\"msg\":\"m\",\"data\":\"d\",\"type\":3}", Response.getResponseJson(1, "m", "d", 3));
        assertEquals("{\"code\":400,\"msg\":\"bad\",\"type\":0,\"totalCount\":5}",
                new Gson().toJson(Response.buildErrorResponse(400, "bad", null, 5)));
        PageDto page = new PageDto();
        Response paged = Response.buildSuccessResponse(200, "ok", "d", 5, page);
        // Both values are checked in one list comparison; the page is the same instance that was
        // passed in.
        assertEquals(Arrays.asList(5, page), Arrays.asList(paged.getTotalCount(), paged.getPageDto()));
    }
}
