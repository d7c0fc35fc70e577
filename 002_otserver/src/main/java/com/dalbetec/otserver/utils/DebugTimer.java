/*
 * Measures wall-clock milliseconds since construction and prints them after the label on standard
 * output.
 */
package com.dalbetec.otserver.utils;

import java.util.Date;

public class DebugTimer
{
   private Date m_timer = new Date();
   private String m_timerName;
   
   public DebugTimer()
   {
      m_timerName = new String("");
   }
   
   public DebugTimer( String timerName )
   {
      m_timerName = new String( timerName );
   }
   
   public void ReportTime()
   {
      Date now = new Date();
      
      // The start time is never reset, so repeated calls report cumulative time.
      long time = now.getTime() - m_timer.getTime();
      
      System.out.println( m_timerName + " time:  " + time );
   }
}
