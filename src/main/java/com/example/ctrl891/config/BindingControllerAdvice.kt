/*
 * Applies one binding setup to every controller's request data: fields are bound directly, and
 * incoming strings are trimmed.
 */
package com.example.ctrl891.config

import mu.KotlinLogging
import org.springframework.beans.propertyeditors.StringTrimmerEditor
import org.springframework.web.bind.WebDataBinder
import org.springframework.web.bind.annotation.InitBinder
import org.springframework.web.bind.annotation.RestControllerAdvice

@Suppress("unused")
@RestControllerAdvice
class BindingControllerAdvice {

	private val logger = KotlinLogging.logger {}

	@InitBinder
	fun initBinder(binder: WebDataBinder) {
		binder.initDirectFieldAccess()
		// StringTrimmerEditor(true) trims each bound String and turns a blank result into null, so
		// " " arrives as null rather than an empty string.
		binder.registerCustomEditor(String::class.java, StringTrimmerEditor(true))
	}


}
