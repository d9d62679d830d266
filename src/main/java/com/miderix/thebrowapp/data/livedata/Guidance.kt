/*
 * Models positioning hints that each carry a Float ratio, and handle forwards that ratio to the
 * callback for the current subclass.
 */
package com.miderix.thebrowapp.data.livedata

sealed class Guidance {
    class MoveUp(val ratio: Float) : Guidance()
    class MoveDown(val ratio: Float) : Guidance()
    class MoveLeft(val ratio: Float) : Guidance()
    class MoveRight(val ratio: Float) : Guidance()
    class InPositionYaw(val ratio: Float) : Guidance()
    class InPositionPitch(val ratio: Float) : Guidance()

    /**
     * Every callback defaults to null, so callers pass only the cases they care about; a hint
     * whose callback is omitted is silently dropped rather than failing.
     */
    fun handle(
        onMoveUp: ((Float) -> Unit)? = null,
        onMoveDown: ((Float) -> Unit)? = null,
        onMoveLeft: ((Float) -> Unit)? = null,
        onMoveRight: ((Float) -> Unit)? = null,
        onInPositionYaw: ((Float) -> Unit)? = null,
        onInPositionPitch: ((Float) -> Unit)? = null,
    ) {
        when (this) {
            is Guidance.MoveUp -> onMoveUp?.invoke(ratio)
            is Guidance.MoveDown -> onMoveDown?.invoke(ratio)
            is Guidance.MoveLeft -> onMoveLeft?.invoke(ratio)
            is Guidance.MoveRight -> onMoveRight?.invoke(ratio)
            is Guidance.InPositionYaw -> onInPositionYaw?.invoke(ratio)
            is Guidance.InPositionPitch -> onInPositionPitch?.invoke(ratio)
        }
    }
}
