/*
 * Exception carrying an HTTP status code with its error message.
 */
package com.bralerex.disp.api

class ApiException(val httpCode: Int, override val message: String) : Exception(message)
