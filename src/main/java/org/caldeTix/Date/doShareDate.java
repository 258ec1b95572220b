/*
 * Shared time constants: a far-future Date with its millisecond value, and the lengths of a
 * second, minute, hour and day in milliseconds.
 */
package org.caldeTix.Date;

import java.util.Date;

public class doShareDate {
	public static Date FOREVER_DATE=new Date(9999,1,1,0,0);
	public static long FOREVER_DATE_MILLISECONDS=FOREVER_DATE.getTime();
	public static long ONE_SECOND=1000;
	public static long ONE_MINUETE=ONE_SECOND*60;
	public static long ONE_HOUR=ONE_MINUETE*60;
	public static long ONE_DAY=ONE_HOUR*24;
}
