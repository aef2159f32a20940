/*
 * Serves the browser interface with functional WebFlux routes. Two exact GET routes return the
 * packaged index.html page, and one resource route serves any other file under /ui from the
 * classpath ui folder.
 */
package com.example.ctrl891.config

import org.springframework.beans.factory.annotation.Value
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.core.io.ClassPathResource
import org.springframework.core.io.Resource
import org.springframework.http.MediaType
import org.springframework.web.reactive.function.server.RequestPredicates
import org.springframework.web.reactive.function.server.RouterFunction
import org.springframework.web.reactive.function.server.RouterFunctions
import org.springframework.web.reactive.function.server.ServerResponse

/**
 * router configuration serving the browser interface under /ui
 */
@Configuration
class GlobalWebConfig {

	/**
	 * The predicate matches only the exact path /ui, so this route and indexRouter2 are both
	 * needed to serve the page with and without the trailing slash.
	 */
	@Bean
	fun indexRouter(@Value("classpath:/ui/index.html") indexHtml: Resource): RouterFunction<ServerResponse?>? {
		return RouterFunctions.route(RequestPredicates.GET("/ui")) { request ->
			ServerResponse.ok()
				.contentType(MediaType.TEXT_HTML)
				.bodyValue(indexHtml)
		}
	}

	@Bean
	fun indexRouter2(@Value("classpath:/ui/index.html") indexHtml: Resource): RouterFunction<ServerResponse?>? {
		return RouterFunctions.route(RequestPredicates.GET("/ui/")) { request ->
			ServerResponse.ok()
				.contentType(MediaType.TEXT_HTML)
				.bodyValue(indexHtml)
		}
	}

	@Bean
    fun imgRouter(): RouterFunction<ServerResponse?> {
		return RouterFunctions
			.resources("/ui/**", ClassPathResource("ui/"))
	}

}
