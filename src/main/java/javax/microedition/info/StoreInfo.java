/*
 * Accessors for a store's name, vendor, version, description, URL, times and path.
 */
package javax.microedition.info;

public interface StoreInfo {

	String getName();
	String getVendor();
	String getVersion();
	String getDescription();
	String getUrl();
	long getCreated();
	long getUpdated();
	String getPath();
}
