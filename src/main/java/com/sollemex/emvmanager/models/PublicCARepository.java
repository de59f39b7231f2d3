package com.sollemex.emvmanager.models;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class PublicCARepository
{
	public static final String ISSUER = "Issuer";
	public static final String EXPONENT = "Exponent";
	public static final String RID_IDX = "RID Index";
	public static final String RID = "RID List";
	public static final String MODULUS = "Modulus";
	public static final String KEY_LENGTH = "Key length";
	public static final String SHA1 = "SHA1";
	public static final String KEY_TYPE = "Key Type";
	public static final String EXPIRATION_DATE = "Expires";

	private final ArrayList<String> mKeys = new ArrayList<String>();
	private final HashMap<String, Integer> mColIndex = new HashMap<String, Integer>();

	public PublicCARepository()
	{
		final String[] properties = new String[]{
				ISSUER, EXPONENT, RID_IDX, RID,
				MODULUS, KEY_LENGTH, SHA1,
				KEY_TYPE, EXPIRATION_DATE
		};
		for (int i = 0; i < properties.length; i++)
			mColIndex.put(properties[i], i);
	}

	/**
	 * The default column order is set first; the CSV header then overrides it by label.
	 */
	public PublicCARepository(InputStream istream) throws IOException
	{
		this();
		load(istream);
	}

	private void load(InputStream istream) throws IOException
	{
		try (InputStreamReader isr = new InputStreamReader(istream))
		{
			try (BufferedReader br = new BufferedReader(isr))
			{
				// The first line gives the column names
				String[] columnLabels = br.readLine().split(",");
				for (int i = 0; i < columnLabels.length; i++)
					mColIndex.put(columnLabels[i], i);

				// Read the keys from the CSV file
				String line;
				// Rows are stored unparsed and split again on every lookup.
				while ((line = br.readLine()) != null)
					mKeys.add(line);
			}
		}
	}

	private String getCol(String row, int index)
	{
		// Trailing empty fields are dropped by split, so a short row can make the index go out of
		// range.
		String[] entries = row.split(",");

		// Remove surrounding whitespace, then convert to lowercase
		return entries[index].trim().toLowerCase();
	}

	/**
	 * Find the first non-test entry whose RID and RID index match the given arguments.
	 * @param rid the RID (AID without the PIX)
	 * @param index the CA public key index (same as CA public key index card)
	 * @return a TreeMap holding the lowercase modulus and exponent of the key under
	 * MODULUS and EXPONENT, or null if no matching key exists.
	 */
	public Map<String, String> getKey(String rid, String index)
	{
		for (String row : mKeys)
		{
			// Both sides are lowercased, so the match ignores case. The first row that matches
			// wins, and a column missing from the index map throws on unboxing.
			if (getCol(row, mColIndex.get(RID)).equals(rid.toLowerCase()) &&
			    getCol(row, mColIndex.get(RID_IDX)).equals(index.toLowerCase()) &&
			    !getCol(row, mColIndex.get(KEY_TYPE)).equals("test"))
			{
				TreeMap<String, String> map = new TreeMap<String, String>();
				map.put(MODULUS, getCol(row, mColIndex.get(MODULUS)));
				map.put(EXPONENT, getCol(row, mColIndex.get(EXPONENT)));

				return map;
			}
		}
		return null;
	}
}
