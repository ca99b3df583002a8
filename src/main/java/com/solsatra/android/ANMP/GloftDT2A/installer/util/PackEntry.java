package com.solsatra.android.ANMP.GloftDT2A.installer.util;

/**
 * One file of the pack list: where it lies in its pack (archive), its size and the checksum and
 * hash it must have once stored.
 */
public class PackEntry
{
	private int type;
	private int size;
	private long position;
	private String fileName;
	private String archiveName;
	private String hash;
	private int checksum;
	private int index;

	public void setType(int type)
	{
		this.type = type;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public int getSize()
	{
		return size;
	}

	public void setPosition(long position)
	{
		this.position = position;
	}

	public long getPosition()
	{
		return position;
	}

	public void setFileName(String fileName)
	{
		this.fileName = fileName;
	}

	public String getFileName()
	{
		return fileName;
	}

	public void setArchiveName(String archiveName)
	{
		this.archiveName = archiveName;
	}

	public String getArchiveName()
	{
		return archiveName;
	}

	public void setHash(String hash)
	{
		this.hash = hash;
	}

	public String getHash()
	{
		return hash;
	}

	public void setChecksum(int checksum)
	{
		this.checksum = checksum;
	}

	public int getChecksum()
	{
		return checksum;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}
}
