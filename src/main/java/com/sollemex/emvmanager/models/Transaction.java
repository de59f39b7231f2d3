/*
 * Holds the values a terminal supplies for one transaction, all fixed in the constructor and
 * exposed as read-only EMVMessage objects.
 */
package com.sollemex.emvmanager.models;

import java.security.SecureRandom;

public class Transaction
{
	private final EMVMessage mAmount;
	private final EMVMessage mCurrency;
	private final EMVMessage mTerminalUnpredictableNumber;
	
	public Transaction(int value)
	{
		// Six bytes, big-endian, with only the low four set; for example, 1500 gives 0000000005dc.
		mAmount = EMVMessage.valueOf(value, 6);
		mCurrency = new EMVMessage("0978");

		SecureRandom random = new SecureRandom();
		byte[] rnd = new byte[4];
		random.nextBytes(rnd);
		mTerminalUnpredictableNumber = new EMVMessage(rnd);
	}

	public EMVMessage getAmount()
	{
		return mAmount;
	}

	public EMVMessage getCurrency()
	{
		return mCurrency;
	}

	public EMVMessage getTerminalUnpredictableNumber()
	{
		return mTerminalUnpredictableNumber;
	}
}
