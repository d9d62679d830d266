package com.pelvalia.facecakemanager

private const val TAG = "PelvaLiaFilament"
private const val kNearPlane = 1.0
private const val kFarPlane = 10000.0
private const val kFovDegrees = 60.0
private const val kAperture = 16f
/**
 * This is 1/125 s, about 0.008 seconds per exposure.
 */
private const val kShutterSpeed = 1.0f / 125.0f
private const val kSensitivity = 100.0f
