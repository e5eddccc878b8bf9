/*
 * Adds stored cookies to the HTTP headers of SOAP messages. addCookie collects strings, and
 * handleMessage merges them into the Cookie header of the message context's request headers. Each
 * instance keeps its own cookie list, and that list grows as request cookies are merged into it.
 */
package com.evmetra.ws.handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * http会话处理，通过Cookie添加Token实现与WebService服务器的会话。 此Handler往SOAPMessageContext中添加Cookie。
 */
public final class SoapHttpHeaderHandler implements SOAPHandler<SOAPMessageContext> {

	private Logger myLogger = LoggerFactory.getLogger(SoapHttpHeaderHandler.class);

	@Override
	public Set<QName> getHeaders() {
		return null;
	}

	@Override
	public void close(MessageContext context) {

	}

	@Override
	public boolean handleFault(SOAPMessageContext context) {
		return false;
	}

	/** 需要添加的cookie。 */
	private List<String> myCookies = new ArrayList<String>();

	public boolean addCookie(String cookie) {
		myLogger.debug("addCookie : " + cookie);
		return myCookies.add(cookie);
	}

	@SuppressWarnings({ "unchecked" })
	@Override
	public boolean handleMessage(SOAPMessageContext context) {

		try {

			Map<String, List<String>> requestHeaders = (Map<String, List<String>>) context
					.get(MessageContext.HTTP_REQUEST_HEADERS);
			if (null != requestHeaders) {
				// When the request has no Cookie header, the handler's own list is walked instead.
				List<String> oldCookies = requestHeaders.get("Cookie") == null ? myCookies : requestHeaders
						.get("Cookie");
				for (String cookie : oldCookies) {
					// Existing iPlanetDirectoryPro cookies are only logged, and every other cookie
					// is appended to myCookies, which then replaces the whole Cookie header.
					if (cookie.startsWith("iPlanetDirectoryPro=")) {
						myLogger.debug("cookie : " + cookie);
						cookie = myCookies.get(0);
					} else {
						myLogger.debug("add cookie1111 : " + cookie);
						myCookies.add(cookie);
					}
				}
				requestHeaders.put("Cookie", myCookies);
			} else {
				myLogger.debug("add cookie2222  ");
				// Without existing headers, a fresh map is built that holds only the stored
				// cookies.
				requestHeaders = new HashMap<String, List<String>>();
				requestHeaders.put("Cookie", myCookies);
			}
			myLogger.debug("put  HTTP_REQUEST_HEADERS  ");
			context.put(MessageContext.HTTP_REQUEST_HEADERS, requestHeaders);
			myLogger.debug("setScope  HTTP_REQUEST_HEADERS  ");
			// APPLICATION scope makes the headers visible outside the handler chain.
			context.setScope(MessageContext.HTTP_REQUEST_HEADERS, MessageContext.Scope.APPLICATION);

		} catch (Exception e) {
			myLogger.error(e.getLocalizedMessage(), e);
		}
		// Returning true lets processing continue, even after a logged exception.
		return true;
	}

}
