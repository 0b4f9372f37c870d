package wia.pub.isspscoll.ui;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.HashMap;

public final class selectServer

{
	// ---( internal utility methods )---

	final static selectServer _instance = new selectServer();

	static selectServer _newInstance() { return new selectServer(); }

	static selectServer _cast(Object o) { return (selectServer)o; }

	// ---( server methods )---




	public static final void mergeRemoteAlias (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(mergeRemoteAlias)>> ---
		// @sigtype java 3.5
		// [i] record:1:required Servers
		// [i] field:0:required $alias
		// [i] field:0:required $uuid
		// [i] field:0:required $version
		// [i] record:1:required GatheredServers
		// [i] field:0:required $alias
		// [i] field:0:required $uuid
		// [o] record:1:required Servers
		// [o] field:0:required $alias
		// [o] field:0:required $uuid
		// [o] field:0:required $version
		IDataCursor xPipeline_CUR = pipeline.getCursor();
		
		IData[] xTarget = IDataUtil.getIDataArray(xPipeline_CUR, "Servers");
		IData[] xGathered = IDataUtil.getIDataArray(xPipeline_CUR, "GatheredServers");
		
		try{
			// Nothing changes unless both lists are non-empty; otherwise "Servers" is left as
			// received.
			if(	null != xTarget && 0 < xTarget.length 
				&& null != xGathered && 0 < xGathered.length
			) {
				boolean xHasChanges = false;
				HashMap xIndexedTargets = new HashMap(xTarget.length);
				
				// index targets
				for(int xIdx=0; xIdx < xTarget.length; xIdx++) {
					
					IDataCursor xItem_CUR = xTarget[xIdx].getCursor();
					
					String xItemKey = IDataUtil.getString(xItem_CUR, "$uuid");
					
					xItem_CUR.destroy();
					
					// Entries sharing a $uuid overwrite each other here, so only the last of them
					// survives into the merged output.
					xIndexedTargets.put(xItemKey, xTarget[xIdx]);
				}
				
				// merge gathered into indexes
				for(int xIdx=0; xIdx < xGathered.length; xIdx++) {
					
					IDataCursor xItem_CUR = xGathered[xIdx].getCursor();
					
					String xItemKey = IDataUtil.getString(xItem_CUR, "$uuid");
					String xItemAlias = IDataUtil.getString(xItem_CUR, "$alias");
					
					xItem_CUR.destroy();
					
					// Gathered servers with no matching $uuid in Servers are ignored; only the
					// alias of existing entries is updated.
					IData xTargetItem = (IData)xIndexedTargets.get(xItemKey);
					if(null != xTargetItem) {
						
						xItem_CUR = xTargetItem.getCursor();
						
						IDataUtil.put(xItem_CUR ,"$alias", xItemAlias);
						
						xItem_CUR.destroy();
						
						xHasChanges = true;
					}
				}
				
				// set merged in pipeline
				if(xHasChanges) {
					// The output order follows HashMap iteration, not the input order of Servers.
					IDataUtil.put(xPipeline_CUR, "Servers", (IData[])xIndexedTargets.values().toArray(new IData[0]));
				}
				
			}
		}
		finally{
			xPipeline_CUR.destroy();
		}
		// --- <<IS-END>> ---

                
	}
}
