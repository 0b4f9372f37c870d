/*
 * Turns a record of remote server aliases into a list for the caller. Without a prefix the list
 * holds plain alias names; with one, it holds connection records for only the aliases that start
 * with it. For each matched alias, getServerUUID calls wia.isspscoll.repository.manifest:addServer
 * with the host and port, and the serverId it returns is stored as $uuid.
 */
package wia.isspscoll.config;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;

import java.util.Vector;

public final class remote {

	static final remote _instance = new remote();

	static remote _newInstance() { return new remote(); }

	static remote _cast(Object o) { return (remote)o; }

	/**
	 * Example: servers holding devA (host h1, port 5555) and prodB, with aliasPrefix "dev", gives
	 * one record: $alias devA, $uuid from addServer, host h1, port "5555". With no aliasPrefix,
	 * the same input gives the strings devA and prodB. A missing servers record writes nothing.
	 */
	public static final void filterServers (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(filterServers)>> ---
        IDataCursor   xPipeline_CUR = pipeline.getCursor ();
        String        xAliasPrefix = IDataUtil.getString (xPipeline_CUR, "aliasPrefix");
        IData         xServers = IDataUtil.getIData (xPipeline_CUR, "servers");

        try {
          if (xServers != null) {
            Vector<Object> xResult = new Vector<Object> ();

            IDataCursor xServers_CUR = xServers.getCursor ();

            // Matching is case-sensitive and checks only the start of the key. Each matched
            // alias's value is cast to a record, and its port to an Integer.
            while (xServers_CUR.next ()) {
              String xServerAlias = xServers_CUR.getKey ();
              if (xAliasPrefix != null) {
                if (xServerAlias.startsWith (xAliasPrefix)) {
                  String xHost = null;
                  String xPort = null;

                  IData xAlias = (IData) xServers_CUR.getValue ();
                  IDataCursor xAlias_CUR = xAlias.getCursor ();

                  xHost = IDataUtil.getString (xAlias_CUR, "host");
                  Integer xPortNumber = (Integer) IDataUtil.get (xAlias_CUR, "port");

                  // A missing port leaves port null in the output record rather than failing.
                  if (null != xPortNumber)
                    xPort = xPortNumber.toString ();

                  xAlias_CUR.destroy ();

                  IData xNewItem = IDataFactory.create ();
                  IDataCursor xNewItem_CUR = xNewItem.getCursor ();

                  xNewItem_CUR.insertAfter ("$alias", xServerAlias);
                  xNewItem_CUR.insertAfter ("$uuid", getServerUUID (xHost, xPort));
                  xNewItem_CUR.insertAfter ("host", xHost);
                  xNewItem_CUR.insertAfter ("port", xPort);
                  xNewItem_CUR.destroy ();

                  xResult.add (xNewItem);
                }
              } else
                xResult.add (xServerAlias);
            }

            xServers_CUR.destroy ();

            // Servers holds records with a prefix and the alias names without one, and is left
            // absent when nothing matched.
            if (xResult.size () > 0)
              IDataUtil.put (xPipeline_CUR, "Servers", (xAliasPrefix != null) ? xResult.toArray (new IData[0]) : xResult.toArray (new String[0]));
          }
        } finally {
          // The cursor is destroyed even when addServer fails and its exception propagates.
          xPipeline_CUR.destroy ();
        }
		// --- <<IS-END>> ---
	}

	// --- <<IS-START-SHARED>> ---
  private static String getServerUUID (String host,
                                      String port) throws ServiceException {
    // Returns null when the service output has no serverId. A ServiceException from the call
    // passes through unchanged; any other failure is wrapped in one.
    try {
      String xResult = null;
      IData  xInput  = IDataFactory.create ();

      IDataCursor xInput_CUR = xInput.getCursor ();

      xInput_CUR.insertAfter ("hostname", host);
      xInput_CUR.insertAfter ("port", port);
      xInput_CUR.destroy ();

      IData xOutput = Service.doInvoke (NSName.create ("wia.isspscoll.repository.manifest:addServer"), xInput);

      IDataCursor xOutput_CUR = xOutput.getCursor ();

      try {
        if (xOutput_CUR.first ("serverId"))
          xResult = (String) xOutput_CUR.getValue ();
      } finally {
        xOutput_CUR.destroy ();
      }

      return xResult;
    } catch (Exception e) {
      if (e instanceof ServiceException)
        throw (ServiceException) e;
      else
        throw new ServiceException (e);
    }
  }

  /**
   * Falls back to the exception's class name when it carries no message, so the result is never
   * null.
   */
  private static String getExceptionMessage (Throwable e) {
    String xResult = e.getMessage ();

    if (null == xResult)
      xResult = e.getClass ().getName ();

    return xResult;
  }
	// --- <<IS-END-SHARED>> ---
}
