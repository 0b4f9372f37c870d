/*
 * Reports, into the caller's pipeline, the name and version of the package that holds the running
 * service, and whether ServiceProfiler reports a valid license. getInfo finds the package through
 * the current service entry and the package manager, then reads the license details. A LicenseInfo
 * record holding isValid is written in every outcome, even when a failure is passed on as a
 * ServiceException.
 */
package wia.isspscoll;

import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wrightia.profiler.tracer.AbstractInvocationProfiler;
import com.wrightia.wm.is.profiler.ServiceProfiler;

public final class about {

	static final about _instance = new about();

	static about _newInstance() { return new about(); }

	static about _cast(Object o) { return (about)o; }

public static final void getInfo (IData pipeline)
        throws ServiceException {
        // --- <<IS-START(getInfo)>> ---
        IDataCursor   xPipeline_CUR = pipeline.getCursor ();
        IData         xOutLicenseInfo = IDataFactory.create ();
        IDataCursor   xOutLicenseInfo_CUR = xOutLicenseInfo.getCursor ();
        boolean       xIsValid = false;

        try  {
          // Try to retrieve the package version information
          // --------------------------------------------------------------
          String                      xCurrentPackageName  = Service.getServiceEntry ().getPackage ().getName ();
          // The name comes from the running service's own entry, so the result describes whichever
          // package this service is loaded in. A package the manager cannot find gets the version
          // "#undef#" rather than null.
          com.wm.app.b2b.server.Package xPackage                  = PackageManager.getPackage (xCurrentPackageName);
          String                      xPackageVersion = null;
          if (xPackage != null)
            xPackageVersion = (String) xPackage.getProperty ("version");
          else
            xPackageVersion = "#undef#";

          xPipeline_CUR.insertAfter ("packageName", xCurrentPackageName);
          xPipeline_CUR.insertAfter ("packageVersion", xPackageVersion);
          // Try to retrieve the license information
          // --------------------------------------------------------------
          AbstractInvocationProfiler.LicenseInfo xLicenseInfo = ServiceProfiler.getLicenseInfo ();

          // When there are no license details, or isValid() throws, xIsValid stays false.
          if (xLicenseInfo != null)
            xIsValid = xLicenseInfo.isValid ();
        } catch (Exception e) {
            throw new ServiceException (e);
        } finally {
          // This also runs after a failure, so callers always find LicenseInfo/isValid, which is
          // false whenever the lookup did not finish.
          IDataUtil.put (xOutLicenseInfo_CUR, "isValid", new Boolean (xIsValid));
          xOutLicenseInfo_CUR.destroy ();

          IDataUtil.put (xPipeline_CUR, "LicenseInfo", xOutLicenseInfo);
          xPipeline_CUR.destroy ();
        }
        // --- <<IS-END>> ---

                
}
}
