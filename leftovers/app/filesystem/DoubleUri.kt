/*
 * Pairs two Uri2 values, fromUri and toUri, with data-class value equality.
 */
package app.filesystem

import app.filemodel.Uri2

data class DoubleUri(val fromUri: Uri2, val toUri: Uri2)
