/*
 * Narrows the "Servers" record list to entries whose "$uuid" appears in "selectedServerIds". The
 * IDs are sorted once so that each server costs one binary search. The scan stops as soon as it
 * has as many matches as there are IDs. When nothing is selected or nothing matches, "Servers" is
 * removed, but an absent or empty "Servers" leaves the pipeline as it is. Other errors become a
 * ServiceException carrying the message or the class name.
 */
package wia.pub.isspscoll.ui.remoteLicenseStatus;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.Arrays;
import java.util.Vector;

public final class util

{
	// ---( internal utility methods )---

	final static util _instance = new util();

	static util _newInstance() { return new util(); }

	static util _cast(Object o) { return (util)o; }

	// ---( server methods )---




	public static final void filterServers (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(filterServers)>> ---
		// @sigtype java 3.5
		
		IDataCursor xPipeline_CUR = pipeline.getCursor();
		
		String[] xSelectedServerIds = IDataUtil.getStringArray(xPipeline_CUR, "selectedServerIds");
		IData[] xServers = IDataUtil.getIDataArray(xPipeline_CUR, "Servers");
		
		try{
			if(null != xServers && 0 < xServers.length) {
				if(null != xSelectedServerIds && 0 < xSelectedServerIds.length) {
					
					// Arrays.binarySearch below requires the IDs in natural String order, or its
					// results are undefined.
					Arrays.sort(xSelectedServerIds);
					
					Vector xResult = new Vector(xSelectedServerIds.length);
					IDataCursor xAux_CUR;
					String xUUID;
					
					for(int xIdx=0; xIdx < xServers.length; xIdx++) {
						xAux_CUR = xServers[xIdx].getCursor();
						
						xUUID = IDataUtil.getString(xAux_CUR, "$uuid");
						
						xAux_CUR.destroy();
						
						// Servers without a "$uuid" are skipped rather than compared.
						if(null != xUUID && 0 <= Arrays.binarySearch(xSelectedServerIds, xUUID)) {
							xResult.add(xServers[xIdx]);
						}
						
						// With 2 IDs and 10 servers whose first two entries match, the loop stops
						// there and the remaining eight are never read.
						if(xResult.size() == xSelectedServerIds.length) {
							break;
						}
					}
					
					// If no server matches, "Servers" is removed, as for an empty selection.
					if(0 < xResult.size()) {
						// Matches keep their relative order from the original "Servers" list.
						IDataUtil.put(xPipeline_CUR, "Servers", (IData[])xResult.toArray(new IData[0]));
					}
					else {
						IDataUtil.remove(xPipeline_CUR, "Servers");
					}
				}
				else {
					// A missing or empty selection clears the list instead of keeping every
					// server.
					IDataUtil.remove(xPipeline_CUR, "Servers");
				}
			}
		}
		
		catch(Throwable xEx){
			if(xEx instanceof ServiceException) throw (ServiceException)xEx;
			String xMessage = xEx.getMessage();
			if(null == xMessage) xMessage = xEx.getClass().getName();
			throw new ServiceException(xMessage);
		}
		
		finally{
			xPipeline_CUR.destroy();
		}
		// --- <<IS-END>> ---

                
	}
}
