/*
 * Debug log of the canvas. Messages go to System.out only while enabled is set, which the pack
 * leaves off; formats take %d for a decimal and %h for a hex argument, the level argument is not
 * filtered, and nothing is ever drawn on the game.
 */
package QuavoZa;

import javax.microedition.lcdui.Graphics;

public final class Log
{
    public static boolean enabled = false;

    public static void trace(String msg)
    {
        write(msg);
    }

    public static void write(String msg)
    {
        if(enabled)
            System.out.println(msg);
    }

    public static void write(String fmt, int a, int b)
    {
        write(0, fmt, new int[] {a, b});
    }

    /**
     * An assertion: the message is logged when the condition fails.
     */
    public static void write(boolean condition, String msg)
    {
        if(!condition)
            write("ASSERT: " + msg);
    }

    /**
     * Called after each frame is drawn with the keys pressed in it; it draws nothing.
     */
    public static void write(Graphics g, int keys)
    {
    }

    public static void write(Exception exception, String msg)
    {
        write(msg + " : " + exception);
    }

    public static void write(Exception exception, String msg, String name)
    {
        write(exception, msg + name);
    }

    public static void write(Exception exception, String fmt, String name, int a)
    {
        if(enabled)
            write(exception, format(fmt, new int[] {a}) + name);
    }

    public static void write(int level, String msg)
    {
        write(msg);
    }

    public static void write(int level, String fmt, int a)
    {
        write(level, fmt, new int[] {a});
    }

    public static void write(int level, String fmt, int a, int b)
    {
        write(level, fmt, new int[] {a, b});
    }

    public static void write(int level, String fmt, int a, int b, int c)
    {
        write(level, fmt, new int[] {a, b, c});
    }

    public static void write(int level, String fmt, int a, int b, int c, int d)
    {
        write(level, fmt, new int[] {a, b, c, d});
    }

    public static void write(int level, String fmt, int a, int b, int c, int d, int e)
    {
        write(level, fmt, new int[] {a, b, c, d, e});
    }

    public static void write(int level, String fmt, int a, int b, int c, int d, int e, int f)
    {
        write(level, fmt, new int[] {a, b, c, d, e, f});
    }

    public static void write(int level, String fmt, int[] args)
    {
        if(enabled)
            write(format(fmt, args));
    }

    private static String format(String fmt, int[] args)
    {
        StringBuffer out = new StringBuffer();
        int next = 0;
        for(int i = 0; i < fmt.length(); i++)
        {
            char c = fmt.charAt(i);
            if(c == '%' && i + 1 < fmt.length() && next < args.length)
            {
                i++;
                out.append(fmt.charAt(i) == 'h' ? Integer.toHexString(args[next++]) : String.valueOf(args[next++]));
            } else
            {
                out.append(c);
            }
        }
        return out.toString();
    }
}
