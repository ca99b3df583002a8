/*
 * Holds a request outcome: a message, an item list, a finished flag, a tag and a count. Only
 * message and items have setters; the others keep their defaults of false, empty tag and zero.
 */
package com.solsatra.android.ANMP.GloftDT2A.common;

import java.util.ArrayList;

public class ResultData {
    private boolean finished = false;
    private String message = null;
    private String tag = "";
    private int count = 0;
    private ArrayList items = new ArrayList();

    public String getMessage() {
        return message;
    }

    public void setMessage(String msg) {
        message = msg;
    }

    public void setItems(ArrayList items) {
        this.items = items;
    }

    public ArrayList getItems() {
        return items;
    }

    public boolean isFinished() {
        return finished;
    }

    public String getTag() {
        return tag;
    }

    public int getCount() {
        return count;
    }
}
