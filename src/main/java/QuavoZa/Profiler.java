/*
 * Debug counters and timers of the canvas, kept for a debugger to read: count adds one to a
 * counter, begin and end add the milliseconds between them to a timer, and reset clears one id or
 * all of them.
 */
package QuavoZa;

public final class Profiler
{
    public static int[] counts = new int[8];
    public static long[] times = new long[8];
    private static long[] started = new long[8];

    public static void reset()
    {
        for(int i = 0; i < counts.length; i++)
            reset(i);
    }

    public static void reset(int id)
    {
        counts[id] = 0;
        times[id] = 0L;
    }

    public static void count(int id)
    {
        counts[id]++;
    }

    public static void begin(int id)
    {
        started[id] = System.currentTimeMillis();
    }

    public static void end(int id)
    {
        times[id] += System.currentTimeMillis() - started[id];
    }
}
