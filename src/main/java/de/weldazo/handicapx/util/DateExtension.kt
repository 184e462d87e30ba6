/*
 * Formats epoch-millisecond timestamps as day.month.year strings in the default locale.
 */
package de.weldazo.handicapx.util

import java.text.SimpleDateFormat
import java.util.Locale

fun Long.toFormattedDate() = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(this)
