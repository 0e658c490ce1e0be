/**
 * Holds a label, a value and an extra text for one item, plus its style flags and id. setTexts
 * clears all three buffers and refills them, wrapping label and value at width 9999 unless style
 * bit 2 is set. trimText later reduces the extra text to its first line for display.
 */
public final class TextWrapper
{
	public StringBuffer labelText;
	public StringBuffer valueText;
	public StringBuffer extraText;
	public int flags;
	public int itemId;

	public static int version = 1;

	public TextWrapper()
	{
		labelText = new StringBuffer(25);
		valueText = new StringBuffer(14);
		extraText = new StringBuffer(40);
	}

	public final void setText(StringBuffer label, StringBuffer value, int style)
	{
		setTexts(label, value, style, 0, null);
	}

	//flag bit 2 keeps the text as given instead of wrapping it
	public final void setTexts(StringBuffer label, StringBuffer value, int style, int id, StringBuffer extra)
	{
		labelText.setLength(0);
		valueText.setLength(0);
		extraText.setLength(0);

		if(label != null && label.length() > 0)
		{
			if((style & 2) != 0)
				labelText.append(label);
			else
				StringUtil.wrapText(label, 9999, labelText);
		}
		if(value != null && value.length() > 0)
		{
			if((style & 2) != 0)
				valueText.append(value);
			else
				StringUtil.wrapText(value, 9999, valueText);
		}
		if(extra != null && extra.length() > 0 )
		{
			extraText.append(extra);
		}

		flags = style;
		itemId = id;
	}

	public final void trimText(StringBuffer output)
	{
		int textWidth = MainCanvas.wrapWidth;
		String text;
		boolean[] overflow;

		overflow = new boolean[1];
		overflow[0] = false;
		if((flags & 2) != 0)
			text = new String(extraText);
		else
		{
			// The shared MainCanvas.textBuffer is overwritten here.
			MainCanvas.textBuffer.setLength(0);
			StringUtil.wrapTextFrom(extraText, textWidth, MainCanvas.textBuffer, 0, '\n', overflow);
			text = MainCanvas.textBuffer.toString();
		}

		int newlines = 1;
		int i = 0;
		int length = text.length();

		// Only the first newline is looked for, so newlines ends as 1 or 2 and length marks the
		// end of the first line.
		if((i = text.indexOf('\n',i)) != -1)
		{
			length = i;
			newlines++;
		}

		if(length == 0)
		{
			output.setLength(0);
			return;
		}
		length--;

		// A first line ending in a hyphen is cut back to its last space, if one exists after index
		// 0.
		if( newlines > 1 && text.charAt(length) == '-' )
		{
			for(i = length; i > 0 &&
				text.charAt(i) != ' ' && text.charAt(i) != '\n'; i--)
			{
			}
			if(i != 0)
				length = i;
		}
		while(length >= 0 && (text.charAt(length) == ' ' || text.charAt(length) == '.' ||
			  text.charAt(length) == ',' || text.charAt(length) == '\n'))
		{
			if(text.charAt(length) == '\n')
				newlines--;
			length--;
		}
		// When more lines follow, the character just after the kept text becomes \177 and is
		// included: "Sword of fire,\nmore" yields "Sword of fire" followed by that mark.
		if(newlines > 1)
		{
			length++;
			StringBuffer marked = new StringBuffer(text);
			marked.setCharAt(length,'\177');
			text = marked.toString();
		}
		output.setLength(0);
		output.append(text.substring(0,length+1));
	}

}
