package app.serial;

import java.util.Date;

import org.jetbrains.annotations.Nullable;

/**
 * Date that additionally stores nanoseconds
 * and keeps equals() and hashCode() consistent
 * between NanoDate instances.
 */
public final class NanoDate extends Date {
	public final long nanos;

	public NanoDate(long nanos) {
		// Integer division keeps only whole milliseconds for Date, so 1_500_000 nanos gives 1 ms.
		super(nanos / 1000000);
		this.nanos=nanos;
	}

	/**
	 * Construct with current system time; the argument is ignored.
	 */
	public NanoDate(int ignored) {
		this(NanoClock.Source.nowNanos());
	}

	public NanoDate() {
    // The int literal resolves to NanoDate(int), so this stamps the current time, not zero.
    this(0);
  }

	/**
	 * A nanosecond clock based on System.nanoTime(), offset so that
	 * its values are roughly in sync with the millisecond system clock.
	 */
	public static final class NanoClock {
		/**
		 * Computed once at class load; later wall-clock changes do not shift nowNanos().
		 */
		public static final long epochOffsetNanos = System.currentTimeMillis() * 1000000 - System.nanoTime();
		public static int sequence =0;

		public static final class Source {
			public static long nowNanos() {
				return System.nanoTime() + epochOffsetNanos;
			}
		}
	}

	@Override
	public boolean equals(@Nullable Object other) {
		if (other instanceof NanoDate) {
			return ((NanoDate)other).nanos == this.nanos;
		} else if (other instanceof Date) {
			// Equals a plain Date only with no sub-millisecond part: 1_500_000 nanos differs from
			// Date(1).
			return super.equals(other) && this.nanos % 1000000 == 0;
		} else {
			return false;
		}

	}

	@Override
	public int hashCode() {
			return super.hashCode() * 31 + Long.hashCode(this.nanos);
	}
}
