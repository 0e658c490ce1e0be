/**
 * Builds strings from a pattern with numbered placeholders, using static state that all callers
 * share. setPattern starts a message and resets the argument count, each add call fills the next
 * slot, and format or getFormatted then expands the pattern. getFormatted reuses one buffer, so
 * each call overwrites the previous result.
 */
public final class TextFormatter
{
    public static int version = 1;

    private static String pattern;
    private static Object [] args = new Object [10];
	private static int [] intArgs = new int [10];
    private static int argCount;

    private static StringBuffer sharedBuffer = new StringBuffer (512);

    public static final void setPattern (String text)
    {
        pattern = text;
        argCount = 0;
    }

    public static final void addArg (StringBuffer buffer)
    {
		args [argCount++] = buffer;
    }

    public static final void addArg (String str)
    {
		args [argCount++] = str;
	}

	public static final void addIntArg (int value)
	{
		// A null object slot marks the slot as an integer for format, so a string left in this
		// slot by an earlier message cannot take precedence.
		args [argCount] = null;
		intArgs [argCount++] = value;
	}

    // Replaces %1..%9 with the added arguments and %% with a single '%'.
    public static final void format (StringBuffer buffer)
    {
        int pos = 0;
        int patternLength = pattern.length ();
        int i = 0;

        while ((pos = pattern.indexOf ('%', pos)) != -1)
        {
            if (pos != i) buffer.append (pattern.substring (i, pos));

            char ch = pattern.charAt (++pos);
            if (ch >= '1' && ch <= '9')
            {
                // %1 maps to slot 0. With pattern "Points %1" and addIntArg(7), the output is
                // "Points 7".
                int index = ch - '1';
				if (args [index] == null)
					buffer.append (intArgs [index]);
				else
					buffer.append (args [index]);
            }
            else if (ch == '%')
            {
                buffer.append ('%');
            }

            // Any other character after '%' is dropped together with the '%'.
            i = ++pos;
        }

        // Copies any literal text that follows the last placeholder.
        if (i != patternLength)
            buffer.append (pattern.substring (i));
    }

    public static final StringBuffer getFormatted ()
    {
        sharedBuffer.setLength (0);
        format (sharedBuffer);
        return sharedBuffer;
    }

    public static final String toFormattedString ()
    {
        return getFormatted ().toString ();
    }
}
