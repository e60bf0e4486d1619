package oct.omm.db;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The interface the NNSY data beans implement. OmsNNSYBeans loads a bean
 * class of the source's package by name, fills it with the query and its
 * parameters, writes it as the XML request to the adapter's input queue,
 * then reads the adapter's XML reply into a fresh bean.
 */
public interface DataBeanOpaque {

    /**
     * Sets the system identifier (the path of the DTD) that the document
     * type declaration of the bean's XML names.
     *
     * @param systemID the DTD's path or URL
     */
    void setDocTypeWithSystemID(String systemID);

    /**
     * Checks the bean's content against its DTD.
     *
     * @throws Exception if the content is not valid
     */
    void validate() throws Exception;

    /**
     * Writes the bean's content as an XML document.
     *
     * @param out where the document is written
     * @throws IOException if the stream cannot be written
     */
    void serializeXML(OutputStream out) throws IOException;

    /**
     * Replaces the bean's content with the XML document read from the stream.
     *
     * @param in the document
     * @param validate true to check the document against its DTD while reading
     * @throws Exception if the stream cannot be read, or the document cannot
     *         be parsed or is not valid
     */
    void deserializeXML(InputStream in, boolean validate) throws Exception;
}
