// Stand-in for ARCore's AugmentedImageDatabase: only its type is used (the config sets it to null).
package com.google.ar.core

class AugmentedImageDatabase
