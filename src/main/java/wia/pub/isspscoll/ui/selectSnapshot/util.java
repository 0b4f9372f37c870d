/*
 * Groups "serverId,snapshotId" strings from "composedList" by server. Each entry is split on
 * commas, and its first part is the map key while its second part is appended to that server's
 * list. The map is then turned into the "data" array of records holding "serverId" and a
 * "snapshotIds" string array. Record order follows HashMap iteration, not input order, while
 * snapshot IDs within a server keep their input order. An absent or empty list produces no "data".
 */
package wia.pub.isspscoll.ui.selectSnapshot;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public final class util

{
	// ---( internal utility methods )---

	final static util _instance = new util();

	static util _newInstance() { return new util(); }

	static util _cast(Object o) { return (util)o; }

	// ---( server methods )---




	public static final void getSelectedSnapshotIds (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(getSelectedSnapshotIds)>> ---
		// @sigtype java 3.5
		IDataCursor xPipeline_CUR = pipeline.getCursor();
		
		String[] xComposedList = IDataUtil.getStringArray(xPipeline_CUR, "composedList");
		
		try{
			if(null != xComposedList && 0 < xComposedList.length) {
				
				// loop on list and restruct it as serverId === [snapshotId, ...]
				HashMap<String, Vector>	xRestruct = new HashMap<String, Vector>();
				Vector<String> xSnapshotIds;
				String[] xElements;
				
				for(int xIdx=0; xIdx < xComposedList.length; xIdx++) {
					
					// For example "s1,a", "s1,b", "s2,c" give s1 → [a, b] and s2 → [c]; any parts
					// after the second are ignored.
					xElements = xComposedList[xIdx].split(",");
					xSnapshotIds = xRestruct.get(xElements[0]);
					
					if(null == xSnapshotIds)
						xSnapshotIds = new Vector<String>();
						
					xSnapshotIds.add(xElements[1]);
					
					// The put is what stores a newly created list; for an existing key it stores
					// the same vector again.
					xRestruct.put(xElements[0], xSnapshotIds);
				}
				
				// loop on restruct map and adds as IData for output
				Vector<IData> xData = new Vector<IData>();
				
				IData xItem;
				IDataCursor xItem_CUR;
				
				Iterator xItr = xRestruct.keySet().iterator();
				String xServerId;
				
				while(xItr.hasNext()) {
					// Each server gets a fresh record, so records never share fields.
					xItem = IDataFactory.create();
					xItem_CUR = xItem.getCursor();
					
					xServerId = (String)xItr.next();
					xSnapshotIds = xRestruct.get(xServerId);
					
					xItem_CUR.insertAfter("serverId", xServerId);
					xItem_CUR.insertAfter("snapshotIds", xSnapshotIds.toArray(new String[0]));
					
					xItem_CUR.destroy();
					
					xData.add(xItem);
				}
				
				// IDataUtil.put replaces any "data" value already in the pipeline.
				IDataUtil.put(xPipeline_CUR, "data", xData.toArray(new IData[0]));
									
			}
		}
		finally{
			// Releases the pipeline cursor whether or not the grouping succeeded.
			xPipeline_CUR.destroy();
		}
		// --- <<IS-END>> ---

                
	}
}
