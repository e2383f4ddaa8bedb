/*
 * Base for CEF message-router handlers that answer JavaScript queries through Java2JSCallback. The
 * CEF onQuery wraps the raw query callback together with the request text and forwards both to an
 * abstract overload that subclasses implement. The cancel and native-reference hooks do nothing.
 */
package com.jf.serialscreen.rcp.browser.handler;

import com.jf.serialscreen.rcp.browser.bridge.Java2JSCallback;

import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.callback.CefQueryCallback;
import org.cef.handler.CefMessageRouterHandler;

public abstract class JFCefMessageRouterHandler implements CefMessageRouterHandler {

	@Override
	public boolean onQuery(CefBrowser cefBrowser, CefFrame cefFrame, long query_id, String request, boolean persistent,
			CefQueryCallback cefQueryCallback) {
		// The subclass's boolean is returned to CEF unchanged. True claims the query, and the
		// subclass later replies through the wrapper.
		return onQuery(cefBrowser, cefFrame, query_id, request, persistent, Java2JSCallback.create(request, cefQueryCallback));
	}

	public abstract boolean onQuery(CefBrowser cefBrowser, CefFrame cefFrame, long query_id, String request, boolean persistent, Java2JSCallback java2JSCallback);

	@Override
	public void onQueryCanceled(CefBrowser cefBrowser, CefFrame cefFrame, long query_id) {}

	@Override
	public void setNativeRef(String s, long l) {}

	@Override
	public long getNativeRef(String s) {
		// Returns 0 for every key, because setNativeRef stores nothing.
		return 0;
	}

}
