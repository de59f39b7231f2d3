package com.sollemex.emvmanager.models;

/**
 * What a card read gives: the card number and the expiry month and year, as Track 2 holds them.
 */
public class CreditCard
{
	private final String mCn;
	private final String mMonth;
	private final String mYear;

	public CreditCard(String cn, String month, String year)
	{
		mCn = cn;
		mMonth = month;
		mYear = year;
	}

	public String getCn()
	{
		return mCn;
	}

	public String getMonth()
	{
		return mMonth;
	}

	public String getYear()
	{
		return mYear;
	}
}
