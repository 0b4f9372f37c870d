/*
 * Computes a timestamp that lies a given amount of time before the current moment. The service
 * reads "value" and "unit" from the pipeline and passes the current date to getSubtracted. It
 * writes the result as the string "timestamp" in the yyyy-MM-dd HH:mm:ss.SSS mask. Months go
 * through Calendar so that calendar month lengths apply, while the other units become a fixed
 * millisecond offset. Any failure reaches the caller as a ServiceException whose message falls
 * back to the exception class name.
 */
package wia.isspscoll.util;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class date

{
	// ---( internal utility methods )---

	final static date _instance = new date();

	static date _newInstance() { return new date(); }

	static date _cast(Object o) { return (date)o; }

	// ---( server methods )---




	public static final void timestampSubtracted (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(timestampSubtracted)>> ---
		// @sigtype java 3.5
		
		IDataCursor xPipeline_CUR = pipeline.getCursor();
		
		String xValue = IDataUtil.getString(xPipeline_CUR, "value");
		String xUnit = IDataUtil.getString(xPipeline_CUR, "unit");
		
		try{
			// If either input is missing, nothing is written and no error is raised.
			if(null != xValue && null != xUnit) {
				// A non-numeric value makes Integer.parseInt throw NumberFormatException, which
				// the catch below turns into a ServiceException.
				Date xDate = getSubtracted(
					new Date(),
					Integer.parseInt(xValue),
					xUnit
				);
				
				if(null != xDate) {
					xPipeline_CUR.insertAfter(
						"timestamp",
						new SimpleDateFormat(TIMESTAMP_FORMAT_MASK).format(xDate)
					);
				}
			}
		}
	
		catch(Throwable xEx){
			// A ServiceException is rethrown as it is, so only other throwables get wrapped.
			if(xEx instanceof ServiceException) throw (ServiceException)xEx;
			throw new ServiceException( getExceptionMessage(xEx) );
		}
	
		finally{
			// Releases the cursor on every path, including after a rethrow.
			xPipeline_CUR.destroy();
		}
		// --- <<IS-END>> ---

                
	}

	// --- <<IS-START-SHARED>> ---
	private final static String TIMEUNIT_MONTHS = "Months";
	private final static String TIMEUNIT_WEEKS = "Weeks";
	private final static String TIMEUNIT_DAYS = "Days";
	private final static String TIMEUNIT_HOURS = "Hours";
	private final static String TIMEUNIT_MINUTES = "Minutes";
	private final static String TIMEUNIT_SECONDS = "Seconds";
	/**
	 * SimpleDateFormat renders this mask in the JVM's default time zone.
	 */
	private final static String TIMESTAMP_FORMAT_MASK = "yyyy-MM-dd HH:mm:ss.SSS";
	
	/**
	 * Returns baseDate unchanged when value is zero or negative, or when unit matches none of the
	 * six case-sensitive names, so the caller then gets the current time.
	 */
	private static java.util.Date getSubtracted(java.util.Date baseDate, int value, String unit) {
		java.util.Date xResult = baseDate;
		
		long xMulti;
		
		if(value > 0) {
			if(TIMEUNIT_MONTHS.equals(unit)) {
				Calendar xCal = Calendar.getInstance();
				xCal.setTime(xResult);
				xCal.add(Calendar.MONTH, -value);
				xResult = xCal.getTime();
			}
			else {
				xMulti = 0;
				
				if(TIMEUNIT_WEEKS.equals(unit))         xMulti = 604800; //x weeks
				else if(TIMEUNIT_DAYS.equals(unit))     xMulti =  86400; //x days
				else if(TIMEUNIT_HOURS.equals(unit))    xMulti =   3600; //x hours
				else if(TIMEUNIT_MINUTES.equals(unit))  xMulti =     60; //x minutes
				else if(TIMEUNIT_SECONDS.equals(unit))  xMulti =      1; //x seconds
				
				if(0 < xMulti){
					// The 1000L makes the product long, so large counts do not overflow int; for
					// example, 2 Days gives 86400 * 2000 = 172,800,000 ms.
					long xValInMillis = xMulti * (value * 1000L); // '* 1000' for milisecond granularity
					// substraction 
					long xTimeInMillis = xResult.getTime();
					xResult = new Date(xTimeInMillis - xValInMillis);
				}
			}
		}
		
		return xResult;
	}
	
	
	private static String getExceptionMessage(Throwable xEx) {
		String xResult = xEx.getMessage();
		
		if(null == xResult)
			xResult = xEx.getClass().getName();
			
		return xResult;
	}
	
	// --- <<IS-END-SHARED>> ---
}
