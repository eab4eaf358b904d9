/*
 * Groups the integer result codes used for events; the class holds only constants and an empty
 * constructor.
 */
package de.elbevia.event;

public class BaseEvent{


  /**
   * 200 and 400 to 405 reuse the numbers of the matching HTTP status codes.
   */
  public static final int RET_OK                = 200;

  public static final int RET_BAD_REQUEST       = 400;

  public static final int RET_UNAUTHORIZED      = 401;

  public static final int RET_PAYMENT_REQUIRED  = 402;

  public static final int RET_FORBIDDEN         = 403;

  public static final int RET_NOT_FOUND         = 404;

  public static final int RET_METH_NOT_ALLOWED  = 405;


  /**
   * The 450 to 457 range reports a rejected identifier, date or version, or a conflict with an
   * already known device.
   */
  public static final int RET_INVALID_EVENT_ID            = 450;

  public static final int RET_INVALID_GERAETE_ID          = 451;

  public static final int RET_INVALID_ANLAGE_ID           = 452;

  public static final int RET_INVALID_DATE                = 453;

  public static final int RET_INVALID_VERSION             = 454;

  public static final int RET_DEVICE_STILL_EXISTS         = 455;

  public static final int RET_DIFFERENT_DEVICE_TYPE       = 456;

  public static final int RET_DIFFERENT_NET_CONFIG        = 457;


  /**
   * Format and sender checks use the 460 range.
   */
  public static final int RET_INVALID_FORMAT              = 460;

  public static final int RET_INVALID_SENDER_IP           = 461;


  /**
   * 470 signals that a queue had no room left.
   */
  public static final int RET_QUEUE_FULL                  = 470;



  public BaseEvent ()
  {
  }

}
