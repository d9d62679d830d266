package com.miderix.thebrowapp.common

/**
 * Marks code pieces that should not be covered by unit tests
 * ( like UI etc. )
 */
@Retention(AnnotationRetention.RUNTIME)
annotation class ExcludeFromCodeCoverage
