/*
 * Checked exception that carries only a message, with no cause attached.
 */
package oracle.cloud.mobile.exception;

public class ServiceProxyException extends Exception
{
  public ServiceProxyException(String message)
  {
    super(message);
  }
}
