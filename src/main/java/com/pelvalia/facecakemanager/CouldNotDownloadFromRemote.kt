/*
 * Exception for a failed remote download; its message may be null.
 */
package com.pelvalia.facecakemanager

class CouldNotDownloadFromRemote(message:String?): Exception(message)
