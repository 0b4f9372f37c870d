/*
 * Reports and changes the licensing state of the WiaServiceProfiler package on a remote server
 * reached by alias. Every remote call goes through remoteInvoke, which adds $alias and $service to
 * the input and runs pub.remote:invoke. getLicenseStatus first reads the remote package list and
 * package info to find the version. Only when a version is known does it read the licensing
 * metadata for a status message and expiry details. setNewLicenseKey sends a new key to the remote
 * licensing service.
 */
package wia.isspscoll.issprof.remote;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

public final class license {

	static final license _instance = new license();

	static license _newInstance() { return new license(); }

	static license _cast(Object o) { return (license)o; }

	/**
	 * Outcomes: a package absent from the list gives "Not installed"; one present but disabled
	 * gives "Package disabled"; one enabled but with no package info gives "Package corrupted". In
	 * these cases no version and no Expiration are written. With a version, the message becomes
	 * the remote statusMessage when one is present, and otherwise stays "Not installed". Without
	 * $alias, nothing is written.
	 */
	public static final void getLicenseStatus (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(getLicenseStatus)>> ---
        IDataCursor xPipeline_CUR = pipeline.getCursor ();
        String      xRemoteAlias = IDataUtil.getString (xPipeline_CUR, "$alias");

        try {
          if (null != xRemoteAlias) {
            // Default values for the output variables
            String xMessage = "Not installed";
            String xPackageVersion = null;
            // Retrieve the package list from the remote server
            IData      xInvokeResult = remoteInvoke (xRemoteAlias, "wm.server.packages:packageList", null);
            IData[]    xPackageList = null;

            IDataCursor xInvokeResult_CUR = xInvokeResult.getCursor ();

            xPackageList = (IData[]) IDataUtil.get (xInvokeResult_CUR, "packages");
            xInvokeResult_CUR.destroy ();

            // Search for the package
            for (IData pkgIData : xPackageList) {
              IDataCursor xPackage_CUR = pkgIData.getCursor ();
              String      xPackageName = IDataUtil.getString (xPackage_CUR, "name");

              if (! "WiaServiceProfiler".equals (xPackageName)) {
                xPackage_CUR.destroy ();
                continue;
              }

              // Package found! Check if the package is enabled.
              boolean xIsEnabled = IDataUtil.getBoolean (xPackage_CUR, "enabled");

              if (xIsEnabled) {
                IData xServiceInput = IDataFactory.create ();
                IDataCursor xServiceInput_CUR = xServiceInput.getCursor ();

                xServiceInput_CUR.insertAfter ("package", xPackageName);
                xServiceInput_CUR.destroy ();

                IData xPackageInfo = remoteInvoke (xRemoteAlias, "wm.server.packages.adminui:packageInfo", xServiceInput);

                // A null package info, or an info without a version, leaves xPackageVersion null,
                // which skips the license lookup below.
                if (xPackageInfo != null) {
                  IDataCursor xPackageInfo_CUR = xPackageInfo.getCursor ();

                  xPackageVersion = IDataUtil.getString (xPackageInfo_CUR, "version");
                  xPackageInfo_CUR.destroy ();
                } else
                  xMessage = "Package corrupted";
              } else
                xMessage = "Package disabled";

              break;
            }

            // Now that we finished retrieving the package version, we have to
            // check the license status
            if (null != xPackageVersion) {
              IDataUtil.put (xPipeline_CUR, "version", xPackageVersion);

              // Retrieve the package's license
              IData xExpirationInfo = null;
              IData xLicenseMetadata = remoteInvoke (xRemoteAlias, "wia.pub.issprofiler.ui.licensing:getMetadata", null);

              if (xLicenseMetadata != null) {
                // Retrieve the LicenseInfo
                IDataCursor xLicenseMetadata_CUR = xLicenseMetadata.getCursor ();

                // Retrieve the record
                if (xLicenseMetadata_CUR.first ("LicenseInfo")) {
                  IData xLicenseInfo = (IData) xLicenseMetadata_CUR.getValue ();

                  // Transfer the status message to the output, and the expiration
                  // information if present.
                  IDataCursor xLicenseInfo_CUR = xLicenseInfo.getCursor ();

                  if (xLicenseInfo_CUR.first ("statusMessage"))
                    xMessage = (String) xLicenseInfo_CUR.getValue ();

                  if (xLicenseInfo_CUR.first ("isValid")) {
                    Boolean xIsValid = (Boolean) xLicenseInfo_CUR.getValue ();

                    // Expiration is built only for a valid license. An absent or false isValid
                    // leaves it null, so no Expiration is written.
                    if (xIsValid) {
                      xExpirationInfo = IDataFactory.create ();

                      IDataCursor xExpirationInfo_CUR = xExpirationInfo.getCursor ();

                      // When isExpirable is missing, the Expiration record is still written but is
                      // empty; when it is false, only isExpirable is set.
                      if (xLicenseInfo_CUR.first ("isExpirable")) {
                        Boolean xIsExpirable = (Boolean) xLicenseInfo_CUR.getValue ();

                        xExpirationInfo_CUR.insertAfter ("isExpirable", xIsExpirable);

                        if (xIsExpirable) {
                          IDataUtil.put (xExpirationInfo_CUR, "expirationDate", IDataUtil.get (xLicenseInfo_CUR, "expirationDate"));
                          IDataUtil.put (xExpirationInfo_CUR, "daysToExpiration", IDataUtil.get (xLicenseInfo_CUR, "daysToExpiration"));
                        }
                      }

                      xExpirationInfo_CUR.destroy ();
                    }
                  }

                  xLicenseInfo_CUR.destroy ();
                }

                xLicenseMetadata_CUR.destroy ();

                if (null != xExpirationInfo)
                  IDataUtil.put (xPipeline_CUR, "Expiration", xExpirationInfo);
              }
            }

            // Written on every path once an alias was given, holding the last message chosen
            // above.
            IDataUtil.put (xPipeline_CUR, "message", xMessage);
          }
        } finally {
          xPipeline_CUR.destroy ();
        }
		// --- <<IS-END>> ---
	}

	/**
	 * Needs $alias and a key with at least one non-whitespace character. The key is sent as given,
	 * without trimming, and the remote result is not read, so nothing is written to the pipeline.
	 * Example: key "  " trims to length 0, so nothing is sent.
	 */
	public static final void setNewLicenseKey (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(setNewLicenseKey)>> ---
        IDataCursor xPipeline_CUR = pipeline.getCursor ();
        String      xRemoteAlias = IDataUtil.getString (xPipeline_CUR, "$alias");
        String      xNewLicenseKey = IDataUtil.getString (xPipeline_CUR, "key");

        try {
          if ((null != xRemoteAlias) && (null != xNewLicenseKey) && (xNewLicenseKey.trim ().length () > 0)) {
            IData  xServiceInput = IDataFactory.create ();
            IDataCursor xInput_CUR = xServiceInput.getCursor ();

            xInput_CUR.insertAfter ("key", xNewLicenseKey);
            xInput_CUR.destroy ();

            remoteInvoke (xRemoteAlias, "wia.issprofiler.licensing:setLicenseKey", xServiceInput);
          }
        } finally {
          xPipeline_CUR.destroy ();
        }
		// --- <<IS-END>> ---
	}

	// --- <<IS-START-SHARED>> ---
  private static IData remoteInvoke (String remoteAlias,
                                    String serviceName,
                                    IData  input) throws ServiceException {
    // The caller's input record is changed in place: $alias and $service are added to it before
    // the call, and a null input is replaced by a fresh record. A ServiceException passes through
    // unchanged; other failures are wrapped.
    IData xResult = null;

    try {
      if (null == input) input = IDataFactory.create ();

      IDataCursor xInput_CUR = input.getCursor ();

      xInput_CUR.insertAfter ("$alias", remoteAlias);
      xInput_CUR.insertAfter ("$service", serviceName);
      xInput_CUR.destroy ();

      xResult = Service.doInvoke ("pub.remote", "invoke", input);
    }
    catch (Exception e) {
      if (e instanceof ServiceException) throw (ServiceException) e;

      throw new ServiceException (e);
    }

    return xResult;
  }
	// --- <<IS-END-SHARED>> ---
}
