/*
 * Lists five eyebrow stencil shapes, each with a fixed length and width.
 */
package com.miderix.thebrowapp.data.model.augmentation

enum class Stencil(val length: Float, val width: Float) {
    SLIM_HIGH_ARCH(3.4813187f, 0.9f),
    HIGH_ARCH(3.2686048f, 1.068f),
    MEDIUM_ARCH(3.4610295f, 0.966f),
    FULL_ARCH(4.035811f, 1.139f),
    PETITE_ARCH(3.0980768f, 0.91f)
}
