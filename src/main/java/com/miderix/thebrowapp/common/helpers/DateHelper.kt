/*
 * Turns yyyy-MM-dd strings into dates through one lazily built, shared US-locale formatter.
 */
package com.miderix.thebrowapp.common.helpers

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

const val DATE_FORMAT = "yyyy-MM-dd"

val dbSdf by lazy {
    SimpleDateFormat(DATE_FORMAT, Locale.US)
}

fun String.parseDate(): Date = dbSdf.parse(this) ?: Date()
