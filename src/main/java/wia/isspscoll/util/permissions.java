/*
 * Reports which administrative UI functions the session's user may use. One ACLManager check of
 * the "Administrators" ACL against the current user decides both pipeline flags, which are written
 * as Boolean values.
 */
package wia.isspscoll.util;

import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.User;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

public final class permissions

{
	// ---( internal utility methods )---

	final static permissions _instance = new permissions();

	static permissions _newInstance() { return new permissions(); }

	static permissions _cast(Object o) { return (permissions)o; }

	// ---( server methods )---




	public static final void getFunctional (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(getFunctional)>> ---
		// @sigtype java 3.5
		User xCurrentUser = Service.getSession().getUser();
		boolean xIsAllowedSetNewLicenseKey = ACLManager.allow("Administrators", xCurrentUser);
		// Removing a server is gated by the same check as setting a license key, so the two flags
		// always agree.
		boolean xIsAllowedRemoveServer = xIsAllowedSetNewLicenseKey;
		
		IDataCursor xPipeline_CUR = pipeline.getCursor();
		
		IDataUtil.put(xPipeline_CUR, "isAllowedSetNewLicenseKey", new Boolean(xIsAllowedSetNewLicenseKey));
		// The primitive is autoboxed here, so both keys hold Boolean values, like the explicit
		// wrapper above.
		IDataUtil.put(xPipeline_CUR, "isAllowedRemoveServer", xIsAllowedRemoveServer);
		
		xPipeline_CUR.destroy();
		// --- <<IS-END>> ---

                
	}
}
