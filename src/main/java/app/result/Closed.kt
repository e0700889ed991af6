/*
 * Failed result with an optional cause; equal causes give equal instances, and a null cause hashes
 * to 0.
 */
package app.result

class Closed(
    @JvmField
    public val cause: Throwable?
): FailedResult()  {
    public override fun equals(other: Any?): Boolean = other is Closed && cause == other.cause
    public override fun hashCode(): Int = cause.hashCode()
    public override fun toString(): String = "Closed($cause)"
}
