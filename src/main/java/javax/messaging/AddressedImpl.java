/*
 * Holds an address and a name for a Message, both starting as empty strings; the timestamp is not
 * stored but read from the clock on each call.
 */
package javax.messaging;

import java.util.Calendar;
import java.util.Date;

public class AddressedImpl implements Addressed {
    
    private String address = "";
    private String name = "";
    
    @Override
    public String getAddress() {
        return address;
    }

    @Override
    public void setName(String name) {
        // Keeps only the text after the last slash, so "a/b/c" gives "c"; with no slash
        // lastIndexOf is -1 and the whole name is kept, and a null name throws.
        this.name = name.substring(name.lastIndexOf("/")+1);
    }

    @Override
    public String getName() {
        return name;
    }
    
    @Override
    public void setAddress(String address) {
        this.address = address;
    }

    @Override
    public Date getTimestamp() {      
        return Calendar.getInstance().getTime();
    }
}
