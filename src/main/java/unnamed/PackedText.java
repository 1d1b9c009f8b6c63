package unnamed;

// Characters can be 16-bit or 8-bit, specified by the flag
public final class PackedText
{
	public byte data[];
	public int offset;
	public int length;
	public int capacity;
	public byte encoding;

	// scratch buffer for int → base-10 digit conversion in append(int)
	private byte digitBuf[];

	// scratch array for formatWith(PackedText) / formatWith(String)
	private PackedText argBuffers[];

	public PackedText() {
	}

	public PackedText(String s) {
		encoding = 'A';

		offset = 0;
		length = s.length();
		capacity = length;

		data = new byte[capacity];
		for (int i = 0; i < data.length; i++)
			data[i] = 0;
		for (int i = 0; i < length; i++) {
			short cc = (short)s.charAt(i);
			// Chars above 127 are stored as their char map index + 128, as append(String) stores them.
			if (cc > 127)
				cc = (short)(Engine.searchIndex(Engine.current().charMap, cc, 0, 127, 128, Engine.current()) + 128);
			data[i] = (byte)cc;
		}
	}
	
	/**
	 * Wide flag 0x80 and 0x40 are always set here; the low bits keep the flags, 0 meaning 2 bytes
	 * per char.
	 */
	public PackedText(int size, int flags)			//flags=0 means 16 bits, otherwise 8
	{
		// Only this constructor sets 0x80; texts from the String constructor have encoding 'A' and
		// every append or clear on them does nothing.
		encoding = (byte)(flags | 0x80 | 0x40);
	
		int dlen;
		if (flags == 0)
			dlen = size << 1;
		else
			dlen = size;
			
		data = new byte[dlen];
		
		capacity = size;
		offset = 0;
		length = 0;
	}
		
	private boolean isWide()
	{
			return 	((encoding & 0x80) != 0);
	}
	

	public final PackedText append(PackedText s)
	{
		if (!isWide()) return this;

		byte thisFlags = (byte)(encoding & 0x3f);
		byte otherFlags = (byte)(s.encoding & 0x3f);

		//different encodings are only copied from 8 bits or into 16 bits
		if ((otherFlags != thisFlags) && (otherFlags != 1) && (thisFlags != 0))
			return this;
		
		// The write position is in bytes, so a 16-bit text with 5 chars appends at offset + 10.
		int writePos = offset + (thisFlags==0 ? length<<1 : length);
		Engine.current().copyMapped (s.data, s.offset, data, writePos, (short)s.length, otherFlags, thisFlags);  //upconvert and/or downconvert

		// Capacity is not checked; appending past it overruns data.
		length += s.length;

		return this;
	}


	public final PackedText append(String s)
	{
		if (!isWide()) return this;

		int len = s.length();

		int thisEnd = length;
		length += len;


		for (int i = 0; i < len; i++)
		{	
			char c = s.charAt(i);

			if (isWide())
			{
			
				byte thisFlags = (byte)(this.encoding & 0x3f);
				//in 8-bit text, chars above 127 are mapped through the char table
				short cc = (short)c;
				if (cc > 127 && thisFlags != 0) {
					GameData gameData = Engine.current();
					// Chars above 127 are looked up in the char map and stored as index + 128.
					cc = (short)(Engine.searchIndex(gameData.charMap, cc, 0, 127, 128, gameData) + 128);
				}
				
				int writePos = this.offset +  (thisFlags==0 ? (thisEnd+i)<<1 : thisEnd+i);
				
				if (thisFlags == 0)
					this.data[writePos++] = (byte)(cc>>8);
					
				this.data[writePos] = (byte)(cc);
			
			}
		}


		return this;
	}


	public final PackedText append(int val)
	{
		if (!isWide()) return this;

		if (digitBuf == null)
			digitBuf = new byte[11];

		int first = 10;
		byte b[] = digitBuf;

		// The value is widened to long so that negating Integer.MIN_VALUE does not overflow.
		long magnitude = val;
		if (val < 0) magnitude = -magnitude;

		for (int i = 10; i >= 0; --i)
		{
			b[i] = (byte)('0' + (magnitude % 10));
			magnitude /= 10;
			// first ends at the highest nonzero digit, so 0 gives first 10 and a single "0"; 305
			// gives first 8 and "305".
			if (b[i] != '0') first = i;
		}

		if (val < 0)
		{
			b[--first] = '-';
		}

		// Eleven digits plus a sign fit in 11 bytes because the largest int has 10 digits.
		int charCount = 11 - first;


		byte thisFlags = (byte)(this.encoding & 0x3f);
		int writePos = this.offset + (thisFlags==0 ? length<<1 : length);
		Engine.current().copyMapped (b, first, this.data, writePos, (short)charCount, 1, thisFlags);

		length += charCount;
		return this;
	}


  /** Returns the character at the specified index */
	public final char charAt(int index)
	{
		short codeVal = this.shortAt(index);
		// Stored codes above 127 in 8-bit text are mapped back through the char map.
		if (codeVal > 127 &&  (encoding & 0x3f) != 0) {
			codeVal = Engine.current().charMap[codeVal-128];
		}
		return (char)(codeVal);
	}
	
	// raw code value at the given index
	public final short shortAt(int idx)
	{
		if ((encoding & 0x3f) == 0) {
			int mpos = offset + (idx<<1);
			return (short)( (data[mpos]&0xFF)<<8 |  (data[mpos+1]&0xFF) );
		} else {
			return (short)( data[offset + idx] & 0xFF);
		}
	}


	private PackedText format(PackedText args[])
	{
		PackedText ret = new PackedText();
		ret.encoding = (byte)(encoding & 0x3f);
		ret.offset = 0;

		//the output must be the least general of all input format types
		//1. count the number of N = \... occurrences of the format string and what to subst for them
		//2. allocate the right amount of space
		//3. do the copy

		int toadd = 0;
		for (int i = 0; i < length; i++)
		{
			if (shortAt(i) == '\\')
			{
				++i;
				// A trailing backslash is kept as a plain character.
				if (i >= length) continue;

				short curCode = shortAt(i);
				if (curCode == '\\')
					toadd--;
				else 	if (curCode >= '0' && curCode - '0' < args.length)
				{
					// Escapes \0 to \Z pick args[0..42]; only args[0] exists from formatWith, so
					// any other digit or letter is kept as plain text.
					int argIndex = curCode - '0';
					if (((args[argIndex].encoding & 0x3f) != ret.encoding)
					  &&  ((args[argIndex].encoding & 0x3f) != 1))	//anything but 8-bit can't go into this encoding
					{
						// Any argument that is neither the template's encoding nor 8-bit forces
						// 16-bit output.
						ret.encoding = 0;  //must be 16
					}
	
					toadd += args[argIndex].length - 2;			//subtract the 2 chars of the escape token
				} 
			}
		}

		
		ret.encoding |= 0x40;
		ret.length = (short)(length + toadd);
		ret.capacity = ret.length;

		int size;

		if ((ret.encoding & 0x3f) == 0)
			size = ret.length << 1;
		else
			size = ret.length;

		ret.data = new byte[size];

		int pos = 0;             // write position in ret.data
		int copyFrom = 0;           // start of the not yet copied part of this text

		int step = (encoding & 0x3F)==0?2:1;

		for (int i = copyFrom; i < length; i++)
		{
			if (shortAt(i) == '\\')
			{
				pos += Engine.current().copyMapped(data, offset + (copyFrom * step), ret.data, pos, (short)(i-copyFrom), encoding & 0x3f, ret.encoding & 0x3f);

				// copyFrom points at the backslash so a lone trailing one is copied with the rest.
				copyFrom = i++;

				if (i >= length) continue;

				short curCode = shortAt(i);

				if (curCode == '\\')
				{
					copyFrom = i;		// the second backslash is copied with the next part
				}										
				else
				if (curCode >= '0' && curCode - '0' < args.length)
				{	//insert the argument, then continue after the escape
					int argIndex = curCode - '0';
					pos += Engine.current().copyMapped(args[argIndex].data,
					                          args[argIndex].offset,
					                          ret.data, pos, (short) (args[argIndex].length),
					                          args[argIndex].encoding & 0x3f,
					                          ret.encoding & 0x3f);

					copyFrom = i+1;
				} 
			} 		
		}
		//copy the rest
		Engine.current().copyMapped (data,
										offset + (copyFrom * step),
										ret.data, pos,
										(short) (length - copyFrom),
										encoding & 0x3f,
										ret.encoding & 0x3f);
				
		return ret;
	}


	public final PackedText formatWith(PackedText arg)
	{
		// The one-slot array is reused across calls, so formatWith is not reentrant.
		if (argBuffers == null) argBuffers = new PackedText[1];

		argBuffers[0] = arg;
		return format(argBuffers);
	}

	public final PackedText formatWith(String arg)
	{
		if (argBuffers == null) argBuffers = new PackedText[1];

		argBuffers[0] = new PackedText(arg);
		PackedText result = format(argBuffers);
		// The temporary argument is released so it is not kept alive by the buffer.
		argBuffers[0] = null;
		return result;
	}

	public final int getEncoding() {
		return encoding & 0x3f;
	}

	public final void clear() {
		if (!isWide()) return;
		length = 0;
	}

	public final String toString()
	{
		StringBuffer sb = new StringBuffer(length);
		for (int i = 0; i < length; i++)
			sb.append(this.charAt(i));
		return sb.toString();
	}

}
