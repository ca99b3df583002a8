/*
 * Static helpers for the package: a lowercase hex SHA-256 of a string, the trimmed text of an XML
 * element, recursive file deletion, and XML parsing that returns null instead of throwing.
 */
package com.tapjoy;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class TapjoyUtils {
	private static final String TAG = "TapjoyUtil";
	
	public TapjoyUtils() {
		
	}
	
	/**
	 * Hashes the ISO-8859-1 bytes of text. That charset gives one byte per char, so text.length()
	 * equals the byte count. The result is 64 lowercase hex digits.
	 */
	public static String sha256(String text) throws UnsupportedEncodingException, NoSuchAlgorithmException {
		String result = "";
		
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		digest.update(text.getBytes("iso-8859-1"), 0, text.length());
	    byte[] sha256base = digest.digest();	    
	    result = toHex(sha256base);
	    
	    return result;
	}
	
	/**
	 * Reads only the first node of list, and that node must be an Element. Child values are
	 * concatenated; the method returns null when there is no element or the text is empty, and the
	 * trimmed text otherwise, so whitespace-only text gives an empty string.
	 */
	public static String getNodeText(NodeList list) {
		Element element = (Element) list.item(0);
        String value = null;
        if (element != null) {
            NodeList childNodes = element.getChildNodes();
            int len = childNodes.getLength();
            String text = "";
            for (int i = 0; i < len; i++) {
              Node node = childNodes.item(i);
              if (node != null) {
                text = text + node.getNodeValue();
              }
            }
            if (text == null || text.equals(""))
                value = null;
            else
            	value = text.trim();
        }

        return value;
	}

	/**
	 * Writes each byte as its high nibble, then its low nibble. A nibble below 10 maps to '0'+n
	 * and any other to 'a'+n-10, so 0xAB becomes ab. The 0x000f mask drops the sign bits added
	 * when the byte is promoted to int.
	 */
	private static String toHex(byte[] bytes) {
	    StringBuffer buffer = new StringBuffer();

	    for (int i = 0; i < bytes.length; i++) {
	    	for (int j = 0; j < 2; j ++){ 
	    		if (j > 0) {
	    			buffer.append((char)(((bytes[i]) & 0x000f) + (((bytes[i]) & 0x000f) < 10 ? 0x30 : 0x61 - 10)));
	    		} else {
	    			buffer.append((char)((((bytes[i]) >>> 4) & 0x000f) + ((((bytes[i]) >>> 4) & 0x000f) < 10 ? 0x30 : 0x61 - 10)));
	    		}		      
	    	}
	    }
	    return buffer.toString();
	}
	
	public static void deleteRecursive(File f) {
		// Children are deleted first because File.delete does not remove a directory that still
		// has entries.
		if (f.isDirectory()) {
			File[] files = f.listFiles();
			for (File child : files) {
				deleteRecursive(child);
			}
		}
		
		f.delete();
	}
	
	/**
	 * Parses text as UTF-8 XML and returns null on any setup or parse failure.
	 */
	public static Document parseXml(String text) {
		Document doc = null;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			InputStream is = new ByteArrayInputStream(text.getBytes("UTF-8"));
			DocumentBuilder db = dbf.newDocumentBuilder();	
			// never resolve external entities
			db.setEntityResolver(new EntityResolver() {
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			doc = db.parse(is);
		} catch (Exception e) {}
		
		return doc;	
	}
}
