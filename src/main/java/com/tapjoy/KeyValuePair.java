package com.tapjoy;

/**
 * Class to store a key/value pair.
 */
public final class KeyValuePair 
{
	private String key; // The key
	private String value; // The value
	
	/**
	 * Instance initializer.
	 * Initializes all instance variables.
	 */
	{
		// Both fields start as "" rather than null; setKey and setValue accept null.
		this.key = "";
		this.value = "";
	}
		
	/**
	 * Gets the key.
	 * @return the key
	 */
	public String getKey() { return this.key; }
	
	/**
	 * Gets the value.
	 * @return the value
	 */
	public String getValue() { return this.value; }
	
	/**
	 * Sets the key.
	 * @param key the key to set
	 */
	public void setKey(String key) { this.key = key; }
	
	/**
	 * Sets the value.
	 * @param value The value to set
	 */
	public void setValue(String value) { this.value = value; }
}
