/*
 * Splits a dotted network name into its first label and the remainder. The service reads "netname"
 * and hands it to StringOfItems with "." as separator. It writes item 0 as "hostname" and the
 * remaining items, through toString, as "domain". An absent netname leaves the pipeline unchanged.
 */
package wia.isspscoll.util;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wrightia.amabr.util.StringOfItems;

public final class net

{
	// ---( internal utility methods )---

	final static net _instance = new net();

	static net _newInstance() { return new net(); }

	static net _cast(Object o) { return (net)o; }

	// ---( server methods )---




	public static final void splitNetname (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(splitNetname)>> ---
		// @sigtype java 3.5
		
		IDataCursor xPipeline_CUR = pipeline.getCursor();
		
		String xNetname = IDataUtil.getString(
			xPipeline_CUR, "netname"
		);
		
		try{
			if(null != xNetname) {
				StringOfItems xItems = new StringOfItems(xNetname, ".");
				xItems.setDropLastSeparator(true);
				
				if(0 < xItems.count()) {
					xPipeline_CUR.insertAfter(
						"hostname", 
						xItems.valueOf(0)
					);
					
					// After the first item is dropped, only the domain labels remain. A
					// single-label name therefore yields a "hostname" but no "domain" key.
					xItems.remove(0);
					
					if(0 < xItems.count()) {
						xPipeline_CUR.insertAfter(
							"domain",
							xItems.toString()
						);
					}
				}
			
			}
		}
	
		finally{
			xPipeline_CUR.destroy();
		}
		// --- <<IS-END>> ---

                
	}
}
