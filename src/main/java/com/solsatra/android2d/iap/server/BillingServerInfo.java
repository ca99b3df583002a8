/*
 * Holds the in-app billing catalog fetched from a server and tracks which item and billing method
 * the caller has chosen. requestProfile sends a profile request, blocks until it completes, and
 * parses the XML response through a SAX reader whose content handler yields the ServerCatalog.
 * Callers then pick an item with selectItem, which also adopts that item's default method, and may
 * override the method with selectBillingMethod. They then read the title, price, currency and
 * other fields of the matching BillingOption. The selection getters return null until both an item
 * and a method are set.
 */
package com.solsatra.android2d.iap.server;

import com.solsatra.android2d.iap.billings.BillingOption;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class BillingServerInfo {
    public final static String TAG = "IAP-ServerInfo";
    /**
     * Null until a profile response parses or setServerCatalog supplies one; every lookup treats a
     * null catalog as empty and returns null or 0.
     */
    private ServerCatalog serverCatalog = null;
    /**
     * Catalog key chosen through selectItem; it is not cleared when a new catalog is loaded.
     */
    private String selectedItem = null;
    /**
     * Method whose BillingOption the selection getters read; set by selectItem or
     * selectBillingMethod, cleared by a successful requestProfile.
     */
    private String billingMethod = null;
    ItemReader itemReader;
    ProfileRequest profileRequest;
    private ServerInfoHandler serverHandler;
    private SAXParser saxParser;
    private SAXParserFactory saxFactory;
    private XMLReader xmlReader;

    /**
     * Builds one reusable SAX reader with the handler attached; any setup failure is only logged,
     * which leaves the later fields unset.
     */
    public BillingServerInfo() {
        try {
            saxFactory = SAXParserFactory.newInstance();
            saxParser  = saxFactory.newSAXParser();
            xmlReader = saxParser.getXMLReader();
            try {
                // Turning off external entities stops the parser from fetching outside resources
                // named in the server XML; parsers lacking these features fall through to the
                // empty catch.
                xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception e) {
                // the parser does not support these features
            }
            serverHandler = new ServerInfoHandler();
            xmlReader.setContentHandler(serverHandler);
            itemReader = new ItemReader();
            // The profile request is built on the item reader created just above, so this order
            // must be kept.
            profileRequest = new ProfileRequest(itemReader);
        } catch (Exception e) {
            Log2.error("InAppBilling", "XML Server Parsing Exception = " + e);
        }
    }
    
    private void parseXml(InputSource inputSource) {
        try {
            xmlReader.parse(inputSource);
            // Reached only when parse raises no exception, so a failed parse keeps the previous
            // catalog.
            serverCatalog = serverHandler.getCatalog();
        } catch (Exception e) {
            Log2.error("InAppBilling", "parseXML Parsing Exception = " + e);
        }
    }

    private boolean hasSelectedItem() {
        boolean result = true;
        if (selectedItem == null) {
            Log2.error(TAG, "The selected item is not defined, use searchForDefaultBillingMethod");
            result = false;
        }
        return result;
    }
    /**
     * True only when both a billing method and a selected item are set; logs which one is missing.
     */
    private boolean hasValidBillingSelection() {
        boolean result = false;
        if (billingMethod == null) {
            Log2.error(TAG, "The selected billing method is not defined, use searchForDefaultBillingMethod/setBillingMethod");
        } else if (hasSelectedItem() == true) {
            result = true;
        }
        return result;
    }
    
    public ServerCatalog getServerCatalog() {
        return serverCatalog;
    }
    
    public String getItemField(String itemName, String fieldName) {
        String item = null;
        if (serverCatalog != null && itemName != null) {
            CatalogItem catalogItem = serverCatalog.getItem(itemName);
            if (catalogItem != null) {
                item = catalogItem.getField(fieldName);
            }
        }
        return item;
    }

    public void setServerCatalog(ServerCatalog catalog) {
        serverCatalog = catalog;
    }

    /**
     * The key is stored as the selection even when the catalog has no such item; the result is
     * true only when the item exists and names a non-empty default method, which then becomes the
     * current billing method.
     */
    public boolean selectItem(String key) {
        boolean result = false;
        if (serverCatalog != null && key != null) {
            selectedItem = key;
            CatalogItem item = serverCatalog.getItem(key);
            if (item != null) {
                billingMethod = item.getMethod(); 
                if (billingMethod.length() > 0) {
                    result = true; 
                }
            }
        }
        return result;
    }

    public BillingOption getBillingItem(String itemName, String billingMethod) {
        BillingOption billingOption = null;
        if (serverCatalog != null && itemName != null) {
            CatalogItem item = serverCatalog.getItem(itemName);
            if (item != null) {
                billingOption = item.getOption(billingMethod);
            }
        }
        return billingOption;
    }
    
    /**
     * Blocks the calling thread, polling every 50 ms, and returns only once isComplete reports
     * true.
     */
    public boolean requestProfile() {
        profileRequest.send("https://confirmation.example/freemium/fm_profiles_shop_2d.php");
        // Starting at zero makes the first pass log at once and then roughly every 1.5 s, so a 4 s
        // wait logs about three times.
        long time = 0;
        while(true) {
            if(profileRequest.isComplete())
                break;
            try {
                Thread.sleep(50);
            } catch (Exception e) {
            }
            if(System.currentTimeMillis() - time > 1500) {
                Log2.info(TAG, "[sendProfileRequest]Waiting for response");
                time = System.currentTimeMillis();
            }
        }
        // A result code of 0 counts as success; only then is the old billing method dropped and
        // the response text parsed into a new catalog, while the selected item is kept.
        boolean success = (ProfileRequest.getResultCode() == 0);
        if (success) {
            billingMethod = null;
            InputSource inputSource = new InputSource(new ByteArrayInputStream(ProfileRequest.getResponse().content.getBytes()));
            parseXml(inputSource);
        }
        return success;
    }

    /**
     * Clears the current method first, so a rejected choice leaves none set; the choice is kept
     * only if the selected item offers an option for it.
     */
    public boolean selectBillingMethod(String billingMethod) {
        boolean result = false;
        this.billingMethod = null;
        if (hasSelectedItem() && billingMethod != null) {
            if (getBillingItem(selectedItem, billingMethod) != null){
                this.billingMethod = billingMethod;
                result = true;
            }
        }
        return result;
    }

    public String getSelectedItem() {
        return selectedItem;
    }

    /**
     * Swaps the Unicode replacement character and dollar signs for numeric HTML entities; a null
     * text throws inside the try, is swallowed, and null is returned.
     */
    public String sanitizeText(String text) {
        try {
            if (text.contains("\ufffd")) {
                text = text.replaceAll("\ufffd", "&#8364");
            }
            if (text.contains("\ufffd")) {
                text = text.replaceAll("\ufffd", "&#163");
            }
            if (text.contains("$")) {
                text = text.replace("$", "&#36");
            }
        } catch (Exception e) {
        
        }
        return text;
    }

    /**
     * Returns 0 when there is no catalog or the named list is absent.
     */
    public int getItemCount(String listName) { 
        int result = 0;
        if (serverCatalog == null) return result;
        ArrayList lst = serverCatalog.getItemList(listName);
        if (lst != null) {
            Log2.info(TAG, "getTotalItemsByList " + lst.size());
            result = lst.size();
        }
        return result;
    }

    public String getItemTitle() {
        String result = null;
        if (hasValidBillingSelection()) {
            BillingOption billingOption = getSelectedBillingItem();
            if (billingOption != null) {
                result = billingOption.getTitle();
            }
        }
        return result;
    }

    /**
     * Joins the option's title and currency code, putting the code first for yen: title 120 with
     * JPY gives "JPY 120", title 0.99 with EUR gives "0.99 EUR".
     */
    public String getPriceLabel() {
        String result = null;
        if (hasValidBillingSelection()) {
            BillingOption billingOption = getSelectedBillingItem();
            if (billingOption != null) {
                Currency jpCurrency = Currency.getInstance(Locale.JAPAN);
                if (billingOption.getCurrency().equals(jpCurrency.getCurrencyCode())) {
                    result = billingOption.getCurrency() + " " + billingOption.getTitle();
                } else {
                    result = billingOption.getTitle() + " " + billingOption.getCurrency();
                }
            }
        }
        return result;
    }

    /**
     * Returns the price label with currency symbols replaced by HTML entities
     */
    public String getFormattedPrice() {
        // Null when there is no valid selection or matching option, in which case sanitizing is
        // skipped.
        String result = getPriceLabel();
        if (result != null) {
            result = sanitizeText(result);
        }
        return result;
    }

    public String getCatalogTitle() {
        return (serverCatalog != null) ? serverCatalog.getTitle() : null;
    }

    public String getItemDescription() {
        String result = null;
        if (hasValidBillingSelection()) {
            BillingOption billingOption = getSelectedBillingItem();
            if (billingOption != null) {
                result = billingOption.getDescription();
            }
        }
        return result;
    }

    public String getCatalogId() {
        return (serverCatalog == null) ? null : serverCatalog.getId();
    }

    public String getCatalogKey() {
        return (serverCatalog == null) ? null : serverCatalog.getKey();
    }

    public String getCurrencyCode() {
        String result = null;
        if (hasValidBillingSelection()) {
            BillingOption billingOption = getSelectedBillingItem();
            if (billingOption != null) {
                result = billingOption.getCurrency();
            }
        }
        return result;
    }
    
    public String getItemType() {
        String result = null;
        if (hasValidBillingSelection()) {
            BillingOption billingOption = getSelectedBillingItem();
            if (billingOption != null) {
                result = billingOption.getType();
            }
        }
        return result;
    }
    
    public String getItemAmount() {
        String result = null;
        if (hasValidBillingSelection()) {
            BillingOption billingOption = getSelectedBillingItem();
            if (billingOption != null) {
                result = billingOption.getAmount();
            }
        }
        return result;
    }
    
    public String getItemCode() {
        String result = null;
        if (hasValidBillingSelection()) {
            BillingOption billingOption = getSelectedBillingItem();
            if (billingOption != null) {
                result = billingOption.getCode();
            }
        }
        return result;
    }
    
    public String getItemExtra() {
        String result = null;
        if (hasValidBillingSelection()) {
            BillingOption billingOption = getSelectedBillingItem();
            if (billingOption != null) {
                result = billingOption.getExtra();
            }
        }
        return result;

    }

    public String getBillingMethod() {
        return billingMethod;
    }

    /**
     * Same check the selection getters use, so callers can test it before reading price fields.
     */
    public boolean isBillingReady() {
        return hasValidBillingSelection();
    }

    /**
     * Uses the current fields directly; the result is null if either is unset or the item lacks an
     * option for the method.
     */
    public BillingOption getSelectedBillingItem() {
        return getBillingItem(selectedItem, billingMethod);
    }

}
