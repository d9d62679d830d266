/*
 * Exception carrying the skus whose active version could not be checked.
 */
package com.pelvalia.facecakemanager

class CannotCheckActiveVersion(val skus:List<String>,
        message: String):Exception(message)
