/*
 * Binds the ACL group WiaServiceProfilers to the wia.pub.isspscoll namespace node, and returns the
 * list of ACL names in the pipeline as ACLs.
 */
package wia.isspscoll;

import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;

public final class admin {

	static final admin _instance = new admin();

	static admin _newInstance() { return new admin(); }

	static admin _cast(Object o) { return (admin)o; }

public static final void initialize (IData data)
        throws ServiceException {
        // --- <<IS-START(initialize)>> ---
        String[]        xACLs = new String[] { "WiaServiceProfilers" };

        // Only the first array entry is applied here, while the whole array goes to the output.
        ACLManager.setAclGroup ("wia.pub.isspscoll", xACLs[0]);

        IDataCursor     xPipeline_CUR = data.getCursor ();

        xPipeline_CUR.insertAfter ("ACLs", xACLs);
        xPipeline_CUR.destroy ();
        // --- <<IS-END>> ---

                
}
}
