/*
 * Holds an error as a code string paired with a message string.
 */
package app.filesystem

data class ErrorInfo(
    val code: String,
    val message: String,
)
