package com.solsatra.android.ANMP.GloftDT2A.installer.util;

import android.content.Context;
import android.content.res.Resources;

import com.solsatra.android.ANMP.GloftDT2A.Start;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Reads a binary pack list and collects the entries that apply to this device, tracking totals as
 * it goes.
 */
public class AssetListReader
{
	/*
	 * Vector of PackEntry entries read from the list
	 */
	Vector entries = null;

	long totalSize = 0;  		// Position plus size of the last entry read
	long maxSize = 0;			// Largest checksum field value read
	long maxLevel = 0;			// Largest size field value read

	// Resource manager
	Resources r = null;

	public AssetListReader(Context context)
	{
		entries  = new Vector();
		r = context.getResources();
	}

	/*
	 * This method reads the pack entries from a
	 * Data stream (file or resource)
	 */
	private void readEntries(DataInputStream dis) throws IOException
	{
		String packName = null;
		int numFiles = 0;
		int size = 0;
		PackEntry entry = null;

		// Index runs across all packs and counts skipped entries too, so indexes in the vector can
		// have gaps.
		int counter = 0;
		do
		{

			// Each block is a UTF pack name and an entry count, then that many entries; blocks
			// repeat while bytes remain.
			packName = dis.readUTF();
			numFiles = dis.readInt();

			for (int i = 0; i < numFiles; i++)
			{
				entry = new PackEntry();

				entry.setType(dis.readInt());			// type
				size = dis.readInt();			// size
				long position = dis.readLong();			// position
				String filename = dis.readUTF();			// name
				int checksum = dis.readInt();		// checksum
				String hash = dis.readUTF();		// hash

				entry.setArchiveName(packName);				// Archive Name
				entry.setFileName(filename);	  			// Filename
				entry.setHash(hash);					// Hash of the file
				entry.setSize(size);	    			// Size
				entry.setPosition(position);	    		// Position in the archive
				entry.setChecksum(checksum); 				// Checksum
				entry.setIndex(counter++);        		// counter

				// Resolution-specific pack names are kept only if they contain a backslash
				// followed by Start.currentSize; all other packs are always kept.
				if(packName.matches(".*\\\\[0-9]+x[0-9]+"))
				{
					//add resolution-specific packs only when they match the current size
					if(packName.contains(("\\" + Start.currentSize )) )
					{
						entries.add(entry);
					}
				}
				else
				{
					entries.add(entry);
				}

				// Checksum is an int, so a negative value never raises maxSize above zero.
				if( checksum > maxSize )
					maxSize = checksum;

				if( size > maxLevel )
					maxLevel = size;

			}
		}
		while (dis.available() > 0);

		// Uses the last entry read even if it was filtered out; throws NullPointerException if the
		// final block lists zero files.
		totalSize = entry.getPosition() + entry.getSize();
	}

	/*
	 * Returns the total size of the download
	 */
	public long getTotalSize()
	{
		return totalSize;
	}

	/*
	 *  This method loads the pack entries from a resource
	 */
	public Vector loadFromResource(int packsID) throws IOException
	{
	    InputStream is = r.openRawResource(packsID);
	    DataInputStream dis = new DataInputStream(is);
	    // An empty stream leaves the vector unchanged and the stream unclosed.
	    if (dis != null && dis.available() > 0)
		{
		    readEntries(dis);

		    // Close the stream
		    dis.close();
		}

	    // Entries accumulate across calls, so loading twice returns both lists in one vector.
	    return entries;
	}

	/*
	 * This method loads the pack entries from a file
	 */
	public Vector loadFromFile(String archieves) throws IOException
	{
		FileInputStream fis = null;
		DataInputStream dis = null;

		fis = new FileInputStream(archieves);

		dis = new DataInputStream (fis);

		if (dis != null && dis.available() > 0)
		{
		    readEntries(dis);

		    // Close the stream
		    dis.close();
		}

		return entries;
	}

	public long getMaxSize()
	{
		return maxSize;
	}

	public long getMaxLevel()
	{
		return maxLevel;
	}
}
