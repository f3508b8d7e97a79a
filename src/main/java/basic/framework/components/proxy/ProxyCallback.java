/*
 * Hook the proxy filter calls for each forwarded request, after building the outgoing request and
 * before copying incoming headers.
 */
package basic.framework.components.proxy;

import basic.framework.components.proxy.dto.ProxyDto;

import com.github.kevinsawicki.http.HttpRequest;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 代理请求回调
 *
 */
public interface ProxyCallback {

	/**
	 * Receives the outgoing request, the matched route and the incoming servlet request and
	 * response.
	 */
	void exec(HttpRequest request, ProxyDto proxyDto, HttpServletRequest servletRequest, HttpServletResponse servletResponse);

}
