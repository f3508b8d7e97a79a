/*
 * Checks that when tags is set empty, the servlet-url and target-url placed directly under
 * spring.http.proxy still make one route, which the test expects under the key "single".
 */
package basic.framework.components.proxy.filter;

import static org.assertj.core.api.Assertions.assertThat;

import basic.framework.example.ProxyExampleApplication;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * 不带 tags 的单一路由
 *
 */
@SpringBootTest(classes = ProxyExampleApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
		"spring.http.proxy.tags=", "spring.http.proxy.servlet-url=/single/**", "spring.http.proxy.target-url=http://127.0.0.1:9/"})
class UntaggedRouteTest {

	@Autowired
	ProxyFilter proxyFilter;

	@Test
	void untaggedSettingsMakeOneRoute() {
		// Only the stored target is read; nothing is sent to port 9.
		assertThat(proxyFilter.getProxy("single").getTargetUrl()).isEqualTo("http://127.0.0.1:9/");
	}

}
