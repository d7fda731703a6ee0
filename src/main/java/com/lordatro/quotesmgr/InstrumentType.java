package com.lordatro.quotesmgr;

/**
 * The InstrumentType enumeration defines an instrument's type.
 */
public enum InstrumentType
{
	/**
	 * Codes start at 1, not 0, and match the int from Instrument.getInstrumentType(); this enum
	 * has no lookup from a code back to a constant.
	 */
	InstrumentTypeForex(0x1),				// Forex instruments
	InstrumentTypeIndices(0x2),				// Indexes instruments
	InstrumentTypeCommodity(0x3),			// Commodity instruments
	InstrumentTypeTreasury(0x4),			// Treasury instruments
	InstrumentTypeBullion(0x5),				// Bullion instruments
	InstrumentTypeShares(0x6),				// Shares instruments
	InstrumentTypeFXIndex(0x7),				// FX index instruments
	InstrumentTypeCFDShares(0x8);			// CFD shares instruments

	private int mType;

	InstrumentType(int type)
	{
		mType = type;
	}

	public int getType()
	{
		return mType;
	}
}
