/*
 * Runs the application start sequence when the Spring context is refreshed. It logs the server
 * address and port, then either runs the data generator and aborts, or initializes the injected
 * services in a fixed order. Audio setup is included only when feature.audio is true. It ends by
 * logging the browser interface URL built from the server properties.
 */
package com.example.ctrl891.config

import com.example.ctrl891.generator.GeneratorService
import com.example.ctrl891.generator.MenuService
import com.example.ctrl891.service.AudioService
import com.example.ctrl891.service.BatteryService
import com.example.ctrl891.service.CatService
import com.example.ctrl891.service.CoreService
import com.example.ctrl891.service.MessageService
import com.example.ctrl891.service.SerialService
import mu.KotlinLogging
import org.springframework.beans.factory.annotation.Value
import org.springframework.boot.autoconfigure.web.ServerProperties
import org.springframework.context.ApplicationListener
import org.springframework.context.ConfigurableApplicationContext
import org.springframework.context.event.ContextRefreshedEvent
import org.springframework.core.env.ConfigurableEnvironment
import org.springframework.stereotype.Component

@Component
class StartupApplicationListener(
	val coreService: CoreService,
	val catService: CatService,
	val serialService: SerialService,
	val menuService: MenuService,
	val messageService: MessageService,
	val batteryService: BatteryService,
	val audioService: AudioService,
	val configurableEnvironment: ConfigurableEnvironment,
	val ctx: ConfigurableApplicationContext,
	val serverProperties: ServerProperties,
	val generatorService: GeneratorService,
) : ApplicationListener<ContextRefreshedEvent> {

	private val logger = KotlinLogging.logger {}

	/**
	 * When the property is absent, the placeholder default makes this false, so generator mode
	 * must be switched on explicitly.
	 */
	@Value("\${runDataGenerator:false}")
	private val runDataGenerator: Boolean? = false

	@Value("\${feature.audio:false}")
	private val featureaudio: Boolean? = false

	override fun onApplicationEvent(event: ContextRefreshedEvent) {

		logger.info("Application init sequence start")

		logger.info("server.address=${serverProperties.address}")
		logger.info("server.port=${serverProperties.port}")


		if (runDataGenerator == true) {
			generatorService.generate()
			// Throwing right after generation ends this handler, so none of the service
			// initialization below runs in generator mode.
			throw (RuntimeException())
		}

		// coreService is initialized before the feature-dependent audio step and before every
		// other service.
		coreService.init()

		if (featureaudio == true) {
			// The devices are listed only after init, and both calls are skipped unless
			// feature.audio is exactly true.
			audioService.init()
			audioService.listDevices()
		}

		serialService.init()
		menuService.init()
		messageService.start()
		catService.start()
		batteryService.start()


		// Fallbacks keep the logged URL complete: a null address prints localhost and a null port
		// prints 8080, which is why both values are typed Any.
		val hostname: Any = serverProperties.address?.hostAddress ?: "localhost"
		val port: Any = serverProperties.port ?: "8080"

		logger.info("=========================")
		logger.info("browser interface started: http://$hostname:$port/ui/")
		logger.info("Application init sequence end")

	}


	/**
	 * list all propertySources
	 */
	@Suppress("unused")
	fun listPropertySources() {
		// A diagnostic helper that the start sequence never calls; it logs every property source
		// in the environment's search order.
		val propertySources = configurableEnvironment.propertySources
		for (ps in propertySources) {
			logger.info("PropertySource: $ps")
		}

	}
}
