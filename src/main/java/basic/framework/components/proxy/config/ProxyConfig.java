/*
 * Registers a Properties bean for the proxy filter, holding environment properties under the
 * spring.http.proxy. prefix with the prefix removed, gathered from map-backed and
 * Properties-backed sources; the package scan picks up the filter itself.
 */
package basic.framework.components.proxy.config;

import java.util.Arrays;
import java.util.Properties;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.PropertySource;
import org.springframework.web.context.support.StandardServletEnvironment;

/**
 * 代理配置
 *
 */
@Configuration
@ComponentScan("basic.framework.components.proxy")
public class ProxyConfig {

    @Bean
    public Properties proxyProperties(StandardServletEnvironment environment) {
        Properties properties = new Properties();
        // Sources are visited in the environment's precedence order, and putIfAbsent keeps the
        // first value found, so a key in a higher-priority source wins.
        environment.getPropertySources().forEach(propertySource -> {
            if (propertySource instanceof MapPropertySource) {
				Arrays.asList(((MapPropertySource) propertySource).getPropertyNames()).forEach(property -> {
					if (property.startsWith("spring.http.proxy.")) {
						// Example: spring.http.proxy.api.target-url is stored as api.target-url.
						properties.putIfAbsent(property.replace("spring.http.proxy.", ""), propertySource.getProperty(property));
					}
				});
            }
			// A PropertiesPropertySource is also a MapPropertySource, so its keys were already
			// seen above and putIfAbsent makes this pass a no-op for them.
			if (propertySource.getSource() instanceof Properties) {
				((Properties) propertySource.getSource()).stringPropertyNames().forEach(property -> {
					if (property.startsWith("spring.http.proxy.")) {
						properties.putIfAbsent(property.replace("spring.http.proxy.", ""), propertySource.getProperty(property));
					}
				});
			}
        });
        return properties;
    }

}
