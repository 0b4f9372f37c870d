/*
 * Stand-in for the profiler package's service wia.issprofiler.licensing:setLicenseKey, held by
 * the stand-in host's WiaServiceProfiler package: a licence server stand-in, it rejects every key.
 */
package wia.issprofiler;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

public final class licensing {

	public static final void setLicenseKey(IData pipeline) throws ServiceException {
		IDataCursor xPipeline_CUR = pipeline.getCursor();
		String xKey = IDataUtil.getString(xPipeline_CUR, "key");
		xPipeline_CUR.destroy();
		throw new ServiceException("The license key '" + xKey + "' was rejected.");
	}
}
