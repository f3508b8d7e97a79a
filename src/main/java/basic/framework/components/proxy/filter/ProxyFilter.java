/*
 * Servlet filter that forwards requests matching a configured route to a backend and copies the
 * reply back, passing every other request down the chain. Routes are built at startup from the
 * proxyProperties bean and kept in a static map keyed by Ant path pattern, which putProxy and
 * removeProxy change at runtime. For a matching request, doFilter strips the context path and
 * rewrites the path. It builds the outgoing request, lets each ProxyCallback adjust it, and copies
 * headers and any body. Finally it writes the reply's status, headers and body to the servlet
 * response.
 */
package basic.framework.components.proxy.filter;

import basic.framework.components.proxy.ProxyCallback;
import basic.framework.components.proxy.dto.ProxyDto;

import com.github.kevinsawicki.http.HttpRequest;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.net.ssl.HttpsURLConnection;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.annotation.WebFilter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.CollectionUtils;
import org.springframework.util.PathMatcher;
import org.springframework.util.ReflectionUtils;
import org.springframework.util.StreamUtils;
import org.springframework.util.StringUtils;

/**
 * 网关过滤器
 *
 */
@Component
@WebFilter(filterName = "proxyFilter", urlPatterns = "/**")
public class ProxyFilter implements Filter {

	private Logger logger = LoggerFactory.getLogger(getClass());
	/**
	 * Shared by all filter instances; ConcurrentHashMap lets routes change while requests iterate
	 * it. Iteration order is undefined, so when several patterns match a URI, which one wins is
	 * not fixed.
	 */
	private static final Map<String, ProxyDto> PROXY_DTO_MAP = new ConcurrentHashMap<>();

	private static final String FULL_STOP = ".";
	private static final String COMMA = ",";
	private static final String TAGS = "tags";
	private static final String TARGET_URL = "target-url";
	private static final String SERVLET_URL = "servlet-url";
	private static final String LOGGING_ENABLED = "logging-enabled";
	private static final String PATH_REWRITE_TARGET = "path-rewrite-target";
	private static final String PATH_REWRITE_SOURCE = "path-rewrite-source";

	private PathMatcher pathMatcher = new AntPathMatcher();

	/**
	 * Stays null when no callback beans exist, which doFilter checks for.
	 */
	@Autowired(required = false)
	private List<ProxyCallback> proxyCallbackList;

	@Resource(name = "proxyProperties")
	private Properties properties;

	@PostConstruct
	public void init() {
		String[] proxyTags = properties.getProperty(TAGS, "").split(COMMA);
		for (String proxyTag : proxyTags) {
			String servletUrl, targetUri, pathRewriteSource, pathRewriteTarget;
			Boolean loggingEnabled;
			if (StringUtils.isEmpty(proxyTag)) {
				servletUrl = properties.getProperty(SERVLET_URL);
				targetUri = properties.getProperty(TARGET_URL);
				// The default is Boolean false; a stored value other than a case-insensitive true
				// also gives false.
				loggingEnabled = Boolean.valueOf(String.valueOf(properties.getOrDefault(LOGGING_ENABLED, false)));
				pathRewriteSource = properties.getProperty(PATH_REWRITE_SOURCE);
				pathRewriteTarget = properties.getProperty(PATH_REWRITE_TARGET);
			} else {
				servletUrl = properties.getProperty(proxyTag + FULL_STOP + SERVLET_URL);
				targetUri = properties.getProperty(proxyTag + FULL_STOP + TARGET_URL);
				pathRewriteSource = properties.getProperty(proxyTag + FULL_STOP + PATH_REWRITE_SOURCE);
				pathRewriteTarget = properties.getProperty(proxyTag + FULL_STOP + PATH_REWRITE_TARGET);
				loggingEnabled = Boolean.valueOf(String.valueOf(properties.getOrDefault(proxyTag + FULL_STOP + LOGGING_ENABLED, false)));
			}
            // Entries lacking either URL are skipped without error.
            if (StringUtils.isEmpty(servletUrl) || StringUtils.isEmpty(targetUri)) {
                continue;
            }
			ProxyDto proxyDto = new ProxyDto();
			proxyDto.setServletUrl(servletUrl);
			proxyDto.setTargetUrl(targetUri);
			proxyDto.setPathRewriteSource(pathRewriteSource);
			proxyDto.setPathRewriteTarget(pathRewriteTarget);
			proxyDto.setLoggingEnabled(loggingEnabled);
			// A later entry with the same servlet URL replaces an earlier one.
			PROXY_DTO_MAP.put(servletUrl, proxyDto);
		}
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {

	}

	@SuppressWarnings("ALL")
	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) servletRequest;
		HttpServletResponse response = (HttpServletResponse) servletResponse;
		/** 获取请求URL */
		String uri = request.getRequestURI();
		// Removing the context path lets patterns match the path inside the application, e.g.
		// /app/api/x becomes /api/x.
		String path = request.getContextPath();
		if (!StringUtils.isEmpty(path)) {
			uri = uri.replaceFirst(path, "");
		}
		/** 匹配是否进行代理 */
		boolean isPass = false;
		String proxyPath = null;
		for (String key : PROXY_DTO_MAP.keySet()) {
			isPass = pathMatcher.match(key, uri);
			if (isPass) {
				proxyPath = key;
				break;
			}
		}
        /** 转发 */
        if (isPass) {
			ProxyDto proxyDto = PROXY_DTO_MAP.get(proxyPath);
			if (!StringUtils.isEmpty(proxyDto.getPathRewriteSource())) {
				// The rewrite source is matched literally and only its first occurrence is
				// replaced; an empty target deletes it. Example: /api/users with source /api and
				// no target becomes /users.
				uri = uri.replaceFirst(Pattern.quote(proxyDto.getPathRewriteSource()), StringUtils.isEmpty(proxyDto.getPathRewriteTarget()) ? "" : Matcher.quoteReplacement(proxyDto.getPathRewriteTarget()));
			}
			String queryString = request.getQueryString();
			if (!StringUtils.isEmpty(queryString)) {
				uri += "?" + queryString;
			}
			HttpRequest httpRequest = new HttpRequest(proxyDto.getTargetUrl() + uri.substring(1), request.getMethod());
			// Callbacks run before incoming headers are copied, so a same-named incoming header
			// replaces what a callback set, except Cookie, which is merged below.
			if (!CollectionUtils.isEmpty(proxyCallbackList)) {
				for (ProxyCallback proxyCallback : proxyCallbackList) {
					proxyCallback.exec(httpRequest, proxyDto, request, response);
				}
			}
			if (proxyDto.getLoggingEnabled()) {
				// The logged path still has its leading slash.
				logger.info(proxyDto.getTargetUrl() + uri);
			}
			Enumeration<String> headerNames = request.getHeaderNames();
			while (headerNames.hasMoreElements()) {
				String key = headerNames.nextElement();
				// Header names are compared case-insensitively.
				if ("cookie".equals(key.toLowerCase())) {
					// Append the incoming cookie to the cookie already set on the outgoing connection, or send it alone
					HttpURLConnection connection = httpRequest.getConnection();
					// Reads the connection's private header store by reflection; for HTTPS the JDK
					// wraps the real connection in a delegate field. keys and values are parallel
					// arrays.
					Object userHeaders = getField(connection instanceof HttpsURLConnection ? getField(connection, "delegate") : connection, "userHeaders");
					Object[] keys = (Object[]) getField(userHeaders, "keys");
					Object[] values = (Object[]) getField(userHeaders, "values");
					boolean appended = false;
					// Unused trailing slots hold null, which never equals cookie.
					for (int i = 0; i < keys.length; i++) {
						String userHeaderKey = (String) keys[i];
						if ("cookie".equalsIgnoreCase(userHeaderKey)) {
							// Example: a callback set a=1 and the client sent b=2, giving a=1;b=2.
							httpRequest.header(userHeaderKey, values[i] + ";" + request.getHeader(key));
							appended = true;
						}
						System.out.println(userHeaderKey);
					}
					if (!appended) {
						httpRequest.header(key, request.getHeader(key));
					}
				} else {
					httpRequest.header(key, request.getHeader(key));
				}
			}
			// Only POST and PUT bodies are forwarded, and the method name comparison is
			// case-sensitive.
			if ("POST".equals(request.getMethod()) || "PUT".equals(request.getMethod())) {
				httpRequest.send(request.getInputStream());
			}
			// stream() connects and picks the error stream for statuses of 400 and above, so the
			// backend's error body is still relayed.
			InputStream stream = httpRequest.stream();
			response.setStatus(httpRequest.code());
            // A 304 reply has no body, so only its status is copied and its headers are dropped.
            if (httpRequest.code() != HttpStatus.NOT_MODIFIED.value()) {
				for (String key : httpRequest.headers().keySet()) {
					// Each value of a multi-valued header is added separately.
					for (String value : httpRequest.headers(key)) {
						response.addHeader(key, value);
					}
				}
				StreamUtils.copy(stream, response.getOutputStream());
            }
		} else {
			// Requests matching no route reach the rest of the application unchanged.
			filterChain.doFilter(servletRequest, servletResponse);
		}
	}

	@Override
	public void destroy() {

	}

	/**
	 * findField also searches superclasses; it returns null when no field has that name, so the
	 * next line throws. Accessibility is switched off again after reading.
	 */
	private Object getField(Object object, String name) {
		Field field = ReflectionUtils.findField(object.getClass(), name);
		field.setAccessible(true);
		Object value = ReflectionUtils.getField(field, object);
		field.setAccessible(false);
		return value;
	}

	public void putProxy(String serverName, ProxyDto proxyDto) {
		PROXY_DTO_MAP.put("/" + serverName + "/**", proxyDto);
	}

	public ProxyDto getProxy(String serverName) {
		return PROXY_DTO_MAP.get("/" + serverName + "/**");
	}

	public void removeProxy(String serverName) {
		PROXY_DTO_MAP.remove("/" + serverName + "/**");
	}

	public List<Map.Entry<String, ProxyDto>> getAllProxy() {
		// Returns a snapshot, so later route changes do not alter the list.
		return new ArrayList<>(PROXY_DTO_MAP.entrySet());
	}

	/**
	 * Returns the first route whose target URL equals url exactly, or null when none does.
	 */
	public ProxyDto getProxyForUrl(String url) {
		for (String key : PROXY_DTO_MAP.keySet()) {
			ProxyDto proxyDto = PROXY_DTO_MAP.get(key);
			// A key removed concurrently after keySet was read returns null here.
			if (proxyDto == null) {
				continue;
			}
			if (proxyDto.getTargetUrl().equals(url)) {
				return proxyDto;
			}
		}
		return null;
	}

}
