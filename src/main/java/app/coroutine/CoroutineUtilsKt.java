/*
 * Starts and resumes coroutines through their dispatcher with cancellation support, and routes any
 * exception thrown while doing so to a given continuation. Each start or resume helper catches the
 * throwable, resumes that continuation with it as a failure and then rethrows it. The rethrow uses
 * an unchecked cast, so checked exceptions need no declaration.
 */
package app.coroutine;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.internal.DispatchedContinuationKt;

public final class CoroutineUtilsKt {
   public static final void resumeWithException(Continuation $this$resumeWithException, Throwable exception) {
      failWith($this$resumeWithException, exception);
   }

   // resumes the continuation with the failure and then rethrows it
   private static final void failWith(Continuation $this$failWith, Throwable exception) {
      Result.Companion companion = Result.Companion;
      $this$failWith.resumeWith(ResultKt.createFailure(exception));
      throw CoroutineUtilsKt.<RuntimeException>sneakyThrow(exception);
   }

   public static final <R, T> void startCoroutineCancellable(Function2<? super R, ? super Continuation<? super T>, ? extends Object> $this$startCoroutineCancellable, R receiver, Continuation<? super T> completion, Function1<? super Throwable, Unit> onCancellation) {
      try {
         // Creates the coroutine for the suspend function with its receiver and completion, then
         // wraps it with the context's interceptor so the first step runs on the dispatcher.
         Continuation intercepted = IntrinsicsKt.intercepted(IntrinsicsKt.createCoroutineUnintercepted($this$startCoroutineCancellable, receiver, completion));
         Result.Companion companion = Result.Companion;
         DispatchedContinuationKt.resumeCancellableWith(intercepted, Unit.INSTANCE, onCancellation);
      } catch (Throwable e) {
         resumeWithException(completion, e);
      }

   }

   public static void startCoroutineCancellable$default(Function2 function, Object receiver, Continuation completion, Function1 onCancellation, int mask, Object marker) {
      // Bit 4 of mask means the caller left onCancellation out, so it becomes null.
      if ((mask & 4) != 0) {
         onCancellation = null;
      }

      startCoroutineCancellable(function, receiver, completion, onCancellation);
   }

   public static final void resumeCancellable(Continuation<? super Unit> $this$resumeCancellable, Continuation<?> fromCont) {
      try {
         Continuation intercepted = IntrinsicsKt.intercepted($this$resumeCancellable);
         Result.Companion companion = Result.Companion;
         DispatchedContinuationKt.resumeCancellableWith(intercepted, Unit.INSTANCE, null);
      } catch (Throwable e) {
         resumeWithException(fromCont, e);
      }

   }

   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
