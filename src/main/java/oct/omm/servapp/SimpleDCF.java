/*
 * Maps MIME types to handler class names parsed from one space-separated string, and creates a
 * DataContentHandler for a requested type by instantiating the named class reflectively. Unknown
 * types and failed instantiation both yield null.
 */
package oct.omm.servapp;

import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.activation.DataContentHandler;
import javax.activation.DataContentHandlerFactory;

public class SimpleDCF implements DataContentHandlerFactory {
    Hashtable entry_hash = new Hashtable();

    // Entries should be space-separated and in format "MimeType:ContentHandler"
    public SimpleDCF(String entries) {
        StringTokenizer tok = new StringTokenizer(entries);
        while (tok.hasMoreTokens()) {
            String entry = tok.nextToken();
            int colon = entry.indexOf(':');
            // Splits at the first colon: "text/plain:a.B" gives type "text/plain" and class "a.B";
            // a token without a colon makes substring throw.
            VectorEntry ve = new VectorEntry(entry.substring(0,colon),entry.substring(colon+1,entry.length()));
            // A repeated MIME type replaces the earlier entry.
            entry_hash.put(ve.getMimeType(),ve);
        }
    }

	public DataContentHandler createDataContentHandler(String mimeType) {
		DataContentHandler dch = null;
        VectorEntry ve = (VectorEntry)entry_hash.get(mimeType);

        if (ve != null) {
            try {
                // The class needs an accessible no-argument constructor; any failure is printed
                // and null is returned.
                dch = (DataContentHandler)Class.forName(ve.getClassName()).newInstance();

    			if (dch == null) {
                    System.out.println("Error: failed to create DataContentHandler.");
                }
            } catch (Exception e) {
                System.out.println("Exception: "+e);
            }
        }

		return dch;
	}
}
