/*
 * Prints the local host, its textual IP address, and the result of resolving that address back
 * through InetAddress.getByName.
 */
package com.zalvavio.foundation.security;

import java.net.InetAddress;

public class TestInetAddress
{
  /**
   * main is empty, so running the class prints nothing; the lookups only run when the constructor
   * is called.
   */
  public static void main(String[] s)
    throws Exception
  {
  }

  public TestInetAddress() throws Exception
  {
    System.out.println("Get LocalHost:" + InetAddress.getLocalHost());
    String name = InetAddress.getLocalHost().getHostAddress();
    System.out.println("Get LocalHost.get Host Address:" + name);
    InetAddress addr2 = InetAddress.getByName(name);
    System.out.println("Get InetAddress. getByName (LocalHost.get Host Address):" + addr2);
  }
}
