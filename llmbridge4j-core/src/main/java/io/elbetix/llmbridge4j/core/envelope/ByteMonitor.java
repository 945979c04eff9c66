/*
 * Counts streamed string elements and their UTF-8 byte total, and records nanosecond timestamps at
 * subscription, at the first element and at the latest element. Callers are expected to call
 * onSubscribe, then onElement per element, then onTerminate. summary refuses to run before
 * termination and derives time-to-first-byte and duration from the subscribe timestamp.
 */
package io.elbetix.llmbridge4j.core.envelope;

public final class ByteMonitor {

    private long elementCount;
    private long totalBytes;
    private long subscribeNanos;
    private long firstElementNanos;
    private long lastElementNanos;
    private volatile boolean terminated;

    void onSubscribe() {
        subscribeNanos = System.nanoTime();
    }

    void onElement(String element) {
        long now = System.nanoTime();
        if (elementCount == 0) {
            firstElementNanos = now;
        }
        lastElementNanos = now;
        elementCount++;
        totalBytes += utf8Length(element);
    }

    void onTerminate() {
        terminated = true;
    }

    public long elementCount() {
        return elementCount;
    }

    public long totalBytes() {
        return totalBytes;
    }

    public boolean isTerminated() {
        return terminated;
    }

    public ByteAccountingSummary summary() {
        if (!terminated) {
            throw new IllegalStateException("stream not yet terminated");
        }
        // With no elements, both timings are reported as 0 instead of subtracting from unset
        // timestamps. Example: subscribe at 100, first element at 150 and last at 400 give a ttfb
        // of 50 and a duration of 300.
        long ttfb = elementCount > 0 ? firstElementNanos - subscribeNanos : 0L;
        long duration = elementCount > 0 ? lastElementNanos - subscribeNanos : 0L;
        return new ByteAccountingSummary(elementCount, totalBytes, ttfb, duration);
    }

    /**
     * Sizes each char without encoding the string. Below 0x80 costs 1 byte and below 0x800 costs
     * 2. A valid surrogate pair costs 4 and skips its low half. Anything else, lone surrogates
     * included, costs 3. So "é" plus one emoji pair gives 2 + 4 = 6.
     */
    private static long utf8Length(String s) {
        long bytes = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < 0x80) {
                bytes += 1;
            } else if (c < 0x800) {
                bytes += 2;
            } else if (Character.isHighSurrogate(c) && i + 1 < s.length() && Character.isLowSurrogate(s.charAt(i + 1))) {
                bytes += 4;
                i++;
            } else {
                bytes += 3;
            }
        }
        return bytes;
    }
}
