/*
 * Exception for a missing sku list; its message may be null.
 */
package com.pelvalia.facecakemanager

class NoSKUsException(message: String?): Exception(message)
