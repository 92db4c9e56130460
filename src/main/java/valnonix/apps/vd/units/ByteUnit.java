/*
 * Byte units in powers of 1024, each size derived from the one before (1, 1024, 1048576,
 * 1073741824). Labels are read from string resources once when the enum loads, so the application
 * must already exist and later language changes are not reflected.
 */
package valnonix.apps.vd.units;

import valnonix.apps.vd.R;
import valnonix.apps.vd.application.MyApplication;

public enum ByteUnit
{
	/**
	 * Byte size.
	 */
	BYTE(1, R.string.byteUnit),

	/**
	 * Kilo byte size.
	 */
	KILO_BYTE(BYTE.getBytes() * 1024, R.string.kilobyteUnit),

	/**
	 * Mega byte size.
	 */
	MEGA_BYTE(KILO_BYTE.getBytes() * 1024, R.string.megabyteUnit),

	/**
	 * Giga byte size.
	 */
	GIGA_BYTE(MEGA_BYTE.getBytes() * 1024, R.string.gigabyteUnit);


	// Instance variables...
	private long bytes;
	private String label;

	private ByteUnit(long bytes, int labelResourceId)
	{
		this.bytes = bytes;
		this.label = MyApplication.getInstance().getString(labelResourceId);
	}

	public long getBytes()
	{
		return bytes;
	}

	public String getLabel()
	{
		return label;
	}
}
