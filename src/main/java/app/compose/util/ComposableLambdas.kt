// RecomposeScopeImpl and ComposableLambdaImpl are internal to the Compose runtime.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.compose.util

import androidx.compose.runtime.Composer
import androidx.compose.runtime.RecomposeScope
import androidx.compose.runtime.RecomposeScopeImpl
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.internal.ComposableLambdaImpl

/**
 * Remembers a [ComposableLambda] instance in [composer] inside the group [key].
 *
 * The instance is created on first use and stored as the group's remembered value. Later
 * calls reuse the stored instance. Its block is replaced with [block] on every call.
 *
 * @param composer The composer that stores the instance.
 * @param key The key of the group that holds the instance.
 * @param tracked Passed to the instance when it is created.
 * @param block The content of the lambda.
 * @return The remembered [ComposableLambda] instance.
 */
fun rememberComposableLambda(composer: Composer, key: Int, tracked: Boolean, block: Any): ComposableLambda {
	composer.startReplaceableGroup(key)
	val remembered = composer.rememberedValue()
	// Composer.Empty means this group has nothing remembered yet, so only the first composition
	// creates and stores an instance.
	val lambda = if (remembered === Composer.Empty) {
		ComposableLambdaImpl(key, tracked).also { composer.updateRememberedValue(it) }
	} else {
		remembered as ComposableLambdaImpl
	}
	// Reusing the stored instance keeps its identity stable across recompositions, while its
	// content always follows the latest block.
	lambda.update(block)
	composer.endReplaceableGroup()
	return lambda
}

/**
 * Creates a new [ComposableLambda] without a composer, so nothing is remembered.
 *
 * @param key The key identifying this lambda.
 * @param tracked Passed to the new instance.
 * @param block The lambda content.
 * @return A new [ComposableLambda] instance holding [block].
 */
fun composableLambdaWithoutComposer(key: Int, tracked: Boolean, block: Any): ComposableLambda =
	ComposableLambdaImpl(key, tracked).apply { update(block) }


/** Shifts [value] left by three bits for each step of [count] modulo ten, plus one bit. */
fun bitShift(value : Int, count : Int) = value shl ((count % 10) * 3 + 1)

/**
 * Example: count 12 gives 12 % 10 = 2, a shift of 2 * 3 + 1 = 7 bits, so bitShiftOfOne(12) is 128
 * and bitShiftOfTwo(12) is 256.
 */
fun bitShiftOfOne(count: Int) = bitShift(1, count)
fun bitShiftOfTwo(count: Int)= bitShift(2, count)

/**
 * Returns true when this scope is null, or when both scopes are [RecomposeScopeImpl]s and
 * this scope is no longer valid, equals [other] or has the same anchor as [other].
 *
 * @param other The [RecomposeScope] to compare this scope with.
 */
fun RecomposeScope?.canRecompose(other: RecomposeScope) =
	if (this != null) {
		if (this is RecomposeScopeImpl && other is RecomposeScopeImpl) {
			if (!this.valid || this == other || this.anchor == other.anchor) {
				true
			} else false
		}
		else false
	}
	else true
