/*
 * Stand-in for the profiler package's service wia.pub.issprofiler.ui.licensing:getMetadata, held
 * by the stand-in host's WiaServiceProfiler package: it reports the refusing licence of
 * ServiceProfiler.getLicenseInfo().
 */
package wia.pub.issprofiler.ui;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wrightia.profiler.tracer.AbstractInvocationProfiler;
import com.wrightia.wm.is.profiler.ServiceProfiler;

public final class licensing {

	public static final void getMetadata(IData pipeline) {
		AbstractInvocationProfiler.LicenseInfo xLicense = ServiceProfiler.getLicenseInfo();
		IData xInfo = IDataFactory.create();
		IDataCursor xInfo_CUR = xInfo.getCursor();
		xInfo_CUR.insertAfter("isValid", Boolean.valueOf(xLicense.isValid()));
		xInfo_CUR.insertAfter("statusMessage", xLicense.getStatusMessage());
		xInfo_CUR.destroy();

		IDataCursor xPipeline_CUR = pipeline.getCursor();
		IDataUtil.put(xPipeline_CUR, "LicenseInfo", xInfo);
		xPipeline_CUR.destroy();
	}
}
