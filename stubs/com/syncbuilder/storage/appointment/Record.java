// Stand-in for the Palm HotSync library (com.syncbuilder), not the real one: see the README.
package com.syncbuilder.storage.appointment;

import java.util.Date;

/** A datebook appointment. repeatEnd null: repeats forever; repeatDay: 7 * week + weekday. */
public class Record extends com.syncbuilder.storage.Record
{
	public Date begin = new Date();
	public Date end = new Date();
	public String description = "";
	public String note;
	public int repeatType = repeat.None;
	public int repeatFrequency;
	public int repeatDay;
	public boolean[] repeatWeekdays = new boolean[7];
	public Date repeatEnd;
	public Date[] exceptions;

	public Record copy()
	{
		Record r = (Record) super.copy();
		r.begin = Copy(begin);
		r.end = Copy(end);
		r.repeatEnd = Copy(repeatEnd);
		r.repeatWeekdays = repeatWeekdays.clone();
		if (exceptions != null)
		{
			r.exceptions = new Date[exceptions.length];
			for (int i = 0; i < exceptions.length; i++)
				r.exceptions[i] = Copy(exceptions[i]);
		}
		return r;
	}

	private static Date Copy(Date date) { return (date == null) ? null : new Date(date.getTime()); }
}
