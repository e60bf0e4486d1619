package oct.omm.common;

/**
 * Helper class to get the limits of the buffers of the
 * names and values.
 */

public class OmsLimit {

  /**
   * The maximum length of the organization name in bytes.
   */
  public static final int MAX_ORGNAME_LEN     = 30;


  /**
   * The maximum length of the attribute name in bytes.
   */
  public static final int MAX_ATTNAME_LEN     = 30;

  /**
   * The maximum length of the group name in bytes.
   */
  public static final int MAX_NAME_LENGTH     = 50;

  /**
   * The maximum length of the attribute value in bytes.
   */
  public static final int MAX_VALUE_LENGTH    = 255;

  /**
   * The maximum length of the relationship name in bytes.
   */
  public static final int MAX_RELNAME_LEN = 30;

  /**
   * The maximum length of the relationship expression in bytes.
   */
  public static final int MAX_RELEXPR_LEN = 1024;
  public static final int MAX_PASSWORD_LEN = 20;
}
