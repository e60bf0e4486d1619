package oct.omm.servapp;

/**
 * One entry of a SimpleDCF: a MIME type and the name of the
 * DataContentHandler class that handles it.
 */
public class VectorEntry {
    private String m_mimeType;
    private String m_className;

    /**
     * @param mimeType the MIME type, e.g. "text/plain"
     * @param className the fully qualified name of the DataContentHandler
     *                  class for that type
     */
    public VectorEntry(String mimeType, String className) {
        m_mimeType = mimeType;
        m_className = className;
    }

    /**
     * @return the MIME type
     */
    public String getMimeType() {
        return m_mimeType;
    }

    /**
     * @return the fully qualified name of the DataContentHandler class
     */
    public String getClassName() {
        return m_className;
    }
}
