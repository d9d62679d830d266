package com.pelvalia.facecakemanager.mathutils

import com.google.android.filament.utils.Float3
import com.google.android.filament.utils.Float4

/**
 * Matrices come back as flat FloatArray values. A Float4 rotation selects the quaternion overload
 * and a Float3 rotation selects the Euler-angle overload, so the argument type decides how
 * rotation is read.
 */
public interface MathUtils {
    /**
     * Builds an SRT matrix.
     *
     * @param scale Scale vector
     * @param rotation Rotation quaternion
     * @param translation Translation vector
     */
    public fun buildMatrixFromSRT(
        scale: Float3,
        rotation: Float4,
        translation: Float3
    ): FloatArray

    /**
     * Builds an SRT matrix.
     *
     * @param scale Scale vector
     * @param rotation Rotation Euler angles
     * @param translation Translation vector
     */
    public fun buildMatrixFromSRT(
        scale: Float3,
        rotation: Float3,
        translation: Float3
    ): FloatArray

    /** Return an identity matrix. */
    public fun identity(): FloatArray
}
