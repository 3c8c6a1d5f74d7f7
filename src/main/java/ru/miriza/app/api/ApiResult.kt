/*
 * Carries either a success value or an HTTP error.
 */
package ru.miriza.app.api

sealed interface ApiResult<out T> {
    data class Ok<T>(val value: T) : ApiResult<T>
    /**
     * Typed Nothing so that, through out T, Err fits any ApiResult.
     */
    data class Err(val httpCode: Int, val code: String, val message: String) : ApiResult<Nothing>
}
