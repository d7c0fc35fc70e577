package com.dalbetec.otserver.utils;

/**
 * Checked exception signalling that an iteration can no longer continue.
 */
public class IteratorException extends Exception
{
   /**
    * This is the exception returned when the iterator goes bad
    */
   private static final long serialVersionUID = 1L;

   public IteratorException()
   {
      super();
   }
   
   public IteratorException( String msg )
   {
      super(msg);
   }
}
