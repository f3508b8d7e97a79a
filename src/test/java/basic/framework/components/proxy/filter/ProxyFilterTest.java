/*
 * Starts the example application on a random port with four tagged routes, then sends real HTTP
 * calls through it to local backends and checks what arrives. Before the Spring context is built,
 * the static setup starts a plain HTTP backend and an HTTPS backend that share one handler, and
 * passes their addresses to the routes as system properties. The handler writes the last request's
 * method, URI, X-Test header, Cookie header and body into the shared SEEN map, and tests read that
 * map after each call. The callback bean runs before each forward, adding a cookie for every route
 * except svc and opening HTTPS connections to the self-signed backend.
 */
package basic.framework.components.proxy.filter;

import static org.assertj.core.api.Assertions.assertThat;

import basic.framework.components.proxy.ProxyCallback;
import basic.framework.components.proxy.dto.ProxyDto;
import basic.framework.example.ProxyExampleApplication;

import com.github.kevinsawicki.http.HttpRequest;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;

/**
 * 网关过滤器: 示例应用 + 本机后端
 *
 */
@SpringBootTest(classes = {ProxyExampleApplication.class, ProxyFilterTest.CookieCallback.class}, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
		"spring.http.proxy.tags=svc,plain,broken,tls", "spring.http.proxy.svc.servlet-url=/svc/**", "spring.http.proxy.svc.path-rewrite-source=/svc",
		"spring.http.proxy.svc.path-rewrite-target=/v1", "spring.http.proxy.plain.servlet-url=/plain/**",
		"spring.http.proxy.plain.logging-enabled=true", "spring.http.proxy.tls.servlet-url=/tls/**",
		"spring.http.proxy.broken.servlet-url=/broken/**", "spring.http.proxy.broken.target-url="})
class ProxyFilterTest {

	/** 后端最近收到的请求 */
	static final Map<String, String> SEEN = new ConcurrentHashMap<>();
	// Base URL of the plain backend, ending in "/", used as the target of both svc and plain and
	// checked against the loaded routes.
	static String target;

	@LocalServerPort
	int port;

	@Autowired
	ProxyFilter proxyFilter;

	/** 后端地址经系统属性进入路由的 target-url; tls 路由的后端用 keytool 生成的自签名证书 */
	@BeforeAll
	static void startBackend() throws Exception {
		// Each call overwrites the SEEN keys, so a test must read them right after its own
		// request; String.valueOf records a missing header as "null" instead of failing.
		HttpHandler handler = exchange -> {
			SEEN.put("uri", exchange.getRequestMethod() + " " + exchange.getRequestURI());
			SEEN.put("header", String.valueOf(exchange.getRequestHeaders().getFirst("X-Test")));
			SEEN.put("cookie", String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")));
			SEEN.put("body", new String(exchange.getRequestBody().readAllBytes()));
			if (exchange.getRequestURI().getPath().endsWith("/cached")) {
				// Length -1 tells HttpServer to send no body, so a 304 reaches the proxy with
				// headers only.
				exchange.sendResponseHeaders(304, -1);
			} else {
				byte[] body = "from backend".getBytes();
				exchange.getResponseHeaders().add("X-Backend", "yes");
				exchange.getResponseHeaders().add("X-Backend", "too");
				// 202 with two X-Backend values lets tests tell a forwarded answer apart from one
				// the app made itself, and check that repeated headers survive.
				exchange.sendResponseHeaders(202, body.length);
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		};
		HttpServer backend = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		backend.createContext("/", handler);
		backend.start();
		target = "http://127.0.0.1:" + backend.getAddress().getPort() + "/";
		// The route target URLs only exist as system properties, so they must be set here before
		// the Spring context reads its settings.
		System.setProperty("spring.http.proxy.svc.target-url", target);
		System.setProperty("spring.http.proxy.plain.target-url", target);
		Path store = Files.createTempDirectory("proxy").resolve("tls.p12");
		// Runs keytool to create an RSA key pair under CN=localhost in a new keystore with
		// password "secret"; waitFor blocks until the file exists, because the next lines load it.
		new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-keyalg", "RSA",
				"-dname", "CN=localhost", "-keystore", store.toString(), "-storepass", "secret").inheritIO().start().waitFor();
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(KeyStore.getInstance(store.toFile(), "secret".toCharArray()), "secret".toCharArray());
		SSLContext sslContext = SSLContext.getInstance("TLS");
		// Null trust managers and random source make the context use the defaults; only the key
		// managers matter for a server.
		sslContext.init(keyManagers.getKeyManagers(), null, null);
		HttpsServer tls = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		tls.setHttpsConfigurator(new HttpsConfigurator(sslContext));
		tls.createContext("/", handler);
		tls.start();
		System.setProperty("spring.http.proxy.tls.target-url", "https://127.0.0.1:" + tls.getAddress().getPort() + "/");
	}

	/** 应用的回调: 在转发前给 svc 以外的路由设置 cookie, 并信任 tls 后端的自签名证书 */
	static class CookieCallback implements ProxyCallback {
		@Override
		public void exec(HttpRequest request, ProxyDto proxyDto, HttpServletRequest servletRequest, HttpServletResponse servletResponse) {
			// The svc route gets no callback cookie, so its forwarded Cookie header holds only
			// what the client sent.
			if (!"/svc/**".equals(proxyDto.getServletUrl())) {
				request.header("Cookie", "gw=" + proxyDto.getServletUrl());
			}
			if (request.getConnection() instanceof HttpsURLConnection) {
				request.trustAllCerts().trustAllHosts();
			}
		}
	}

	java.net.http.HttpRequest.Builder request(String path) {
		return java.net.http.HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path));
	}

	HttpResponse<String> send(java.net.http.HttpRequest.Builder request) throws Exception {
		// A fresh client per call, with the whole answer read as a String.
		return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	@Test
	void routesFromSettings() {
		assertThat(proxyFilter.getProxy("svc").getTargetUrl()).isEqualTo(target);
		assertThat(proxyFilter.getProxy("svc").getPathRewriteTarget()).isEqualTo("/v1");
		assertThat(proxyFilter.getProxy("plain").getServletUrl()).isEqualTo("/plain/**");
		assertThat(proxyFilter.getProxy("plain").getLoggingEnabled()).isTrue();
		// The broken route has an empty target-url, and the test expects no route to be built from
		// it.
		assertThat(proxyFilter.getProxy("broken")).isNull();
	}

	@Test
	void forwardsGetWithRewriteAndCopiesAnswer() throws Exception {
		HttpResponse<String> response = send(request("/svc/items/svc?q=1").header("X-Test", "t"));
		// The rewrite swaps the leading /svc for /v1: "/svc/items/svc?q=1" becomes
		// "/v1/items/svc?q=1", leaving the later "svc" and the query string unchanged.
		assertThat(SEEN.get("uri")).isEqualTo("GET /v1/items/svc?q=1");
		assertThat(SEEN.get("header")).isEqualTo("t");
		assertThat(response.statusCode()).isEqualTo(202);
		assertThat(response.headers().allValues("X-Backend")).containsExactlyInAnyOrder("yes", "too");
		assertThat(response.body()).isEqualTo("from backend");
	}

	@Test
	void forwardsPostAndPutBody() throws Exception {
		HttpResponse<String> response = send(request("/plain/form").header("Content-Type", "application/x-www-form-urlencoded")
				.POST(java.net.http.HttpRequest.BodyPublishers.ofString("a=1&b=2")));
		assertThat(response.statusCode()).isEqualTo(202);
		// The plain route has no rewrite, so the path is forwarded unchanged.
		assertThat(SEEN.get("uri")).isEqualTo("POST /plain/form");
		assertThat(SEEN.get("body")).isEqualTo("a=1&b=2");
		// PUT without a Content-Type header, checking the body is still forwarded.
		send(request("/plain/form").PUT(java.net.http.HttpRequest.BodyPublishers.ofString("c=3")));
		assertThat(SEEN.get("uri")).isEqualTo("PUT /plain/form");
		assertThat(SEEN.get("body")).isEqualTo("c=3");
	}

	@Test
	void notModifiedHasNoBody() throws Exception {
		// The backend answers any path ending in /cached with 304 and no body.
		HttpResponse<String> response = send(request("/plain/cached"));
		assertThat(response.statusCode()).isEqualTo(304);
		assertThat(response.body()).isEmpty();
	}

	@Test
	void unmatchedPathGoesToTheApp() throws Exception {
		// Cleared first so an empty map afterwards proves the backend was never called.
		SEEN.clear();
		HttpResponse<String> response = send(request("/broken/x"));
		assertThat(response.statusCode()).isEqualTo(404);
		// The JSON body holding the request path shows that the app's own 404 answered, not the
		// backend.
		assertThat(response.body()).contains("\"path\":\"/broken/x\"");
		assertThat(SEEN).isEmpty();
	}

	@Test
	void incomingCookieIsAppendedToCallbackCookieOrSentAlone() throws Exception {
		send(request("/plain/c").header("Cookie", "a=b"));
		assertThat(SEEN.get("cookie")).isEqualTo("gw=/plain/**;a=b");
		// The 202 shows the HTTPS forward got past the self-signed certificate once the callback
		// had relaxed the checks.
		assertThat(send(request("/tls/c").header("Cookie", "a=b")).statusCode()).isEqualTo(202);
		assertThat(SEEN.get("cookie")).isEqualTo("gw=/tls/**;a=b");
		send(request("/svc/c").header("Cookie", "a=b"));
		assertThat(SEEN.get("cookie")).isEqualTo("a=b");
	}

	@Test
	void routesAtRunTime() throws Exception {
		ProxyDto proxyDto = new ProxyDto();
		proxyDto.setServletUrl("/live/**");
		proxyDto.setTargetUrl(target + "v2/");
		proxyFilter.putProxy("live", proxyDto);
		assertThat(send(request("/live/a")).statusCode()).isEqualTo(202);
		assertThat(SEEN.get("uri")).isEqualTo("GET /v2/live/a");
		assertThat(proxyFilter.getProxy("live")).isSameAs(proxyDto);
		// The route can also be found by its target URL.
		assertThat(proxyFilter.getProxyForUrl(target + "v2/")).isSameAs(proxyDto);
		assertThat(proxyFilter.getAllProxy()).anyMatch(entry -> entry.getValue() == proxyDto);
		proxyFilter.removeProxy("live");
		// Once the route is removed, the same request gets the app's 404 again.
		assertThat(send(request("/live/a")).statusCode()).isEqualTo(404);
		assertThat(proxyFilter.getProxy("live")).isNull();
	}

}
