/*
 * Runs suspending blocks one at a time, using a priority rule. A new caller cancels the current
 * mutation's job if its priority is at least as high; otherwise the new caller is rejected with
 * CancellationException. The current mutation sits in an atomic reference, and the Mutex makes the
 * newcomer wait until the cancelled block releases.
 */
package app.mutation

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import app.mutation.l_2

class MutatorMutex {
    private val current = AtomicReference<Mutation?>(null)
    private val mutex = Mutex()

    /**
     * If another caller replaced the current mutation between `get` and `compareAndSet`, the loop
     * retries with the new value.
     */
    private fun enqueue(mutation: Mutation) {
        while (true) {
            val oldMutation = current.get()
            if (oldMutation != null && !mutation.isAtLeastAsHighAs(oldMutation)) {
                throw CancellationException("Current mutation had a higher priority")
            }
            if (current.compareAndSet(oldMutation, mutation)) {
                oldMutation?.cancel()
                break
            }
        }
    }

    suspend fun <T, R> mutateWith(
        owner: T,
        priority: l_2,
        block: suspend T.() -> R
    ): R =
        coroutineScope {
            // Binding to the scope's job means cancelling this mutation stops the block and its
            // children.
            val job = Mutation(priority, coroutineContext[Job]!!)
            enqueue(job)

            mutex.lock()
            try {
                owner.block()
            } finally {
                // This clears the reference only if it still holds this mutation, so a newer
                // mutation that replaced it keeps its place.
                current.compareAndSet(job, null)
                mutex.unlock()
            }
        }

    private class Mutation(
        private val priority: l_2,
        private val job: Job
    ) {
        fun isAtLeastAsHighAs(other: Mutation): Boolean {
            return priority >= other.priority
        }

        fun cancel() {
            job.cancel()
        }
    }
}
