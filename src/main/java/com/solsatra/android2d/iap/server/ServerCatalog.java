package com.solsatra.android2d.iap.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The shop profile sent by the purchase server: its id, key and title, and the items of each
 * list ("cash", "coin"), kept in the server's order.
 */
public class ServerCatalog {
    private final HashMap<String, ArrayList<CatalogItem>> lists = new HashMap<String, ArrayList<CatalogItem>>();
    private String title;
    private String id;
    private String key;

    ServerCatalog(String id, String key, String title) {
        this.id = id;
        this.key = key;
        this.title = title;
    }

    ArrayList<CatalogItem> addList(String listName) {
        ArrayList<CatalogItem> list = lists.get(listName);
        if (list == null) {
            list = new ArrayList<CatalogItem>();
            lists.put(listName, list);
        }
        return list;
    }

    /** The items of a list; a list the server did not send is empty. */
    public List getItems(String listName) {
        ArrayList<CatalogItem> list = getItemList(listName);
        return (list == null) ? new ArrayList<CatalogItem>() : list;
    }

    /** The items of a list, or null when the server sent no such list. */
    public ArrayList getItemList(String listName) {
        return lists.get(listName);
    }

    /** The item with this id, in whichever list it stands. */
    public CatalogItem getItem(String itemId) {
        for (ArrayList<CatalogItem> list : lists.values()) {
            for (CatalogItem item : list) {
                if (itemId.equals(item.getProduct().getId())) {
                    return item;
                }
            }
        }
        return null;
    }

    public String getTitle() {
        return title;
    }

    public String getId() {
        return id;
    }

    public String getKey() {
        return key;
    }
}
