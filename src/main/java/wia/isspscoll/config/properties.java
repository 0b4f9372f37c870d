/*
 * Keeps one shared set of configuration properties, read lazily from isspscoll.properties in the
 * directory that wia.pub.ecosys.dir:getConfigDir returns. getProperty and setProperty load the
 * file on first use, then work on the in-memory copy under a single lock. Changes reach the file
 * only when save runs. A lookup that misses reloads the file once before falling back to the
 * caller's default.
 */
package wia.isspscoll.config;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public final class properties {

	static final properties _instance = new properties();

	static properties _newInstance() { return new properties(); }

	static properties _cast(Object o) { return (properties)o; }

	/**
	 * Example: name "timeout" with default "30". If neither memory nor the reloaded file holds
	 * timeout, value becomes "30"; without a default, no value key is written. A null name leaves
	 * the pipeline untouched.
	 */
	public static final void getProperty (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(getProperty)>> ---
        loadProperties (false);

        IDataCursor   xPipeline_CUR = pipeline.getCursor ();
        String        xPropertyName = IDataUtil.getString (xPipeline_CUR, "name");
        String        xDefaultValue = IDataUtil.getString (xPipeline_CUR, "default");

        if (xPropertyName != null) {
          boolean xIsReloaded = false;
          String  xPropertyValue = null;

          // A missing property triggers a single reload of the file
          synchronized (mConfigData_LOCK) {
            // The body runs at most once, because after the forced reload xIsReloaded ends the
            // loop whether or not the name was found. The nested loadProperties call takes this
            // same lock again, which a Java monitor allows for the thread that already holds it.
            while ((null == (xPropertyValue = mConfigData.getProperty (xPropertyName))) &&
                   (! xIsReloaded)) {
              xIsReloaded = true;
              loadProperties (xIsReloaded);
            }
          }

          if ((null == xPropertyValue) && (null != xDefaultValue))
            xPropertyValue = xDefaultValue;

          if (null != xPropertyValue)
            IDataUtil.put (xPipeline_CUR, "value", xPropertyValue);
        }

        xPipeline_CUR.destroy ();
		// --- <<IS-END>> ---
	}

	/**
	 * Writes every property held in memory, including those set since the last save. If nothing
	 * has been loaded yet, it writes nothing.
	 */
	public static final void save (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(save)>> ---
        saveProperties ();
		// --- <<IS-END>> ---
	}

	/**
	 * Both name and value must be present, or the call does nothing. The change stays in memory
	 * until save, and a later reload does not undo it, because reloads keep held values over the
	 * file's.
	 */
	public static final void setProperty (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(setProperty)>> ---
        loadProperties (false);

        IDataCursor   xPipeline_CUR = pipeline.getCursor ();
        String        xPropertyName = IDataUtil.getString (xPipeline_CUR, "name");
        String        xPropertyValue = IDataUtil.getString (xPipeline_CUR, "value");

        if ((xPropertyName != null) &&
            (xPropertyValue != null))
          synchronized (mConfigData_LOCK) {
            mConfigData.setProperty (xPropertyName, xPropertyValue);
          }

        xPipeline_CUR.destroy ();
		// --- <<IS-END>> ---
	}

	// --- <<IS-START-SHARED>> ---
  public static void loadProperties (boolean forceReload) throws ServiceException {
    // Checked outside the lock, so two first callers may both load; the later load keeps what the
    // earlier one holds.
    if ((null != mConfigData) && (! forceReload)) return;

    synchronized (mConfigData_LOCK) {
      try {
        FileInputStream xConfigStream;
        
        xConfigStream = new FileInputStream (getConfigFile ());

        // The file is read into a new object, and the values already held, saved or not, are
        // kept over it: a reload, such as the one getProperty triggers on a miss, only adds.
        Properties xConfigData = new Properties ();
        try {
          xConfigData.load (xConfigStream);
        } finally {
          try {
            xConfigStream.close ();
          } catch (IOException ioe) {
            // Ignore
          }
        }
        // Held values are copied last, so for a key present in both, the in-memory value wins.
        if (null != mConfigData) xConfigData.putAll (mConfigData);
        mConfigData = xConfigData;
      }
      catch (Exception e) {
        throw new ServiceException (e.getMessage ());
      }
    }
  }


  public static void saveProperties () throws ServiceException {
    if (null != mConfigData)
      synchronized (mConfigData_LOCK) {
        try {
          FileOutputStream xConfigStream;
          
          xConfigStream = new FileOutputStream (getConfigFile ());
          try {
            // store replaces the whole file with the current set, headed by the given comment
            // line.
            mConfigData.store (xConfigStream, "Service Profiler Snapshot Collector Properties");
          } finally {
            xConfigStream.close ();
          }
        } catch (Exception e) {
          throw new ServiceException (e.getMessage ());
        }
      }
  }


  private static File getConfigFile () throws Exception {
    File xResult = new File (getConfigFileName ());

    // createNewFile makes an empty file only when none exists, so the first load on a new system
    // reads an empty set instead of failing.
    xResult.createNewFile ();

    return xResult;
  }

  private static Properties mConfigData = null;
  private static Object mConfigData_LOCK = new Object ();



  /*
   * The configuration properties file (isspscoll.properties) is created inside the
   * configuration directory returned by wia.pub.ecosys.dir:getConfigDir.
   */

  public static String getConfigFileName () throws Exception {
    // The name is resolved once and cached. getConfigDir is asked to create the directory; a null
    // output, or one without dir, ends in a ServiceException. Example: dir "cfg" gives "cfg" +
    // File.separator + "isspscoll.properties".
    if (null == mConfigFileName) {
      IData xIN = IDataFactory.create ();
      IDataCursor xIN_CUR = xIN.getCursor ();

      xIN_CUR.insertAfter ("create", new Boolean (true));
      xIN_CUR.destroy ();

      IData xOUT = Service.doInvoke ("wia.pub.ecosys.dir", "getConfigDir", xIN);

      if (null != xOUT) {
        IDataCursor xOUT_CUR = xOUT.getCursor ();
        
        mConfigFileName = IDataUtil.getString (xOUT_CUR, "dir");

        if (null == mConfigFileName)
          throw new ServiceException (IDataUtil.getString (xOUT_CUR, "message"));

        xOUT_CUR.destroy ();
      }

      if (null == mConfigFileName)
        throw new ServiceException ("Could not create the config folder for the properties.");

      mConfigFileName = mConfigFileName + File.separator + "isspscoll.properties";
    }

    return mConfigFileName;
  }



  private static String mConfigFileName = null;

	// --- <<IS-END-SHARED>> ---
}
