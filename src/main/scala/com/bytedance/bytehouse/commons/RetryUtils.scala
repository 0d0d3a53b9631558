/*
 * Retries a by-name computation, taking the wait between tries and the try limit as implicits. A
 * FiniteDuration or an Int in scope converts to these.
 */
package com.bytedance.bytehouse.commons

import scala.annotation.tailrec
import scala.concurrent.duration.FiniteDuration
import scala.language.implicitConversions
import scala.util.{Failure, Success, Try}

object RetryUtils {

  trait DelayLike extends Serializable {
    def delayAfter(failedAttempts: Int): FiniteDuration
  }

  object DelayLike {
    implicit def fixed(delay: FiniteDuration): DelayLike = (_: Int) => delay
  }

  final case class FiniteAttempt(attempts: Int)

  object FiniteAttempt {
    implicit def of(attempts: Int): FiniteAttempt = FiniteAttempt(attempts)
  }

  def retrying[T](f: => T)(implicit delay: DelayLike, attempts: FiniteAttempt): T = {
    @tailrec
    def attempt(failed: Int): T = Try(f) match {
      case Success(value) => value
      // attempts counts every try, the first included. With 3, f runs up to three times, sleeping
      // delayAfter(1) and then delayAfter(2), and the third failure is rethrown. With 0 or 1, the
      // first failure is thrown at once.
      case Failure(_) if failed + 1 < attempts.attempts =>
        Thread.sleep(delay.delayAfter(failed + 1).toMillis)
        attempt(failed + 1)
      case Failure(e) => throw e
    }
    attempt(0)
  }

}
