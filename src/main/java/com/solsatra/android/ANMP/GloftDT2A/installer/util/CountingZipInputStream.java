/*
 * Exposes the byte counters of the Inflater inside a ZipInputStream, compressed bytes consumed and
 * uncompressed bytes produced, so callers can track progress while reading entries.
 */
package com.solsatra.android.ANMP.GloftDT2A.installer.util;

import java.io.InputStream;
import java.util.zip.ZipInputStream;

public class CountingZipInputStream extends ZipInputStream
{

	public CountingZipInputStream(InputStream stream)
	{
		super(stream);
	}

	public long getRemaining()
	{
		return inf.getRemaining();
	}

	public long getBytesRead()
	{
		return inf.getBytesRead();
	}

	public long getTotalIn()
	{
		return inf.getTotalIn();
	}

	public long getTotalOut()
	{
		return inf.getTotalOut();
	}

}
