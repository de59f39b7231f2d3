/*
 * Immutable byte sequence used as the value type for EMV tags, amounts and other data.
 * Constructors copy or parse their input into a private array. Accessors read that array as hex,
 * ASCII, bits or an unsigned number, and the static helpers build new instances rather than
 * changing existing ones. Equality and hashing follow the byte contents, so instances work as map
 * keys.
 */
package com.sollemex.emvmanager.models;

import android.util.Log;

import java.util.Arrays;

public class EMVMessage
{
	public static final EMVMessage DOUBLEZERO = new EMVMessage(0x00);
	public static final EMVMessage EMPTYMSG = new EMVMessage(new byte[0]);
	public static final EMVMessage SUCCESS = new EMVMessage(0x90, 0x00);
	
	private final byte[] message;
	
	public EMVMessage(byte... bytes)
	{
		// Copying keeps the array private, so later writes to the caller's array do not change
		// this message.
		this.message = bytes.clone();
	}
	
	public EMVMessage(int... bytes)
	{
		this.message = new byte[bytes.length];
		
		for (int i = 0; i < bytes.length; i++)
		{
			// Rejects anything outside 0 to 255, including negatives such as -1, whose high bits
			// are set.
			if ((bytes[i] & ~0xff) != 0)
				throw new RuntimeException("Int values not in the range of 0--255");
			message[i] = (byte)bytes[i];
		}
	}
	
	public EMVMessage(String msg)
	{
		int len = msg.length();
		
		// Odd length and non-hex characters throw.
		if (msg.length() % 2 != 0)
			throw new RuntimeException("String does not represent bytes (odd length)");
		
		message = new byte[len/2];
		
		// Parsing stops at the first invalid pair
		try
		{
			// Each pair becomes one byte: "ff" parses to 255 and is stored as byte -1.
			for (int i = 0; i < len; i += 2)
				message[i/2] = (byte)Integer.parseInt(msg.substring(i, i + 2), 16);
		}
		catch (Exception e)
		{
			Log.e("MESSAGE", "Argument was not a hex string");
			throw new RuntimeException("String does not represent bytes (not hex)", e);
		}
	}
	
	public byte[] toByteArray()
	{
		return message.clone();
	}
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder("");
		for (int i = 0; i < message.length; i++)
		{
			// A byte argument formats as its unsigned two-digit hex, so byte -1 prints as ff.
			String s = String.format("%02x", message[i]);
			sb.append(s);
		}
		return sb.toString();
	}
	
	public int length()
	{
		return message.length;
	}
	
	public long longValue()
	{
		// More than eight bytes cannot fit a long. The first byte is most significant, so 01 02
		// gives 258.
		if (length() > 8)
			return -1;
		
		long val = 0;
		for (int i = 0; i < length(); i++)
			val |= Byte.toUnsignedLong(message[i]) << 8*(length() - i - 1);
		
		return val;
	}
	
	public boolean isEmpty()
	{
		return message.length == 0;
	}
	
	public EMVMessage subMessage(int startIndex, int length)
	{
		// Throws if the range starts past the end, while a range ending past the end is padded
		// with zero bytes.
		return new EMVMessage(Arrays.copyOfRange(message, startIndex, startIndex + length));
	}
	
	public EMVMessage and(EMVMessage other)
	{
		// The result is as long as the shorter operand, and extra bytes of the longer one are
		// dropped.
		int len = Math.min(this.message.length, other.message.length);
		byte[] result = new byte[len];
		for (int i = 0; i < len; i++)
			result[i] = (byte)(this.message[i] & other.message[i]);
		
		return new EMVMessage(result);
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (obj instanceof EMVMessage)
		{
			EMVMessage other = (EMVMessage)obj;
			return Arrays.equals(this.message, other.message);
		}
		
		return false;
	}

	public int intValueAt(int index)
	{
		return message[index] & 0xff;
	}

	public byte byteValueAt(int index)
	{
		return message[index];
	}

	@Override
	public int hashCode()
	{
		return Arrays.hashCode(message);
	}

	public String toASCII()
	{
		char[] res = new char[message.length];
		for (int i = 0; i < message.length; i++)
			res[i] = (char)(message[i] & 0xff);
		
		return new String(res);
	}
	
	public String toBinaryString()
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < message.length; i++)
		{
			String res = String.format("%8s", Integer.toBinaryString(message[i] & 0xFF)).replace(' ', '0');
			// For 0x5A the padded string 01011010 becomes 0101_1010, and bytes are joined with two
			// underscores.
			sb.append(res.substring(0, 4) + "_" + res.substring(4));
			sb.append(i != message.length - 1 ? "__" : "");
		}
		
		return sb.toString();
	}
	
	public static EMVMessage concatenate(EMVMessage... others)
	{
		int len = 0;
		for (EMVMessage msg : others)
			len += msg.length();
		
		byte[] bytes = new byte[len];
		int curIdx = 0;
		for (EMVMessage msg : others)
		{
			for (int i = 0; i < msg.length(); i++)
				bytes[i+curIdx] = msg.message[i];
			curIdx += msg.length();
		}
		
		return new EMVMessage(bytes);
	}
	
	/**
	 * @param val The integer value
	 * @param numBytes the number of bytes representing the integer
	 * @return the binary representation of the integer
	 */
	public static EMVMessage valueOf(int val, int numBytes)
	{
		byte[] res = new byte[numBytes];
		// The layout is big-endian. Only the low four bytes of val are written, so any further
		// leading bytes stay zero, and a numBytes below four keeps just the low bytes. For
		// example, valueOf(258, 3) gives 00 01 02.
		for (int i = 0; i < Math.min(numBytes, 4); i++)
			res[numBytes-1-i] = (byte)((val >> (8*i)) & 0xff);
		
		return new EMVMessage(res);
	}
	
	public static EMVMessage fromASCII(String str)
	{
		char[] chars = str.toCharArray();
		byte[] result = new byte[str.length()];
		
		// Only the low eight bits of each char are kept.
		for (int i = 0; i < str.length(); i++)
			result[i] = (byte)chars[i];
		
		return new EMVMessage(result);
	}
}
