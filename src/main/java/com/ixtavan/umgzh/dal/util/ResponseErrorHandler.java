/*
 * Runs a callback and turns any exception it throws into an error code and message on the given
 * response. On success the response is left unchanged.
 */
package com.ixtavan.umgzh.dal.util;

import com.ixtavan.support.web.dto.Response.ResponseStatus;
import com.ixtavan.support.web.dto.ResponseError;
import com.ixtavan.umgzh.dal.exception.BusinessException;
import com.ixtavan.umgzh.dal.response.Response;

public class ResponseErrorHandler {
	public static void handleError(Response resposne, CallService callService) {
		try {
			callService.excute();
		} catch (BusinessException e) {
			// BUSINESS_ERROR is the default. It is replaced by NO_LOGIN only when the exception's
			// code matches NO_LOGIN's, so clients can tell login failures apart.
			resposne.setCode(ResponseStatus.BUSINESS_ERROR.getCode());
			if (e.getErrCode() == ResponseStatus.NO_LOGIN.getCode()) {
				resposne.setCode(ResponseStatus.NO_LOGIN.getCode());
			}
			ResponseError error = new ResponseError(e.getErrCode(), e.getMessage());
			resposne.setMsg(error.getMessage());
		} catch (Exception ex) {
			// Unexpected exceptions get a fixed generic message instead of their own text. Their
			// stack trace goes only to standard error.
			ex.printStackTrace();
			resposne.setCode(ResponseStatus.BUSINESS_ERROR.getCode());
			ResponseError error = new ResponseError(ResponseStatus.BUSINESS_ERROR.getCode(), "操作异常");
			resposne.setMsg(error.getMessage());
		}
	}

	public interface CallService {
		void excute();
	}

}
