/*
 * Sealed parent of the list row types, so a when over rows can be exhaustive.
 */
package com.miderix.thebrowapp.adapters.helper

sealed class ListItem
