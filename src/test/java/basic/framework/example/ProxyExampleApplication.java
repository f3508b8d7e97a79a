/*
 * Minimal Spring Boot application that imports ProxyConfig so the proxy routes are set up from its
 * settings; the tests start it as their context.
 */
package basic.framework.example;

import basic.framework.components.proxy.config.ProxyConfig;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Import;

/**
 * 示例应用: 引入 ProxyConfig, 路由见 application.yml
 *
 */
@SpringBootApplication
@Import(ProxyConfig.class)
public class ProxyExampleApplication {

	/**
	 * Starts the application with the command-line arguments as Spring settings.
	 */
	public static void main(String[] args) {
		SpringApplication.run(ProxyExampleApplication.class, args);
	}

}
