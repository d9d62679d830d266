// Stand-in for ARCore's CameraNotAvailableException: thrown when the camera input folder is named but missing.
package com.google.ar.core.exceptions

class CameraNotAvailableException(message: String? = null) : Exception(message)
