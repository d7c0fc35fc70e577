/*
 * Checked exception with no fields of its own, created with or without a message.
 */
package com.dalbetec.otserver.utils;

public class TooManyClientsException extends Exception
{
   private static final long serialVersionUID = 1L;

   public TooManyClientsException()
   {
      super();
   }
   
   public TooManyClientsException( String msg )
   {
      super( msg );
   }
}
