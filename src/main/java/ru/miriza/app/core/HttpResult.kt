/*
 * Pairs a numeric HTTP status code with the response body as text.
 */
package ru.miriza.app.core

class HttpResult(val code: Int, val body: String)
