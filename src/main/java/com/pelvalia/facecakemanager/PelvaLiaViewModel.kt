package com.pelvalia.facecakemanager

/**
 * File-private, so it is visible only inside PelvaLiaViewModel.kt.
 */
private const val BROWS_FOLDER = "abh"
