/*
 * Gives each web-service port a handler chain holding one SoapHttpHeaderHandler, preloaded with an
 * iPlanetDirectoryPro cookie that carries the URL-encoded token from the shared TokenTimerHandler.
 */
package com.evmetra.ws.handler;

import com.evmetra.token.TokenTimerHandler;

import java.util.ArrayList;
import java.util.List;

import javax.xml.ws.handler.Handler;
import javax.xml.ws.handler.HandlerResolver;
import javax.xml.ws.handler.PortInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * WebServices的HandlerResolver 。
 * WebServices 通过此类设定Handler。
 * 
 */

public final class MyHandlerResolver implements HandlerResolver {

	private Logger myLogger = LoggerFactory.getLogger(MyHandlerResolver.class);

	/** Token 处理器。 */
	private TokenTimerHandler tokenHandler;

	public TokenTimerHandler getTokenHandler() {
		myLogger.debug("get tokenHandler : " + tokenHandler);
		return tokenHandler;
	}

	public void setTokenHandler(TokenTimerHandler tokenHandler) {
		this.tokenHandler = tokenHandler;
		myLogger.debug("set tokenHandler : " + this.tokenHandler);
	}

	@Override
	public List<Handler> getHandlerChain(PortInfo portInfo) {
		List<Handler> handlerList = new ArrayList<Handler>();
		SoapHttpHeaderHandler handler;
		try {
			handler = new SoapHttpHeaderHandler();
			// Both calls block until the timer has loaded a first token, and each builds the
			// encoded string anew.
			myLogger.debug("add Cookie : " + tokenHandler.getTokenURLEncode());
			handler.addCookie("iPlanetDirectoryPro=" + tokenHandler.getTokenURLEncode());
			handlerList.add(handler);
		} catch (Exception e) {
			myLogger.error(e.getLocalizedMessage(), e);
		}
		return handlerList;
	}

}
