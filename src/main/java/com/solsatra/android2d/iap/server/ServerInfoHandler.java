package com.solsatra.android2d.iap.server;

import com.solsatra.android2d.iap.billings.BillingOption;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Builds a ServerCatalog from the profile XML:
 * <pre>
 * &lt;catalog id="" key="" title=""&gt;
 *   &lt;list name="cash"&gt;
 *     &lt;item id="" name="" description="" method="http_2d"&gt;
 *       &lt;option method="http_2d" type="" title="" currency="" description="" amount="" code="" extra=""/&gt;
 *     &lt;/item&gt;
 *   &lt;/list&gt;
 * &lt;/catalog&gt;
 * </pre>
 */
public class ServerInfoHandler extends DefaultHandler {
    private ServerCatalog catalog;
    private ArrayList<CatalogItem> list;
    private CatalogItem item;

    @Override
    public void startDocument() {
        catalog = null;
        list = null;
        item = null;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        if (qName.equals("catalog")) {
            catalog = new ServerCatalog(attributes.getValue("id"), attributes.getValue("key"), attributes.getValue("title"));
        } else if (qName.equals("list") && catalog != null) {
            list = catalog.addList(attributes.getValue("name").toLowerCase());
        } else if (qName.equals("item") && list != null) {
            HashMap<String, String> fields = new HashMap<String, String>();
            for (int i = 0; i < attributes.getLength(); i++) {
                fields.put(attributes.getQName(i), attributes.getValue(i));
            }
            item = new CatalogItem(fields);
            list.add(item);
        } else if (qName.equals("option") && item != null) {
            item.addOption(attributes.getValue("method"), new BillingOption(attributes.getValue("title"),
                    attributes.getValue("currency"), attributes.getValue("description"), attributes.getValue("type"),
                    attributes.getValue("amount"), attributes.getValue("code"), attributes.getValue("extra")));
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        if (qName.equals("item")) {
            item = null;
        } else if (qName.equals("list")) {
            list = null;
        }
    }

    public ServerCatalog getCatalog() {
        return catalog;
    }
}
