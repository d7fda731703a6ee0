/*
 * Holds one period string that any caller can set but only package or subclass code reads.
 */
package com.lordatro.quotesmgr;

/**
 * class for manage base period
 */
public class BasePeriod
{

	private String mPeriod = new String();

	protected BasePeriod()
	{
	}

	public void setBasePeriod( String period )
	{
		// No null check, so a null period is stored and later returned by getBasePeriod.
		mPeriod = period;
	}

	protected String getBasePeriod()
	{
		return mPeriod;
	}

}
