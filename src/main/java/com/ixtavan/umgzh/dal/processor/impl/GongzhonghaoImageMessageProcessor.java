/*
 * Handles image messages only by handing the request to the inherited process method. Both the
 * member and non-member hooks have empty bodies. Whatever the base class does with the request is
 * therefore the only effect this class has.
 */
package com.ixtavan.umgzh.dal.processor.impl;

import com.ixtavan.umgzh.dal.processor.GongzhonghaoMessageProcessor;
import com.ixtavan.umgzh.dal.request.GongzhonghaoMsgRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service("gongzhonghaoImageMessageProcessor")
public class GongzhonghaoImageMessageProcessor extends GongzhonghaoMessageProcessor {
	private static final Logger log = LoggerFactory.getLogger(GongzhonghaoImageMessageProcessor.class);

	@Override
	public void process(GongzhonghaoMsgRequest msgRequest) {
		super.process(msgRequest);
		
	}

	@Override
	public void processMememberMessage(GongzhonghaoMsgRequest msgRequest) {
	}

	@Override
	public void processNonMememberMessage(GongzhonghaoMsgRequest msgRequest) {
	}

}
