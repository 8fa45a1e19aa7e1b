/*
 * Runs an Animation one frame at a time inside a suspend call. Each frame is copied into an
 * AnimationState and passed to a callback through an AnimationScope. animate builds the scope
 * either at a given start time or at the first frame it waits for. It then loops on awaitFrame
 * while the scope is running. Every frame goes through advanceAnimation, which computes value and
 * velocity from play time and copies them into the state with copyValuesToState. On cancellation
 * the scope is stopped and the exception is rethrown.
 */
package app.animation

import androidx.compose.runtime.withFrameNanos
import java.util.concurrent.CancellationException

suspend fun <T, V : AnimationVector> animate(
    state: AnimationState<T, V>,
    anim: Animation<T, V>,
    startTime: Long,
    callback: ((AnimationScope<T, V>) -> Unit)
) {
    // Start value and velocity are sampled at play time 0, before any frame, so both branches
    // below seed the scope with the same values.
    val startValue = anim.getValueFromNanos(0)
    val startVelocity = anim.getVelocityVectorFromNanos(0)

    // Assigned only after the first frame has been applied; still null if cancelled before that
    var scope: AnimationScope<T, V>? = null

    try {
        // With a known start time, the first frame is applied at once at that time without
        // suspending; otherwise the start time becomes the timestamp of the first frame awaited.
        if (startTime != AnimationConstants.UnspecifiedTime) {
            scope = AnimationScope(
                initialValue = startValue,
                typeConverter = anim.typeConverter,
                initialVelocityVector = startVelocity,
                lastFrameTimeNanos = startTime,
                targetValue = anim.targetValue,
                startTimeNanos = startTime,
                isRunning = true
            ) {
                // The trailing lambda given to the scope only marks the shared state as not
                // running.
                state.isRunning = false
            }.apply {
                advanceAnimation(
                    this,
                    frameTime = startTime,
                    anim,
                    state,
                    callback
                )
            }
        } else {
            awaitFrame(anim) { time ->
                scope = AnimationScope(
                    initialValue = startValue,
                    typeConverter = anim.typeConverter,
                    initialVelocityVector = startVelocity,
                    lastFrameTimeNanos = time,
                    targetValue = anim.targetValue,
                    startTimeNanos = time,
                    isRunning = true
                ) {
                    state.isRunning = false
                }.apply {
                    advanceAnimation(
                        this,
                        frameTime = time,
                        anim,
                        state,
                        callback
                    )
                }
            }
        }
        // Frames repeat until advanceAnimation sees the animation finished. The !! holds because
        // both branches above assign scope before control reaches here.
        while (scope!!.isRunning) {
            awaitFrame(anim) { frameTime ->
                advanceAnimation(scope!!, frameTime, anim, state, callback)
            }
        }
    } catch (e: CancellationException) {
        scope?.isRunning = false
        // The state is marked stopped only if its frame time still equals this scope's. For
        // example, both at 500 clears it, while a state at 700 is left running. A null scope never
        // matches, so the state is untouched.
        if (scope?.lastFrameTimeNanos == state.lastFrameTimeNanos) {
            state.isRunning = false
        }
        throw e
    }
}

/**
 * Writes every field of the scope into the state; velocity is copied into the state's existing
 * vector rather than replacing it.
 */
internal fun <T, V : AnimationVector> AnimationScope<T, V>.copyValuesToState(
    state: AnimationState<T, V>
) {
    state.value = value
    state.velocityVector.copyFrom(velocityVector)
    state.finishedTimeNanos = finishedTimeNanos
    state.lastFrameTimeNanos = lastFrameTimeNanos
    state.isRunning = isRunning
}

/**
 * Infinite animations wait through withInfiniteAnimationFrameNanos and finite ones through
 * withFrameNanos; either way onFrame gets the frame time in nanoseconds and its result is
 * returned.
 */
private suspend fun <T, V : AnimationVector, R> awaitFrame(
    anim: Animation<T, V>,
    onFrame: (Long) -> R
) = if (anim.isInfinite) {
    withInfiniteAnimationFrameNanos(onFrame)
} else {
    withFrameNanos { onFrame(it / 1L) }
}

private fun <T, V : AnimationVector> advanceAnimation(
    scope: AnimationScope<T, V>,
    frameTime: Long,
    anim: Animation<T, V>,
    state: AnimationState<T, V>,
    callback: ((AnimationScope<T, V>) -> Unit)
) {
    scope.lastFrameTimeNanos = frameTime
    // Play time is measured from the scope start: frame 1_016_000_000 with start 1_000_000_000
    // gives 16_000_000 ns.
    val playTime = frameTime - scope.startTimeNanos
    scope.value = anim.getValueFromNanos(playTime)
    scope.velocityVector = anim.getVelocityVectorFromNanos(playTime)
    // Once finished, the finish time is this frame's time and isRunning goes false, which ends the
    // loop in animate after this frame.
    if (anim.isFinishedFromNanos(playTime)) {
        scope.finishedTimeNanos = scope.lastFrameTimeNanos
        scope.isRunning = false
    }
    // The state is updated before the callback runs, so a callback that reads the state sees this
    // frame's values.
    scope.copyValuesToState(state)
    callback(scope)
}
