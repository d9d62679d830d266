/*
 * Exception signalling that access to a model was denied.
 */
package com.pelvalia.facecakemanager

class ModelAccessDenied(message: String): Exception(message)
