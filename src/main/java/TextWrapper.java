public final class TextWrapper
{
	public StringBuffer lineBuffer;
	public StringBuffer wordBuffer;
	public StringBuffer textBuffer;
	public int flags;
	public int lineIndex;

	public static int counter = 1;

	public TextWrapper()
	{
		lineBuffer = new StringBuffer(25);
		wordBuffer = new StringBuffer(14);
		textBuffer = new StringBuffer(40);
	}

	public final void setText(StringBuffer firstArg, StringBuffer secondArg, int totalFlags)
	{
		setTexts(firstArg, secondArg, totalFlags, 0, null);
	}

	//flag bit 2 keeps the text as given instead of wrapping it
	public final void setTexts(StringBuffer firstTextLine, StringBuffer nextTextLine, int textFlags, int idx, StringBuffer nextTextPage)
	{
		lineBuffer.setLength(0);
		wordBuffer.setLength(0);
		textBuffer.setLength(0);

		if(firstTextLine != null && firstTextLine.length() > 0)
		{
			if((textFlags & 2) != 0)
				lineBuffer.append(firstTextLine);
			else
				StringUtil.wrapText(firstTextLine, 9999, lineBuffer);
		}
		if(nextTextLine != null && nextTextLine.length() > 0)
		{
			if((textFlags & 2) != 0)
				wordBuffer.append(nextTextLine);
			else
				StringUtil.wrapText(nextTextLine, 9999, wordBuffer);
		}
		if(nextTextPage != null && nextTextPage.length() > 0 )
		{
			textBuffer.append(nextTextPage);
		}

		flags = textFlags;
		lineIndex = idx;
	}

	public final void trimText(StringBuffer output)
	{
		int textWidth = MainCanvas.wrapWidth;
		String inputtext;
		boolean[] temp;

		temp = new boolean[1];
		temp[0] = false;
		if((flags & 2) != 0)
			inputtext = new String(textBuffer);
		else
		{
			MainCanvas.textBuffer.setLength(0);
			StringUtil.wrapTextFrom(textBuffer, textWidth, MainCanvas.textBuffer, 0, '\n', temp);
			inputtext = MainCanvas.textBuffer.toString();
		}

		int newlines = 1;
		int i = 0;
		int length = inputtext.length();

		if((i = inputtext.indexOf('\n',i)) != -1)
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

		if( newlines > 1 && inputtext.charAt(length) == '-' )
		{
			for(i = length; i > 0 &&
				inputtext.charAt(i) != ' ' && inputtext.charAt(i) != '\n'; i--)
			{
			}
			if(i != 0)
				length = i;
		}
		while(length >= 0 && (inputtext.charAt(length) == ' ' || inputtext.charAt(length) == '.' ||
			  inputtext.charAt(length) == ',' || inputtext.charAt(length) == '\n'))
		{
			if(inputtext.charAt(length) == '\n')
				newlines--;
			length--;
		}
		if(newlines > 1)
		{
			length++;
			StringBuffer marked = new StringBuffer(inputtext);
			marked.setCharAt(length,'\177');
			inputtext = marked.toString();
		}
		output.setLength(0);
		output.append(inputtext.substring(0,length+1));
	}

}
