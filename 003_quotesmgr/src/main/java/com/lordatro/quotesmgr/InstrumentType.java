package com.lordatro.quotesmgr;

/**
 * Each constant carries a fixed integer code, 1 through 8, returned by getType().
 */
public enum InstrumentType
{
	InstrumentTypeForex(1),
	InstrumentTypeIndices(2),
	InstrumentTypeCommodity(3),
	InstrumentTypeTreasury(4),
	InstrumentTypeBullion(5),
	InstrumentTypeShares(6),
	InstrumentTypeFXIndex(7),
	InstrumentTypeCFDShares(8);
	
	private int mType;
	
	private InstrumentType(int type)
	{
		mType = type;
	}
	
	/**
	 * Returns the code given at declaration, not ordinal(); ordinal() is one less.
	 */
	public int getType()
	{
		return mType;
	}
}
