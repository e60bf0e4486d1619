package oct.omm.jsp;

import java.util.Collection;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

import oct.omm.common.OmsObject;
import oct.omm.servlet.OmmServletException;

/**
 * Helpers for JSP pages that show request attributes as text and build form elements with escaped
 * values.
 */
public final class Util {

  /**
   * Show error message in request attribute. If error is an OmmServletException return
   * its user message. Otherwise, it will try to return contents of the object.
   */
  public static String displayErrorMessage(HttpServletRequest request) {
    // Any other object stored under this key goes through display, and a missing one gives an
    // empty string.
    Object o = getAttribute(request, "oct.omm.servlet.OmmServlet.EXCEPTION");
    if (o != null && o instanceof OmmServletException)
      return display(((OmmServletException)o).getUserMessage());
    else
      return display(o);
  }
  /**
   * Get the specified attribute from request
   * @param request HttpServletRequest that has the attribute
   * @param attrName actual name of the attribute
   */
  public static Object getAttribute(HttpServletRequest request, String attrName) {
    // A null request gives null, which display turns into an empty string.
    return request == null ? null : request.getAttribute(attrName);
  }
  /**
   * Show contents of the attribute
   * @param request HttpServletRequest that has the attribute
   * @param attrName actual name of the attribute
   */
  public static String showAttribute(HttpServletRequest request, String attrName) {
    return display(getAttribute(request, attrName));
  }
  /**
   * Show the given object as a string. If given object is null, it returns empty string. If
   * given object is an OmsObject, it returns its name. Otherwise, it returns the result of
   * its toString.
   * @param s the object to be printed
   */
  public static String display(Object s) {
    // An OmsObject is shown by its name, not by toString.
    return s == null ? "" : s instanceof OmsObject ? ((OmsObject)s).getName() : s.toString();
  }

  /**
   * Create a hidden value and show contents of the value stored in the given attributed.
   * @param request HttpServletRequest that contains the value
   * @param attrName actual name the attribute
   */
  public static String createHidden(HttpServletRequest request, String attrName) {
    // Only the value is escaped; attrName is written as given.
    StringBuffer result = new StringBuffer("<input type=\"hidden\" name=\"");
    result.append(attrName)
        .append("\" value=\"")
        .append(escape(showAttribute(request, attrName)))
        .append("\">");
    return result.toString();
  }
  /**
   * Create a select html element whose values is stored in the given list attribute.
   * @param request HttpServletRequest that contains the list
   * @param attrName actual name of the attribute that stores default value
   * @param listName actual name of the attribute that stores values
   * @param size number of visible elements
   * @param extraParam extra parameters to be included when create select element
   */
  public static String createSelect(HttpServletRequest request, String attrName, String listName,
          int size, String extraParam) {
    StringBuffer result = new StringBuffer("<select ");
    result.append("name=\"")
      .append(display(attrName))
      .append("\"");
    result.append("size=\"")
      .append(size)
      .append("\"");
    result.append(display(extraParam));
    result.append('>');

    String defValue = showAttribute(request, attrName);
    // With no default value, a selected empty option comes first.
    if (defValue.length() == 0) {
      result.append("<option selected value = \"\">");
    }
    Object list = getAttribute(request, listName);
    if (list != null) {
      // Only arrays of objects pass the cast; a primitive array throws ClassCastException.
      if (list.getClass().isArray()) {
        Object[] array = (Object[]) list;
        for (int i = 0; i < array.length; ++i)
          result.append(createOption(display(array[i]), defValue));
      } else if (list instanceof Collection) {
        Collection col = (Collection) list;
        Iterator i = col.iterator();
        while (i.hasNext())
          result.append(createOption(display(i.next()), defValue));
      } else {
        // Any other single object becomes one option.
        result.append(createOption(display(list), defValue));
      }
    }
    result.append("</select>");
    return result.toString();
  }
  private static String createOption(String value, String defValue) {
    StringBuffer result = new StringBuffer("<option ");
    // Matching is exact and uses the displayed text, so OmsObject entries match by name.
    if (value.equals(defValue))
      result.append("selected ");
    result.append("value=\"").append(escape(value)).append("\">").append(escape(value));
    return result.toString();
  }
  private static String escape(String value) {
    // The ampersand is replaced first so entities made by the later replacements are not escaped
    // again: a"b gives a&quot;b, not a&amp;quot;b. Single quotes are left unchanged.
    return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
  }
}
