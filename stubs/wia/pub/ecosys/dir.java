/*
 * Stand-in for the maker's shared directory service wia.pub.ecosys.dir:getConfigDir: the system
 * property ecosys.config.dir names the configuration folder, "config" in the working directory
 * by default.
 */
package wia.pub.ecosys;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.io.File;

public final class dir {

	public static final void getConfigDir(IData pipeline) {
		IDataCursor xPipeline_CUR = pipeline.getCursor();
		File xDir = new File(System.getProperty("ecosys.config.dir", "config"));
		if (IDataUtil.getBoolean(xPipeline_CUR, "create")) xDir.mkdirs();
		if (xDir.isDirectory())
			IDataUtil.put(xPipeline_CUR, "dir", xDir.getPath());
		else
			IDataUtil.put(xPipeline_CUR, "message", "The configuration folder " + xDir.getPath() + " does not exist.");
		xPipeline_CUR.destroy();
	}
}
