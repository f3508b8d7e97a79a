/*
 * Holds the settings of one proxy route: the request path pattern it matches, the address requests
 * go to, an optional path rewrite given as a source part and its replacement, and whether
 * forwarding is logged; it is a plain bean with a getter and setter per field.
 */
package basic.framework.components.proxy.dto;

/**
 * 代理路由
 *
 */
public class ProxyDto {

	/** 匹配的请求路径, 如 /api/** */
	private String servletUrl;
	/** 转发的目标地址 */
	private String targetUrl;
	/** 路径重写: 被替换的部分 */
	private String pathRewriteSource;
	/** 路径重写: 替换为 */
	private String pathRewriteTarget;
	/** 是否记录转发日志 */
	private Boolean loggingEnabled = false;

	public String getServletUrl() {
		return servletUrl;
	}

	public void setServletUrl(String servletUrl) {
		this.servletUrl = servletUrl;
	}

	public String getTargetUrl() {
		return targetUrl;
	}

	public void setTargetUrl(String targetUrl) {
		this.targetUrl = targetUrl;
	}

	public String getPathRewriteSource() {
		return pathRewriteSource;
	}

	public void setPathRewriteSource(String pathRewriteSource) {
		this.pathRewriteSource = pathRewriteSource;
	}

	public String getPathRewriteTarget() {
		return pathRewriteTarget;
	}

	public void setPathRewriteTarget(String pathRewriteTarget) {
		this.pathRewriteTarget = pathRewriteTarget;
	}

	/**
	 * Boxed Boolean starting at false, so the getter returns false until set, but returns null if
	 * the setter is given null.
	 */
	public Boolean getLoggingEnabled() {
		return loggingEnabled;
	}

	public void setLoggingEnabled(Boolean loggingEnabled) {
		this.loggingEnabled = loggingEnabled;
	}

}
