package wia.isspscoll.repository;

import com.wm.app.b2b.server.ServerAPI;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wrightia.amabr.util.StringOfItems;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

final public class manifest
{
    static final manifest _instance   = new manifest();
    static manifest _newInstance()    {return     new manifest();}
    static manifest _cast ( Object o) {return (manifest) o       ;}

	// ----------- [ Web Service ] ----------------
	static private final String K_PROP_SERVER_PREFIX        = "server.";
	static private final String K_PROP_SERVER_LIST          = "server.id.list";
	static private final String K_PROP_SERVER_KEY_PREFIX    = "server.key.";
	static private final String K_PROP_SERVER_KEY_ID_SUFFIX = ".id";
	static private final String K_PROP_SERVER_LASTSNAPSHOT_SUFFIX = ".lastsnapshot";
	static private final String K_PROP_SNAPSHOT_PREFIX      = "snapshot.";
	static private final String K_PROP_SNAPSHOT_INFO_SUFFIX = ".info";
	
	/**
	 * Associates a snapshot XML to a server.
	 * 
	 * @param serverId The identifier of the server.
	 * @param xmldata The contents of the XML snapshot.
	 * @param encoding The character encoding of the XML snapshot.
	 * @param sampleStartDate The start date of the sample period of the snapshot.
	 * @param sampleEndDate The end date of the sample period of the snapshot.
	 * 
	 * @throws ServiceException
	 */
	public final static void addSnapshot(IData pipeline) throws ServiceException {
		loadProperties(false);
		IDataCursor xPipeline_CUR = pipeline.getCursor();
		String xServerId        = IDataUtil.getString(xPipeline_CUR, "serverId");
		String xXmlData         = IDataUtil.getString(xPipeline_CUR, "xmldata");
		String xEncoding        = IDataUtil.getString(xPipeline_CUR, "encoding");
		String xSampleStartDate = IDataUtil.getString(xPipeline_CUR, "sampleStartDate");
		String xSampleEndDate   = IDataUtil.getString(xPipeline_CUR, "sampleEndDate");
		
		try {
			// The XML file is written before the manifest is updated, under the same lock as a
			// purge. If the write fails, the manifest is never changed; if the manifest save fails,
			// the file is left without an entry.
			String xLastSnapshotUUID = null;
			boolean xIsRemoveLastSnapshot = false;

			synchronized (mManifestData_LOCK) {
				String xSnapshotUUID = saveSnapshotXML(xXmlData, xServerId, xEncoding);
                String xLastSnapshotPropertyName = K_PROP_SERVER_PREFIX + xServerId + K_PROP_SERVER_LASTSNAPSHOT_SUFFIX;
                xLastSnapshotUUID = mManifestData.getProperty(xLastSnapshotPropertyName);
                mManifestData.setProperty(K_PROP_SNAPSHOT_PREFIX + xSnapshotUUID + K_PROP_SNAPSHOT_INFO_SUFFIX, 
                		xServerId + ',' + xSampleStartDate + ',' + xSampleEndDate);
                mManifestData.setProperty(xLastSnapshotPropertyName, xSnapshotUUID);
                
                // the previous snapshot is dropped when it covers the same sample start date
                if (null != xLastSnapshotUUID) {
                    // The info for the previous snapshot is read after the new entries have been
                    // written. If both snapshots share a UUID, it would therefore read the new
                    // info instead.
                    String xLastSnapshotInfo = mManifestData.getProperty(K_PROP_SNAPSHOT_PREFIX + xLastSnapshotUUID + K_PROP_SNAPSHOT_INFO_SUFFIX);
                    StringOfItems xLastSnapshotItems = new StringOfItems(xLastSnapshotInfo, ',');
                    String xLastSampleStartDate = xLastSnapshotItems.valueOf(1);

                    // The start dates are compared as exact strings, so differences in format
                    // count as different dates.
                    xIsRemoveLastSnapshot = xSampleStartDate.equals(xLastSampleStartDate); 
                }
                if (xIsRemoveLastSnapshot) {
                    mManifestData.remove(K_PROP_SNAPSHOT_PREFIX + xLastSnapshotUUID + K_PROP_SNAPSHOT_INFO_SUFFIX);
                }
				
				// Save the properties...
				saveProperties();
			}
		} catch (IOException e) {
			throw new ServiceException(getExceptionMessage(e));
		} finally {
			xPipeline_CUR.destroy();
		}
	}
	// ------------------------------------------------------

	
	/**
	 * From the given inputs, the service registers a server and returns its identifier.
	 * 
	 * @param hostname The hostname of the server.
	 * @param port The TCP port used by the web application server of the host.
	 * 
	 * @throws ServiceException  
	 */
	public final static void addServer(IData pipeline) throws ServiceException {
		loadProperties(false);
		IDataCursor xPipeline_CUR = pipeline.getCursor();
		String xHostName = IDataUtil.getString(xPipeline_CUR, "hostname");
		String xHostPort = IDataUtil.getString(xPipeline_CUR, "port");

		try {
			if ((xHostName != null) && (xHostPort != null)) {
				// Only the first label of the hostname is kept, lower-cased, so "Host.example.com"
				// and "host" resolve to the same server entry; an IP address is kept whole.
				String xServerAddress = getNormalizedHostname(xHostName) + ':' + xHostPort;  
				String xUUID = null;
				boolean xIsNewServer = false;
				
				// update the manifest data, thread safe...
				synchronized (mManifestData_LOCK) {
					String xListOfServers = mManifestData.getProperty(K_PROP_SERVER_LIST); 
					if (null == xListOfServers) {
						xIsNewServer = true;
						xListOfServers = xServerAddress;
					} else {
						StringOfItems xServersAsItems = new StringOfItems(xListOfServers, ",");
						xServersAsItems.setDropLastSeparator(true);
						
						// With more than one entry, a sorted copy is binary-searched to test for
						// membership. With a single entry, a plain string comparison is enough.
						if (xServersAsItems.count() > 1) {
							String[] xItems = xServersAsItems.toArray();
							
							Arrays.sort(xItems);
							if (Arrays.binarySearch(xItems, xServerAddress) < 0) {
								xIsNewServer = true;
							}
						}
						else if (!xServerAddress.equals(xListOfServers)) {
							xIsNewServer = true;
						}
						
						if (xIsNewServer) {
							xServersAsItems.set(xServerAddress);
							xListOfServers = xServersAsItems.toString();
						}
					}
					
					if (xIsNewServer) {
						// save the server id list property...
						mManifestData.setProperty(K_PROP_SERVER_LIST, xListOfServers);
					}
					
					// The UUID key is checked even when the address is already in the list. This
					// restores a missing id, for example after deleteServer ran with forgetServer
					// set.
					String xPropertyName = K_PROP_SERVER_KEY_PREFIX + xServerAddress + K_PROP_SERVER_KEY_ID_SUFFIX;
					xUUID = mManifestData.getProperty(xPropertyName);
					if (null == xUUID) {
						xIsNewServer = true;
						xUUID = getNewUUID();
						mManifestData.setProperty(xPropertyName, xUUID);
					}
					
					if (xIsNewServer) {
						// save the properties...
						saveProperties();
					}
				}
				xPipeline_CUR.insertAfter("serverId", xUUID);
			}
		} finally {
            xPipeline_CUR.destroy();
		}
	}
	
	/**
	 * Deletes the information of a server.
	 * 
	 * @param serverId The identification of the server.
	 * 
	 * @param forgetServer (optional) A flag that clears the server name for the identifier.
	 * 
	 * @throws ServiceException
	 */
	public final static void deleteServer(IData pipeline) throws ServiceException 
	{
		loadProperties(false);
		IDataCursor xPipeline_CUR = pipeline.getCursor();
		boolean xIsForgetServer   = false;
        boolean xIsForcePersistence = false;
        String xServerId          = IDataUtil.getString(xPipeline_CUR, "serverId");

        try {
			if (null != xServerId) {
				if (xPipeline_CUR.first("forgetServer")) {
					Object xAux = xPipeline_CUR.getValue();
					if (xAux instanceof Boolean) xIsForgetServer = ((Boolean)xAux).booleanValue(); 
				}
				if (xPipeline_CUR.first("forcePersistence")) {
					Object xAux = xPipeline_CUR.getValue();
					if (xAux instanceof Boolean) xIsForcePersistence = ((Boolean)xAux).booleanValue(); 
				}
				
				synchronized (mManifestData_LOCK) {
                    File xServerFolder = getSnapshotFolder(xServerId);
					String xPropertyName;
					String xPropertyValue;
					// remove all server's snapshot entries from the manifest
					Enumeration xEnum = mManifestData.keys();
					while (xEnum.hasMoreElements()) {
						xPropertyName = (String) xEnum.nextElement();
						if (xPropertyName.startsWith(K_PROP_SNAPSHOT_PREFIX)) {
                            xPropertyValue = mManifestData.getProperty(xPropertyName);
                            if (null != xPropertyValue) {
                                StringOfItems xSnapshotItems = new StringOfItems(xPropertyValue, ',');
                                String xItemServerId = xSnapshotItems.valueOf(0);

								// is the same server???
                                if (xServerId.equals(xItemServerId)) {
                                    // The snapshot id is taken from the key "snapshot.<id>.info"
                                    // by splitting on '.'. This assumes the id itself contains no
                                    // dots.
                                    StringOfItems xNameItems = new StringOfItems(xPropertyName, '.');
                                    String xSnapshotId = xNameItems.valueOf(1);
            
                                    mManifestData.remove(K_PROP_SNAPSHOT_PREFIX + xSnapshotId + K_PROP_SNAPSHOT_INFO_SUFFIX);
                                }
                            }
						}
					}
					// delete the last snapshot id..
					mManifestData.remove(K_PROP_SERVER_PREFIX + xServerId + K_PROP_SERVER_LASTSNAPSHOT_SUFFIX);
					
					// Delete the file of the server...
					deleteDir(xServerFolder);
					
					// delete the server from the server list
					String xServerAddress  = getServerAddress(xServerId);
					String xListOfServers = mManifestData.getProperty(K_PROP_SERVER_LIST); 
					StringOfItems xServersAsItems = new StringOfItems(xListOfServers, ",");
					xServersAsItems.setDropLastSeparator(true);
					for (int xIdx = 0; xIdx < xServersAsItems.count(); xIdx++) {
						if ((null != xServerAddress) && xServerAddress.equals(xServersAsItems.valueOf(xIdx))) {
							xServersAsItems.remove(xIdx);
							break;
						}
					}
					mManifestData.setProperty(K_PROP_SERVER_LIST, xServersAsItems.toString());
					
					if (xIsForgetServer) {
						xPropertyName  = K_PROP_SERVER_KEY_PREFIX + xServerAddress + K_PROP_SERVER_KEY_ID_SUFFIX;
						mManifestData.remove(xPropertyName);
					}

					// Without forcePersistence, the changes stay in memory only. The folder has
					// still been deleted, so disk and manifest can disagree until the next save.
					if (xIsForcePersistence) {
					    saveProperties();
					}
				}
			}
		} catch (Throwable e) {
			if (e instanceof ServiceException) throw (ServiceException) e;
			throw new ServiceException(getExceptionMessage(e));
		} finally {
            xPipeline_CUR.destroy();
		}
	}
	
	public final static void deleteSnapshot(IData pipeline) throws ServiceException 
	{
		loadProperties(false);
		IDataCursor xPipeline_CUR = pipeline.getCursor();
		boolean xIsForceDeleteFile = false;
        boolean xIsForcePersistence = false;
        String xServerId          = IDataUtil.getString(xPipeline_CUR, "serverId");
        String xSnapshotId        = IDataUtil.getString(xPipeline_CUR, "snapshotId");

        try {
			if ((null != xServerId) &&
				(null != xSnapshotId)) {
				if (xPipeline_CUR.first("forceFileDelete")) {
					Object xAux = xPipeline_CUR.getValue();
					if (xAux instanceof Boolean) xIsForceDeleteFile = ((Boolean)xAux).booleanValue(); 
				}
                if (xPipeline_CUR.first("forcePersistence")) {
                    Object xAux = xPipeline_CUR.getValue();
                    if (xAux instanceof Boolean) xIsForcePersistence = ((Boolean)xAux).booleanValue(); 
                }

				synchronized (mManifestData_LOCK) {
					mManifestData.remove(K_PROP_SNAPSHOT_PREFIX + xSnapshotId + K_PROP_SNAPSHOT_INFO_SUFFIX);
				}
				// The save happens outside the lock, but saveProperties takes the same lock
				// itself.
				if (xIsForcePersistence) {
					saveProperties();
                }
				if (xIsForceDeleteFile) {
					deleteSnapshotFile(xServerId, xSnapshotId);
                }
			}
		} catch (Throwable e) {
			if (e instanceof ServiceException) throw (ServiceException) e;
			throw new ServiceException(getExceptionMessage(e));
		} finally {
            xPipeline_CUR.destroy();
		}
	}

	/**
	 * Given a server id, the service will return the host name and the port of the server. 
	 * 
	 * @param serverId
	 * 
	 * @return
	 * <ul>
     *  <li><em>/hostname</em> The host name of the server.</li>
     *  <li><em>/port</em> The port used by the host to make the server available.</li>
	 * </ul>
	 * 
	 * @throws ServiceException
	 */
	public final static void getServerName(IData pipeline) throws ServiceException 
	{
		loadProperties(false);
		IDataCursor xPipeline_CUR = pipeline.getCursor();
		String xServerId          = IDataUtil.getString(xPipeline_CUR, "serverId");

		try {
			if (null != xServerId) {
				synchronized (mManifestData_LOCK) {
				    String xServerAddress       = getServerAddress(xServerId);
                    StringOfItems xNameItems    = new StringOfItems(xServerAddress, ':');
                    String xHostName            = xNameItems.valueOf(0);
                    String xHostPort            = xNameItems.valueOf(1);
                    
				    // set the output values
				    xPipeline_CUR.insertAfter("hostname", xHostName);
				    xPipeline_CUR.insertAfter("port", xHostPort);
				}
			}
		} finally {
            xPipeline_CUR.destroy();
		}
	}
	
	public final static void getSnapshotStream(IData pipeline) throws ServiceException 
	{
		IDataCursor xPipeline_CUR = pipeline.getCursor();
        String xServerId          = IDataUtil.getString(xPipeline_CUR, "serverId"); 
		String xSnapshotId        = IDataUtil.getString(xPipeline_CUR, "snapshotId");

		try {
			if (null != xServerId) {
				if (null != xSnapshotId) {
					// If the file does not exist, a null stream is inserted.
					xPipeline_CUR.insertAfter("$filestream", getSnapshotFileInputStream(xServerId, xSnapshotId));
				}
				else {
					xPipeline_CUR.insertAfter("message","The snapshot identifier is mandatory."); 
				}
			}
			else {
				xPipeline_CUR.insertAfter("message","The server identifier is mandatory.");
			}
		} catch (IOException e) {
			xPipeline_CUR.insertAfter("message", getExceptionMessage(e));
		} finally {
            xPipeline_CUR.destroy();
		}
	}
	
	
	/**
	 * Given a list of snapshots and the minimum timestamps per evaluation period, this service returns the groups of snapshots
	 * that fall within the same period.
	 * <p>
	 * The evaluation period can be: Day, Week, Month, or Quarter. The periods are evaluated from the longest to the shortest one.
	 * <p>
	 * This service returns a document called Grouping that contains - one or all - of these lists: 
	 * <ul>
	 * <li>Day
	 * <li>Week
	 * <li>Month
	 * <li>Quarter
	 * </ul>
	 * 
	 * @param serverId
	 * @param SnapshotsInfo
	 * @param minTimeStamp The minimum time stamp for relevant snapshots. Contains the following four keys:
	 * <ul>
	 *  <li><em>/quarter</em> The minimum relevant timestamp for the groups of one quarter.</li>
     *  <li><em>/month</em>   The minimum relevant timestamp for the groups of one month.</li>
     *  <li><em>/week</em>    The minimum relevant timestamp for the groups of one week.</li>
     *  <li><em>/day</em>     The minimum relevant timestamp for the groups of one day.</li>
	 * </ul>
	 * 
	 * @return
	 * <ul>
     *  <li><em>/Quarter</em> (optional)<br> 
     *      The list of relevant groupings by quarter.
     *      <ul>
     *       <li><em>/Quarter/#/snapshotId/#</em> The list of identifier of the snapshots that contain the items.</li>
     *      </ul>
     *      </li>
     *  <li><em>/Month</em> (optional)<br>
     *      The list of relevant groupings by month.
     *      <ul>
     *       <li><em>/Month/#/snapshotId/#</em> The list of identifier of the snapshots that contain the items.</li>
     *      </ul>
     *      </li>
     *  <li><em>/Week</em> (optional)<br>
     *      The list of relevant groupings by week.
     *      <ul>
     *       <li><em>/Week/#/snapshotId/#</em> The list of identifier of the snapshots that contain the items.</li>
     *      </ul>
     *      </li>
     *  <li><em>/Day</em> (optional)<br>
     *      The list of relevant groupings by day.
     *      <ul>
     *       <li><em>/Day/#/snapshotId/#</em> The list of identifier of the snapshots that contain the items.</li>
     *      </ul>
     *      </li> 
	 * </ul>
	 * 
	 * <p>
	 * Both, Grouping and Grouping/Day/snapshotId (or the same structure for the other group types) are of variable length. A missing Grouping
	 * means that the service did not have anything to group. The lists are not necessarily linked so, for example, there may be a list of
	 * Quarter snapshots and no list of Month snapshots.
	 */
	public final static void groupSnapshotsForCompacting(IData pipeline) throws ServiceException {
		IDataCursor xPipeline_CUR = pipeline.getCursor();
        IData xMinTimeStamp  = IDataUtil.getIData(xPipeline_CUR, "minTimeStamp"); 
		IData[] xSnapshotsInfo = IDataUtil.getIDataArray(xPipeline_CUR, "SnapshotsInfo");        
        String xServerId     = IDataUtil.getString(xPipeline_CUR, "serverId"); 

		try {
			if ((null != xServerId)         &&  
			    (null != xMinTimeStamp)     &&
			    (null != xSnapshotsInfo)    &&
			    (xSnapshotsInfo.length > 0)) {
				String xStartTimestamp;
				String xEndTimestamp;
				String xSnapshotId;
				CompactorGroupingManager xCGM = _instance.new CompactorGroupingManager(xMinTimeStamp);
				
				// Evaluation stops early once every period has been used up.
				for (int xIdx = 0; (xIdx < xSnapshotsInfo.length) && xCGM.canContinueEvaluations(); xIdx++) {
					IDataCursor xSnapshotInfo_CUR = xSnapshotsInfo[xIdx].getCursor();

					// get the required elements...
				    xStartTimestamp = IDataUtil.getString(xSnapshotInfo_CUR, "sampleStartDate");
				    xEndTimestamp   = IDataUtil.getString(xSnapshotInfo_CUR, "sampleEndDate");
				    xSnapshotId     = IDataUtil.getString(xSnapshotInfo_CUR, "snapshotId");
				    
				    // add the snapshot to be evaluated in case of grouping...
					xCGM.evaluate(xStartTimestamp, xEndTimestamp, xSnapshotId);

					// clean-up!
					xSnapshotInfo_CUR.destroy();
				}
				// get the grouping collections
				IData xResult = xCGM.getGroupings();
				
				// set the value of grouping
				if (null != xResult) {
                    IDataUtil.put(xPipeline_CUR, "Grouping", xResult);
				}
			}
		} catch (Throwable e) {
			ServerAPI.logError(e);
			if (e instanceof ServiceException) throw (ServiceException) e;
			throw new ServiceException(getExceptionMessage(e));
		} finally {
            xPipeline_CUR.destroy();
		}
	}
	
	
	/**
	 * 
	 * Returns the list of registered servers.
	 * 
	 * @return
	 * <ul>
     *  <li><em>/Servers</em> (optional)<br>
     *      The list of registered servers.
     *      <ul>
     *       <li><em>/Servers/#/host</em> The host name for the server.</li>
     *       <li><em>/Servers/#/port</em> The port for the host.</li>
     *       <li><em>/Servers/#/$uuid</em> The UUID for server id.</li>
     *      </ul>
     *      </li>
	 * </ul>
	 * 
	 * @throws ServiceException
	 */
	public final static void listRegisteredServers(IData pipeline) throws ServiceException 
	{
		loadProperties(false);
		IDataCursor xPipeline_CUR = pipeline.getCursor();
		
		try {
			synchronized (mManifestData_LOCK) {
			    String xListOfServers = mManifestData.getProperty(K_PROP_SERVER_LIST);
                StringOfItems xServersAsItems = new StringOfItems(xListOfServers, ",");
                xServersAsItems.setDropLastSeparator(true);
                
                String xServerAddress;
                String xPropertyName;
                String xUUID;

                Vector xResult = new Vector(xServersAsItems.count());

                for (int xIdx = 0; xIdx < xServersAsItems.count(); xIdx++) {
					xServerAddress = xServersAsItems.valueOf(xIdx, true);
					if (null != xServerAddress) {
                        xPropertyName = K_PROP_SERVER_KEY_PREFIX + xServerAddress + K_PROP_SERVER_KEY_ID_SUFFIX;
                        xUUID = mManifestData.getProperty(xPropertyName);
                        
                        if (null != xUUID) {
                            // The stored address has the form "host:port", so splitting on ':'
                            // gives the host as part 0 and the port as part 1.
                            String[] xItemParts = xServerAddress.split(":");

                            IData xItem = IDataFactory.create();
                            IDataCursor xItem_CUR = xItem.getCursor();
                            xItem_CUR.insertAfter("host", xItemParts[0]);
                            xItem_CUR.insertAfter("port", xItemParts[1]);
                            xItem_CUR.insertAfter("$uuid", xUUID);
                            xItem_CUR.destroy();
                            
                            xResult.add(xItem);
                        }
					}
				}
				if (xResult.size() > 0) {
				    xPipeline_CUR.insertAfter("Servers", (IData[]) xResult.toArray(new IData[0]));
                }
			}
		} finally {
            xPipeline_CUR.destroy();
		}
	}
	
	/**
	 * For a server id, returns the list of snapshots registered for the server.
	 * @param serverId The server identifier.
	 * 
	 * @return
	 * <ul>
     *  <li><em>/SnapshotsInfo</em> (optional)<br>
     *      The list of snapshots for the server.
     *      <ul>
     *       <li><em>/SnapshotsInfo/#/snapshotId</em> The identifier for the snapshot.</li>
     *       <li><em>/SnapshotsInfo/#/sampleStartDate</em> The start time stamp of the sample period of the snapshot.</li>
     *       <li><em>/SnapshotsInfo/#/sampleEndDate</em> The end time stamp of the sample period of the snapshot.</li>
     *      </ul>
     *      </li>
	 * </ul>
	 * 
	 * 
	 * @throws ServiceException
	 */
	public final static void listServerSnapshots(IData pipeline) throws ServiceException 
	{
		loadProperties(false);
		IDataCursor xPipeline_CUR = pipeline.getCursor();
		String xServerId = IDataUtil.getString(xPipeline_CUR, "serverId");
		
		try {
			if (null != xServerId) {
			    String xPropertyName;
			    String xPropertyValue;

			    // The size is read before the lock is taken, but it is used only as an initial
			    // capacity.
			    Vector xResult = new Vector(mManifestData.size());
				synchronized (mManifestData_LOCK) {
					// collect the snapshot entries of the server
					Enumeration xEnum = mManifestData.keys();
					while (xEnum.hasMoreElements()) {
						xPropertyName = (String) xEnum.nextElement();
						if (xPropertyName.startsWith(K_PROP_SNAPSHOT_PREFIX)) {
							xPropertyValue = mManifestData.getProperty(xPropertyName);
						    if (null != xPropertyValue) {
								StringOfItems xSnapshotItems = new StringOfItems(xPropertyValue, ',');
								String xItemServerId = xSnapshotItems.valueOf(0);

								// is the same server???
								if (xServerId.equals(xItemServerId)) {
									StringOfItems xNameItems = new StringOfItems(xPropertyName, '.');
									String xSnapshotId = xNameItems.valueOf(1);
									String xItemStartDate = xSnapshotItems.valueOf(1);
									String xItemEndDate = xSnapshotItems.valueOf(2);
		
									IData xNewItem = IDataFactory.create();
									IDataCursor xNewItem_CUR = xNewItem.getCursor();

									xNewItem_CUR.insertAfter("snapshotId", xSnapshotId);
									xNewItem_CUR.insertAfter("sampleStartDate", xItemStartDate);
									xNewItem_CUR.insertAfter("sampleEndDate", xItemEndDate);
									xNewItem_CUR.destroy();

									xResult.add(xNewItem);
								}
							}
						}
					}
				}
				if (xResult.size() > 0) {
				    xPipeline_CUR.insertAfter("SnapshotsInfo", (IData[])xResult.toArray(new IData[0]));
				}
			}
		} finally {
            xPipeline_CUR.destroy();
		}
	}
	
	
	
	public final static void load(IData pipeline)
	throws ServiceException {
		loadProperties(true);
	}
	
	
	/**
	 * Deletes the snapshots older than the minimum timestamp and the files of the repository not registered in the manifest.
	 * 
	 * @param minTimestamp
	 *  (string) Minimum time stamp to keep. Mandatory; when missing, nothing is done and a message is returned.
	 * 
	 * @return
     * <ul>
	 *  <li><em>/PurgedInfo</em> (optional)<br>
	 *      Purged information.
	 *      <ul>
	 *       <li><em>/PurgedInfo/properties/deletedSnapshotsCount</em> Number of snapshot entries deleted from the manifest.
	 *       <li><em>/PurgedInfo/properties/deletedServersCount</em> Number of server entries deleted from the manifest.
     *       <li><em>/PurgedInfo/files/deletedSnapshotsCount</em> Number of snapshot files deleted.
	 *       <li><em>/PurgedInfo/files/deletedServersCount</em> Number of server file folders deleted.
	 *       <li><em>/PurgedInfo/files/deletedForeignCount</em> Number of foreign files deleted.
	 *      </ul>
	 *      </li>
	 * </ul>
	 * 
	 * @throws ServiceException
	 *
	 */
	public final static void purge(IData pipeline) throws ServiceException {
		loadProperties(false);
		boolean xIsOK                   = true;
		String xMinTimestamp            = null;
		
		IDataCursor xPipeline_CUR = pipeline.getCursor();

		// get the current minimum timeStamp from the input.
		xMinTimestamp   = IDataUtil.getString( xPipeline_CUR, "minTimestamp" );
		if ( null == xMinTimestamp ) {
		    xPipeline_CUR.insertAfter( "message", 
		                               "Mininum timestamp is 'null'. " + 
		                               "Nothing done." );
	         xIsOK = false;
		}
		xPipeline_CUR.destroy();

		// Without a minimum timestamp, neither the manifest nor the files are touched.
		if ( false == xIsOK ) return;
		
		// counters
		int xProp_DeletedSnapshotsCount = 0;
        int xProp_DeletedServersCount   = 0;
		int xFile_DeletedSnapshotsCount = 0;
        int xFile_DeletedServersCount   = 0;
        int xFile_DeletedForeignCount   = 0;
		
		// let's begin... thread safe
		synchronized (mManifestData_LOCK) {
			Set xPropertiesToRemove = new HashSet();
			Set xServersToCleanup = new HashSet();
			
			// search for snapshots that can be deleted...
			Enumeration xEnum = mManifestData.keys();
			while (xEnum.hasMoreElements()) {
                String xPropertyName = (String) xEnum.nextElement();
                if (xPropertyName.startsWith(K_PROP_SNAPSHOT_PREFIX)) {
                    try {
                        String xPropertyValue = mManifestData.getProperty(xPropertyName);
                        if (null != xPropertyValue) {
                            boolean xIsRemoveFile = false;
                            
                            StringOfItems xNameItems = new StringOfItems(xPropertyName, '.');
                            String xSnapshotId = xNameItems.valueOf(1);

                            StringOfItems xSnapshotItems = new StringOfItems(xPropertyValue, ',');
                            String xInfoServerId = xSnapshotItems.valueOf(0);
                            String xInfoStartDate = xSnapshotItems.valueOf(1);
                            String xInfoEndDate = xSnapshotItems.valueOf(2);
                            
                            // check if the server needs to be cleaned-up...
                            if (xServersToCleanup.contains(xInfoServerId))
                                xIsRemoveFile = true;
                            else {
                                String xLastSnapshotStartDate = null;
                                String xLastSnapshotEndDate = null;
                                String xLastSnapshotPropertyName = K_PROP_SERVER_PREFIX + xInfoServerId + K_PROP_SERVER_LASTSNAPSHOT_SUFFIX;
                                String xLastSnapshotUUID = mManifestData.getProperty(xLastSnapshotPropertyName);
                                
                                if (null != xLastSnapshotUUID) {
                                    String xLastSnapshotInfo = mManifestData.getProperty(K_PROP_SNAPSHOT_PREFIX + xLastSnapshotUUID + K_PROP_SNAPSHOT_INFO_SUFFIX);
                                    
                                    if (null != xLastSnapshotInfo) {
                                        StringOfItems xLastSnapshotItems = new StringOfItems(xLastSnapshotInfo, ',');
                                        xLastSnapshotStartDate = xLastSnapshotItems.valueOf(1);
                                        xLastSnapshotEndDate = xLastSnapshotItems.valueOf(2);
                                        
                                        // if even the last snapshot of a server is older than the minimum timestamp,
                                        // remove all the snapshots of the server...
                                        if (xMinTimestamp.compareTo(xLastSnapshotEndDate) > 0) {
                                            xPropertiesToRemove.add(xLastSnapshotPropertyName);
                                            xServersToCleanup.add(xInfoServerId);

                                            xIsRemoveFile = true;
                                        }
                                    }
                                }
                                
                                if (!xIsRemoveFile) {
                                    // if the snapshot is not the current snapshot of a server,
                                    // and the minimum timestamp is greater that the end of the snapshot's interval,
                                    // delete it!!!
                                    if (xMinTimestamp.compareTo(xInfoEndDate) > 0) {
                                        xIsRemoveFile = true;
                                    }
                                    else if ((null != xLastSnapshotStartDate) && 
                                             (null != xLastSnapshotEndDate) &&
                                             xLastSnapshotStartDate.equals(xInfoStartDate)) {
                                        // if it has a substitute...delete it...
                                        xIsRemoveFile = (xLastSnapshotEndDate.compareTo(xInfoEndDate) > 0);
                                    }
                                }
                            }
                            
                            File xSnapshotFile = getSnapshotFile(xInfoServerId, xSnapshotId);
                            // check if the item must be removed...
                            if (xIsRemoveFile) {
                                xPropertiesToRemove.add(xPropertyName);

                                if (xSnapshotFile.exists()) {
                                    // count the deleted file...
                                    xFile_DeletedSnapshotsCount++;
                                    
                                    xSnapshotFile.delete();
                                }
                            }
                            else {
                                // An entry whose file is missing is also removed from the
                                // manifest.
                                if (!xSnapshotFile.exists()) xPropertiesToRemove.add(xPropertyName);
                            }
                        }
                    } catch (IOException ioe) { /* nothing to do... */ }
                }
			}
			
			// remove from the properties the entries marked for removal
			if (xPropertiesToRemove.size() > 0) {
			    Iterator xItr = xPropertiesToRemove.iterator();
			    while (xItr.hasNext()) {
			        String xPropertyName = (String) xItr.next();
			        mManifestData.remove(xPropertyName);
			        // count the deleted entry: a server's last-snapshot key or a snapshot entry...
			        if (xPropertyName.startsWith(K_PROP_SERVER_PREFIX)) xProp_DeletedServersCount++;
                    else xProp_DeletedSnapshotsCount++;
			    }
			    saveProperties();
			}

			// ------------- [clean the physical storage] ---------------
			
			// ---> get the current list of server folders
			File xRepositoryFolder = new File(getFolderName());
			if (xRepositoryFolder.exists() &&
				xRepositoryFolder.isDirectory()) {
				File[] xServerFoldersList = 
				    xRepositoryFolder.listFiles( _instance.new ServerNameFilter() ); 
				if ((null != xServerFoldersList) &&
					(xServerFoldersList.length > 0)) {
					String[] xSortedListOfRegisteredServers  = new String[0];
                    String xPropertyValue;
					
					// ----> get the folder names of the registered servers
					String xListOfServers = mManifestData.getProperty( K_PROP_SERVER_LIST );
					if ( null != xListOfServers ) {
					    StringOfItems   xServersAsItems = 
					        new StringOfItems(xListOfServers, ",");
					    Vector xAux = new Vector( xServersAsItems.count() );

					    for ( int xIdx = 0; 
					          xIdx < xServersAsItems.count(); 
					          xIdx++ ) {
					        xPropertyValue =
					            mManifestData.getProperty(
					                K_PROP_SERVER_KEY_PREFIX +
					                xServersAsItems.valueOf( xIdx ) +
					                K_PROP_SERVER_KEY_ID_SUFFIX );
					        
					        // Registered folders are named "<uuid>.server". The list is sorted so
					        // that binarySearch below can be used on it.
					        if ( null != xPropertyValue )     
					            xAux.add( xPropertyValue + ".server" );		
					    }
						if ( xAux.size() > 0 ) {
							xSortedListOfRegisteredServers = 
							    (String[]) xAux.toArray(new String[0]);
							Arrays.sort( xSortedListOfRegisteredServers );
                        }
					}
					
					// loop all the folders
					for ( int xServerIdx = 0; 
					      xServerIdx < xServerFoldersList.length; 
					      xServerIdx++ ) {
					    // only folders
						if ( xServerFoldersList[ xServerIdx ].isDirectory() ) { 
							if ( Arrays.binarySearch(
							        xSortedListOfRegisteredServers,
							        xServerFoldersList[ xServerIdx ].getName() ) >= 0 ) {
								File[] xFilesList = xServerFoldersList[xServerIdx].listFiles();
								if ( null != xFilesList ) {
									String   xFileName;
									String  xValidExtension = ".xml";
									
									for ( int xFileIdx = 0;
									      xFileIdx < xFilesList.length; 
									      xFileIdx++ ) {
										xFileName = xFilesList[ xFileIdx ].getName();
										if ( xFileName.endsWith( xValidExtension ) ) {
										    xPropertyValue =
											    mManifestData.getProperty(
										            K_PROP_SNAPSHOT_PREFIX +
										            xFileName.substring( 0,
												    xFileName.length() - xValidExtension.length() ) +
												    K_PROP_SNAPSHOT_INFO_SUFFIX);
											if ( null == xPropertyValue ) {
												// the snapshot file has no entry in the manifest
												deleteDir( xFilesList[xFileIdx] );
												xFile_DeletedSnapshotsCount++;
											}
										} else {
										    // other files?...
											deleteDir(xFilesList[xFileIdx]);
											xFile_DeletedForeignCount++;
										}
									}
								}
							} else {
								// this folder does not represent an active server
								deleteDir( xServerFoldersList[xServerIdx] );
                                xFile_DeletedServersCount++;
							}
						}
						else {
						    // other files?...
							xServerFoldersList[xServerIdx].delete();
							xFile_DeletedForeignCount++;
						}
					}
				}
			}
		}

		// Answer built...
		xPipeline_CUR = pipeline.getCursor();
        IData xPurgedInfo = IDataFactory.create();
        IDataCursor xPurgedInfo_CUR = xPurgedInfo.getCursor();

        // ------------  build the properties side
        IData xProperties = IDataFactory.create();
        IDataCursor xProperties_CUR = xProperties.getCursor();
        xProperties_CUR.insertAfter( "deletedSnapshotsCount", 
                                     new Integer( xProp_DeletedSnapshotsCount ) );
        xProperties_CUR.insertAfter( "deletedServersCount", 
                                     new Integer( xProp_DeletedServersCount ) );
        xProperties_CUR.destroy();

        // build the file side
        IData xFiles = IDataFactory.create();
        IDataCursor xFiles_CUR = xFiles.getCursor();
        xFiles_CUR.insertAfter( "deletedSnapshotsCount", 
                                     new Integer( xFile_DeletedSnapshotsCount ) );
        xFiles_CUR.insertAfter( "deletedServersCount", 
                                new Integer( xFile_DeletedServersCount ) );
        xFiles_CUR.insertAfter( "deletedForeignCount", 
                                new Integer( xFile_DeletedForeignCount ) );
        
        xFiles_CUR.destroy();

        // dispense
        xPurgedInfo_CUR.insertAfter( "properties", xProperties ); 
        xPurgedInfo_CUR.insertAfter( "files", xFiles );
        xPurgedInfo_CUR.destroy();
        
        xPipeline_CUR.insertAfter( "PurgedInfo", xPurgedInfo );
        xPipeline_CUR.destroy();
	}
	
	public final static void save(IData pipeline)
    throws ServiceException {
        saveProperties();
	}

	/**
	 * Returns the folder of the repository: "repository" beside the package's properties file,
	 * created when missing.
	 * 
	 * @return
	 * <ul>
	 *  <li><em>/dir</em> The folder of the repository.</li>
	 *  <li><em>/message</em> Instead of dir, why the folder could not be had.</li>
	 * </ul>
	 */
	public final static void getSettings(IData pipeline) throws ServiceException {
		IDataCursor xPipeline_CUR = pipeline.getCursor();

		try {
			File xFolder = new File(new File(wia.isspscoll.config.properties.getConfigFileName()).getParentFile(), "repository");
			if (xFolder.isDirectory() || xFolder.mkdirs()) {
				xPipeline_CUR.insertAfter("dir", xFolder.getPath());
			}
			else {
				xPipeline_CUR.insertAfter("message", "Could not create the folder " + xFolder.getPath());
			}
		} catch (Exception e) {
			xPipeline_CUR.insertAfter("message", getExceptionMessage(e));
		} finally {
			xPipeline_CUR.destroy();
		}
	}

	
	// ----------- [ manifest support ] -------------

	private static Properties    mManifestData = null;
	private static Object        mManifestData_LOCK = new Object();
	private static String        mConfigFileName = null;
	
	private static FileInputStream getSnapshotFileInputStream(String serverId, String snapshotId) throws ServiceException, IOException {
		FileInputStream xResult = null;
		
		File xTargetFile = getSnapshotFile(serverId, snapshotId);
		if (xTargetFile.exists()) {
			xResult = new FileInputStream(xTargetFile);
		}
		
		return xResult;
	}
	
	private static File getSnapshotFolder(String serverId) throws ServiceException, IOException {
		return getChildFile(new File(getFolderName()), serverId + ".server"); 
	}

	private static File getChildFile(File parent, String name) throws IOException {
		// Rejects names that contain path separators, so that every file resolved this way stays
		// directly inside its parent folder.
		if (!new File(name).getName().equals(name)) {
			throw new IOException("Invalid repository file name: " + name);
		}
		return new File(parent, name);
	}

    private static File getSnapshotFolder(String serverId, boolean mustExist) throws ServiceException, IOException {
        File xResult = getSnapshotFolder(serverId);
        
        // Despite the name mustExist, this creates the folder when it is missing. Because of that,
        // even read paths create server folders.
        if (mustExist && !xResult.exists()) xResult.mkdir();
        
        return xResult;
    }

    private static File getSnapshotFile(String serverId, String snapshotId) throws ServiceException, IOException {
		return getChildFile(getSnapshotFolder(serverId, true), snapshotId + ".xml");
	}
	
	private static void deleteSnapshotFile(String serverId, String snapshotId) throws ServiceException, IOException {
		File xTargetFile = getSnapshotFile(serverId, snapshotId);
		if (xTargetFile.exists()) xTargetFile.delete();
	}
	
	private static String saveSnapshotXML(String xmldata, String serverId, String encoding) throws ServiceException, IOException {
		String xResult = getNewUUID();
		FileOutputStream xOutput = null;

		File xTargetFile = getSnapshotFile(serverId, xResult);
		try {
			xOutput = new FileOutputStream(xTargetFile);
			
			if (null == encoding) {
			    // With no encoding given, the platform default charset is used.
			    xOutput.write(xmldata.getBytes());
			}
			else {
				xOutput.write(xmldata.getBytes(encoding));
			}
		} finally {
			if (xOutput != null) xOutput.close();
		}
		
		return xResult;
	}
	
	private static String getServerAddress(String serverId) {
		String xResult = null;
		
		Enumeration xEnum = mManifestData.keys();
		String xPropertyName;
		String xPropertyValue;
		
		while (xEnum.hasMoreElements()) {
			xPropertyName = (String) xEnum.nextElement();
			if (xPropertyName.startsWith(K_PROP_SERVER_KEY_PREFIX)) {
				xPropertyValue = mManifestData.getProperty(xPropertyName);
				// Scans every key for the one whose value equals the server id, then strips the
				// prefix and the ".id" suffix. For example, "server.key.host:80.id" gives
				// "host:80". The result is null when the id is not found.
				if ((null != xPropertyValue) && serverId.equals(xPropertyValue)) {
					xResult = xPropertyName.substring(K_PROP_SERVER_KEY_PREFIX.length(), 
													  xPropertyName.length() - K_PROP_SERVER_KEY_ID_SUFFIX.length());
					break;
				}
			}
		}
		
		return xResult;
	}

	private static String getNormalizedHostname(String hostname) throws ServiceException {
		String xResult = hostname;
		
		if (null != hostname) {
			StringOfItems xNetNameItems = new StringOfItems(hostname, ".");
			xNetNameItems.setDropLastSeparator(true);
			
			if ((xNetNameItems.count() > 0) && !hostname.matches("[0-9.]+")) {
				xResult = xNetNameItems.valueOf(0).toLowerCase();
			}
		}
		return xResult;
	}

	private static String getNewUUID() throws ServiceException {
		try {
			String xResult = null;
			// exec service
			IData xOutput = Service.doInvoke(NSName.create("pub.utils:generateUUID"), null);

		    // get the result.
		    IDataCursor xOutput_CUR = xOutput.getCursor();
		    try {
		        if (xOutput_CUR.first("UUID")) {
			    	xResult = (String) xOutput_CUR.getValue();
		        }
		    } finally {
		    	xOutput_CUR.destroy();
		    }
		    
			return xResult;
		} catch (Exception e) {
			if (e instanceof ServiceException) throw (ServiceException) e;
			throw new ServiceException(e);
		}
	}
	
	public static void loadProperties(boolean forceReload) throws ServiceException {
		// The manifest is loaded lazily once. After that, only a forced reload re-reads the file,
		// replacing any changes held in memory that were not saved.
		if ((mManifestData == null) || forceReload) {
			synchronized (mManifestData_LOCK) {
				try {
					FileInputStream xConfigStream = new FileInputStream(getManifestFile());
					// Read into a new object that replaces the manifest only once the whole file is read.
					Properties xManifestData = new Properties();
					try {
						xManifestData.load(xConfigStream);
					} finally {
						try {
							xConfigStream.close();
						} catch (IOException ioe) {}
					}
					mManifestData = xManifestData;
				} catch (Throwable e) {
					if (e instanceof ServiceException) throw (ServiceException) e;
					throw new ServiceException(getExceptionMessage(e));
				}
			}
		}
	}

	public static void saveProperties() throws ServiceException {
		// Saving before any load does nothing, so an empty manifest never overwrites the file.
		if (mManifestData != null) {
			synchronized (mManifestData_LOCK) {
				try {
					FileOutputStream xConfigStream = new FileOutputStream(getManifestFile());
					try {
						mManifestData.store(xConfigStream, "Snapshot Collection Manifest");
					} finally {
						xConfigStream.close();
					}
				} catch (Throwable e) {
					if (e instanceof ServiceException) throw (ServiceException) e;
					throw new ServiceException(getExceptionMessage(e));
				}
			}
		}
	}

	private static String getExceptionMessage(Throwable e) {
		String xResult = e.getMessage();
		if (null == xResult) xResult = e.getClass().getName();
		return xResult;
	}

	private static File getManifestFile() throws Exception {
		File xResult = new File(getManifestFileName());
		// The manifest file is created when missing, so the first load reads an empty set of
		// properties instead of failing.
		xResult.createNewFile();
		return xResult;
	}

	private static String getManifestFileName() throws ServiceException {
		return getFolderName() + "/manifest.properties";
	}

	private static String getFolderName() throws ServiceException {
		try {
			String xResult = null;
			// exec service
			IData xOutput = Service.doInvoke(NSName.create("wia.isspscoll.repository.manifest:getSettings"), null);

		    // get the result.
		    IDataCursor xOutput_CUR = xOutput.getCursor();
		    try {
		        if (xOutput_CUR.first("dir")) {
			    	xResult = (String) xOutput_CUR.getValue();
		        }
		        else {
		        	if (xOutput_CUR.first("message")) throw new ServiceException((String) xOutput_CUR.getValue());
		        	throw new ServiceException("Could not resolve the name of the folder for the storage repository.");
		        }
		    } finally {
		    	xOutput_CUR.destroy();
		    }
		    
			return xResult;
		} catch (Exception e) {
			if (e instanceof ServiceException) throw (ServiceException) e;
			throw new ServiceException(e);
		}
	}

	// recursively delete a whole dir or delete a file
	public static boolean deleteDir(File target) {
		// Returns false and stops at the first child that cannot be deleted. Siblings that come
		// after it are left in place.
		if (target.isDirectory()) {
	        File[] xChildren = target.listFiles();
	        for (int xIdx = 0; xIdx < xChildren.length; xIdx++) {
	            boolean xIsSuccess = deleteDir(xChildren[xIdx]);
	            if (!xIsSuccess) {
	                return xIsSuccess;
	            }
	        }
		}
		return target.delete();
	}
	
	/**
	 * Builds a bucket id that is equal for timestamps in the same period. For example, 2020-05-10
	 * gives "Q0022020" for a quarter: month index 4, divided by 3 is 1, plus 1 is 2. An unknown
	 * period type returns null.
	 */
	private static String calculateSnapshotGroupingId(String timestamp, String periodType) throws ParseException {
		String xResult = null;
		Date xDate = null;

		// calculations
		SimpleDateFormat xSDT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		xDate = xSDT.parse(timestamp);

		if ("quarter".equals(periodType)) {
			Calendar xCal = Calendar.getInstance();
			xCal.setTime(xDate);
			int xMonth  = xCal.get(Calendar.MONTH); // range 0-11 
			// Calendar months run 0 to 11, so integer division by 3 gives quarters 0 to 3, and
			// adding 1 makes them 1 to 4.
			xResult = "Q00" + ((xMonth / 3) + 1) + xCal.get(Calendar.YEAR); 
		}
		else {
			String xPattern = null;
			
			// Day of year is combined with the year and week of year with the week's own year, so
			// that the same number in different years does not collide.
			if ("day".equals(periodType)) xPattern = "'D'DDDyyyy";
			else if ("week".equals(periodType)) xPattern = "'W'wwwYYYY";
			else if ("month".equals(periodType)) xPattern = "'M'0MMyyyy";
			
			if (null != xPattern) {
				SimpleDateFormat xSDT1 = new SimpleDateFormat(xPattern);
				xResult = xSDT1.format(xDate);
			}
		}
		
		return xResult;
	}
	
	
	//----------- [-- "inner" classes...--] --------------
	/**
	 * This filter accepts only the names of server folders.
	 */
	private class ServerNameFilter implements FilenameFilter {
	    /**
	     * Matching ignores case, so the folder suffix ".server" may appear in any case.
	     */
	    @Override
	    public boolean accept(File dir, String name) {
	        boolean xResult   = false;
	        
	        if ( null != name ) {
	            xResult = name.toLowerCase().endsWith(".server");
	        }    
	        return xResult;
	    }
	}

	/**
	 * Groups snapshots by period, walking periods from longest (quarter) to shortest (day); a
	 * snapshot is placed in the first period whose bucket holds both its start and its end and
	 * whose minimum timestamp is later than its start. Periods with no minimum timestamp in the
	 * input are skipped entirely.
	 */
	private class CompactorGroupingManager {
		// order from "longer" to "shorter"...
		private final String[]  K_EvaluationOrder   = {"quarter", "month", "week", "day"};
		private final String[]  K_DestinationNames  = {"Quarter", "Month", "Week", "Day"};
		
		private String[]            mEvalTimeStamps     = new String[K_EvaluationOrder.length];
		private Vector<IData>[]     mResultGroupings    = new Vector[K_EvaluationOrder.length];
		private GroupingState       mRunningState       = new GroupingState();
		
		public CompactorGroupingManager(IData minTimeStamps) {
			String xPeriod;
			IDataCursor xMinTimeStamp_CUR = minTimeStamps.getCursor();
			
			for (int xIdx = 0; xIdx < K_EvaluationOrder.length; xIdx++) {
				xPeriod = K_EvaluationOrder[xIdx];
				mEvalTimeStamps[xIdx] = IDataUtil.getString(xMinTimeStamp_CUR, xPeriod);
				if (null != mEvalTimeStamps[xIdx]) mResultGroupings[xIdx] = new Vector<IData>();
			}
			xMinTimeStamp_CUR.destroy();
			mRunningState = new GroupingState();
		}
		
		/**
		 * @return true while there are evaluation periods left.
		 */
		public boolean canContinueEvaluations() {
			return mRunningState.isValidState();
		}

		/**
		 * Evaluates a snapshot for inclusion in a group.
		 * @param startTimestamp
		 * @param endTimestamp
		 * @param snapshotId
		 */
		public void evaluate(String startTimestamp, String endTimestamp, String snapshotId) {
			if ( (null != startTimestamp) && 
                 (null != endTimestamp) &&
                 (null != snapshotId) ) {

			    try {
				    do {
					    // calculate the proper "keys" for the evaluation
					    String xSnapshotGroupingId = calculateSnapshotGroupingId(startTimestamp, K_EvaluationOrder[mRunningState.index]);
					    // A snapshot whose start and end fall in different buckets of the current
					    // period is dropped outright, not tried at a shorter period. Shorter
					    // periods can only split it further, so it could never fit one of their
					    // buckets either.
					    if (xSnapshotGroupingId.equals(calculateSnapshotGroupingId(endTimestamp, K_EvaluationOrder[mRunningState.index]))) {
						    if (null == mRunningState.id) mRunningState.id = xSnapshotGroupingId;

						    // check the current level of completeness...
						    if (startTimestamp.compareTo(mEvalTimeStamps[mRunningState.index]) < 0) {
							    // Input is expected in start order. When the bucket id changes,
							    // the group collected so far is closed and a new one starts, so
							    // interleaved buckets produce several separate groups.
							    if (!xSnapshotGroupingId.equals(mRunningState.id)) 
								    mRunningState.setNextGroupingId(xSnapshotGroupingId);

							    // add the snapshot to the current group
							    mRunningState.snapshotIds.add(snapshotId);
							    return;
						    } else {
							    // the snapshot is too recent for this level...go to the next level (shorter logical interval)...
							    mRunningState.setNextGroupingType(xSnapshotGroupingId);
						    }
					    } else return; // the start and the end of the snapshot fall in different periods
				    } while (mRunningState.gotoNextGroupingIndex());
			    }
			    catch (ParseException e) {}
			}
		}
     
        /**
	     * Flushes the running state into the results.
	     */
		private void closeEvaluations() {
			// Closing with a null id flushes the last open group. Without this, the snapshots
			// still collected for the current period would be lost.
			mRunningState.setNextGroupingType(null);
		}

		/**
		 * @return the groupings, or null when there are none.
		 */
		public IData getGroupings() {
			closeEvaluations();
			
			boolean xHasAnyResult   = false;
			IData xResult           = IDataFactory.create();
			IDataCursor xResult_CUR = xResult.getCursor();
			
			for ( int xIdx = 0; xIdx < K_DestinationNames.length; xIdx++ ) {
				if ( ( null != mResultGroupings[xIdx]) &&
				     ( mResultGroupings[xIdx].size() > 0 ) ) {
					xHasAnyResult = true;

					Vector<IData> xAux = mResultGroupings[xIdx];
                    xResult_CUR.insertAfter(K_DestinationNames[ xIdx ], 
                                            xAux.toArray(new IData[0]));
				}
			}
			xResult_CUR.destroy();
			
			// Returning null when nothing was grouped lets the caller leave "Grouping" out of the
			// pipeline altogether.
			if ( !xHasAnyResult ) xResult = null;
			
			return xResult;
		}
		
		
		
		/**
		 * Stores and groups the contents of the recursive grouping...
		 */
		private class GroupingState {
			public Vector<IData> typeGroupings      = new Vector<IData>(); // contains the snapshots by grouping
			public Vector<String> snapshotIds       = new Vector<String>(); // temporal container for snapshots
			public String id                        = null;
			public int    index = -1;

			public GroupingState() {
				// position on the first evaluation period with a timestamp
				gotoNextGroupingIndex();
			}

			/**
			 * Moves to the next period that has a minimum timestamp. It returns false once every
			 * period has been used up, and that stops both the do/while in evaluate and the outer
			 * loop over snapshots.
			 */
			public boolean gotoNextGroupingIndex() {
				do {
					index++;
				} while ( ( index < mEvalTimeStamps.length ) && 
					        ( null == mEvalTimeStamps[ index ] ) );

				// have we reached the end of the logical (evaluation) processes?...
				return isValidState();
			}

			public boolean isValidState() {
				return index < mEvalTimeStamps.length;
			}
			
			/**
			 * Closes the current group and starts a new one.
			 * @param newValue, the new property to group...
			 */
			public void setNextGroupingId ( String newValue ) {
				// if there is something to group!...
				if ( snapshotIds.size() > 1 ) {
					String[] xCollectedIds = snapshotIds.toArray(new String[0]);
					IData xAux = IDataFactory.create();
					IDataCursor xAux_CUR = xAux.getCursor();
					
					xAux_CUR.insertAfter("snapshotId", xCollectedIds);
					xAux_CUR.destroy();
					typeGroupings.add( xAux );
				}
				
				snapshotIds = new Vector<String>();
				id = newValue;
			}
			
			public void setNextGroupingType ( String nextId ) {
				setNextGroupingId( nextId );
				// The closed groups are flushed into the result list for the current index. That
				// list exists because the index only ever stops on periods that have a minimum
				// timestamp.
				if ( typeGroupings.size() > 0 )
					mResultGroupings[ index ].addAll( typeGroupings );
				
				// reset the state...
				typeGroupings = new Vector();
				snapshotIds = new Vector();
				id = null;
			}
		}
	}
    
    /**   -------------------------------------------------- [ end of manifest ]  --- */

}
