/*
 * Checked exception that HugeXMLWriter throws for calls made in the wrong state.
 */
package net.za.pwnconsulting.javaconfig.utils.xml;

public class InvalidStateException extends Exception {
  public InvalidStateException(String pMessage) {
    super(pMessage);
  }
}
