package com.tapjoy;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;

/**
 * The VirtualGood class encapsulates data used to display the list of virtual goods purchasable 
 * by users using points in the Tapjoy virtual goods store.
 */
public final class VirtualGood 
{
	/** The default number of virtual goods to fetch when loading virtual goods. */
	public static final int DEFAULT_PAGE_SIZE = 25;
	
	/**
	 * Every String field starts as "" rather than null, so getters return non-null values until a
	 * setter stores null.
	 */
	private String itemId; // The Tapjoy ID of this virtual good.
	private String displayName; // The name to display to the user for this virtual good.
	/**
	 * Only TYPE_LOCAL and TYPE_REMOTE are meant here, but setType stores any int without checking.
	 */
	private int type; // The type of this virtual good package. TYPE_LOCAL or TYPE_REMOTE
	private String name; // The simple (internal use) name of this virtual good package.
	private String description; // The description of this virtual good package.
	private String iconUrl; // The URL of the icon image to use for this virtual good package.
	/**
	 * Starts at 0; setCount accepts any value, including negatives.
	 */
	private int count; // The quantity of virtual goods that will be awarded to the user for purchasing this virtual good package.
	private String price; // User friendly formatting of the price for display to the user.
	private String currency; // Currency of price.
	private String imageUrl; // The URL of the image representing this virtual good package.
	private String thumbnailUrl; // The thumbnail URL
	private Drawable icon; // The icon to be used for this virtual good package, as a Drawable.
	/**
	 * Items start enabled.
	 */
	private boolean enabled; // enabled
	/**
	 * Stays null until setSubItems is called, so callers must handle null as well as an empty
	 * list.
	 */
	ArrayList subItems; // If this virtual good package contains 2 or more virtual goods, this is a list of virtual goods and individual details as VirtualGood instances.
	/**
	 * Nothing shown here updates these counters; they are shared by every instance because they
	 * are static.
	 */
	public static int instanceCount = 0;
	public static int totalCount = 0;
	
	public static final int TYPE_LOCAL = 0; // constant for local type
	public static final int TYPE_REMOTE = 1; // constant for web type

	/**
	 * Instance initializer.
	 * Initializes all instance variables.
	 */
	{
		this.itemId = "";
		this.displayName = "";
		// The instance initializer runs before any constructor body, so these defaults apply to
		// every new VirtualGood.
		this.type = VirtualGood.TYPE_LOCAL;
		this.name = "";
		this.description = "";
		this.iconUrl = "";
		this.count = 0;
		this.price = "";
		this.currency = "";
		this.imageUrl = "";
		this.thumbnailUrl = "";
		// The icon starts null, so getIcon returns null until setIcon is called.
		this.icon = null;
		this.enabled = true;
		// Package-private, so code in com.tapjoy can read or replace the list without going
		// through setSubItems.
		this.subItems = null;
	}
	
	/**
	 * Getter for the Tapjoy ID of this virtual good.
	 * @return The Tapjoy ID of this virtual good.
	 */
	public String getItemId() { return this.itemId; }
	
	/**
	 * Getter for the name to display to the user for this virtual good.
	 * @return The name to display to the user for this virtual good.
	 */
	public String getDisplayName() { return this.displayName; }
	
	/**
	 * Getter for the type of this virtual good package.
	 * @return The type of this virtual good package. This will be one of {@link VirtualGood#TYPE_LOCAL} or {@link VirtualGood#TYPE_REMOTE}
	 */
	public int getType() { return this.type; }
	
	/**
	 * Getter for the simple (internal use) name of this virtual good package.
	 * @return The simple (internal use) name of this virtual good package.
	 */
	public String getName() { return this.name; }
	
	/**
	 * Getter for the description of this virtual good package.
	 * @return The description of this virtual good package.
	 */
	public String getDescription() { return this.description; }
	
	/**
	 * Getter for the URL of the icon image to use for this virtual good package.
	 * @return The URL of the icon image to use for this virtual good package.
	 */
	public String getIconUrl() { return this.iconUrl; }
	
	/**
	 * Getter for the quantity of virtual goods that will be awarded to the user for purchasing this virtual good package.
	 * @return The quantity of virtual goods that will be awarded to the user for purchasing this virtual good package.
	 */
	public int getCount() { return this.count; }
	
	/**
	 * Getter for the user friendly formatting of the price for display to the user.
	 * @return The user friendly formatting of the price for display to the user.
	 */
	public String getPrice() { return this.price; }
	
	/**
	 * Getter for the currency of price.
	 * @return The currency of price.
	 */
	public String getCurrency() { return this.currency; }
	
	/**
	 * Getter the URL of the image representing this virtual good package.
	 * @return The URL of the image representing this virtual good package.
	 */
	public String getImageUrl() { return this.imageUrl; }
	
	/**
	 * Getter for the icon to be used for this virtual good package, as a Drawable.
	 * @return The icon to be used for this virtual good package, as a Drawable.
	 */
	public Drawable getIcon() { return this.icon; }

	/**
	 * Getter for the enabled state of the item.
	 * @return True if this item is enabled.
	 */
	public boolean isEnabled() { return this.enabled; }
	
	/**
	 * Getter for the thumbnail url of the item.
	 * @return The thumbnail url for the item.
	 */
	public String getThumbnailUrl() { return this.thumbnailUrl; }
	
	/**
	 * Setter for the Tapjoy ID of this virtual good.
	 * @param id The Tapjoy ID of this virtual good
	 */
	public void setItemId(String id) { this.itemId = id; }
	
	/**
	 * Setter for the name to display to the user for this virtual good.
	 * @param name The name to display to the user for this virtual good
	 */
	public void setDisplayName(String name) { this.displayName = name; }
	
	/**
	 * Setter for the type of this virtual good package.
	 * This will be one of {@link VirtualGood#TYPE_LOCAL} or {@link VirtualGood#TYPE_REMOTE}.
	 * @param type The type of this virtual good package
	 */
	public void setType(int type) { this.type = type; }
	
	/**
	 * Setter for the simple (internal use) name of this virtual good package.
	 * @param name The simple (internal use) name of this virtual good package
	 */
	public void setName(String name) { this.name = name; }
	
	/**
	 * Setter for the description of this virtual good package
	 * @param description The description of this virtual good package
	 */
	public void setDescription(String description) { this.description = description; }
	
	/**
	 * Setter for the URL of the icon image to use for this virtual good package.
	 * @param url The URL of the icon image to use for this virtual good package
	 */
	public void setIconUrl(String url) { this.iconUrl = url; }

	/**
	 * Setter for the quantity of virtual goods that will be awarded to the user for purchasing this virtual good package.
	 * @param count The quantity of virtual goods that will be awarded to the user for purchasing this virtual good package
	 */
	public void setCount(int count) { this.count = count; }
	
	/**
	 * Setter for the user friendly formatting of the price for display to the user.
	 * @param formattedPrice The user friendly formatting of the price for display to the user
	 */
	public void setPrice(String formattedPrice) { this.price = formattedPrice; }
	
	/**
	 * Setter for the currency of price.
	 * @param currencyCode The currency of price
	 */
	public void setCurrency(String currencyCode) { this.currency = currencyCode; }
	
	/**
	 * Setter for the URL of the image representing this virtual good package
	 * @param url The URL of the image representing this virtual good package
	 */
	public void setImageUrl(String url) { this.imageUrl = url; }

	/**
	 * Setter for the URL of the thumbnail image representing this virtual good package
	 */
	public void setThumbnailUrl(String url) { this.thumbnailUrl = url; }
	
	/**
	 * Setter for the icon to be used for this virtual good package, as a Drawable
	 * @param icon The icon to be used for this virtual good package, as a Drawable
	 */
	public void setIcon(Drawable icon) { this.icon = icon; }

	/**
	 * Setter for the enabled state of this virtual good package.
	 */
	public void setEnabled(boolean e) { this.enabled = e; }

	/**
	 * Setter If this virtual good package contains 2 or more virtual goods, this is a list of virtual goods and individual details as VirtualGood instances.
	 * @param subItems If this virtual good package contains 2 or more virtual goods, this is a list of virtual goods and individual details as VirtualGood instances
	 */
	public void setSubItems(ArrayList subItems) { this.subItems = subItems; }
	
	/**
	 * Getter for If this virtual good package contains 2 or more virtual goods, this is a list of virtual goods and individual details as VirtualGood instances.
	 * @return If this virtual good package contains 2 or more virtual goods, this is a list of virtual goods and individual details as VirtualGood instances.
	 */
	public ArrayList getSubItems() { return this.subItems; }
}
