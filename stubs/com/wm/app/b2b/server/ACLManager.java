/*
 * Stand-in for the Integration Server's ACLManager (the host's API): a plain ACL table in which
 * ACL Administrators lists the user Administrator, and the ACL bound to each folder.
 */
package com.wm.app.b2b.server;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ACLManager {

	private static final Map<String, List<String>> ACL_USERS = new HashMap<String, List<String>>();
	private static final Map<String, String> FOLDER_ACLS = new HashMap<String, String>();

	static {
		ACL_USERS.put("Administrators", Arrays.asList("Administrator"));
	}

	public static boolean allow(String acl, User user) {
		List<String> xUsers = ACL_USERS.get(acl);
		return (null != user) && (null != xUsers) && xUsers.contains(user.getName());
	}

	public static synchronized void setAclGroup(String folder, String acl) {
		FOLDER_ACLS.put(folder, acl);
	}

	public static synchronized String getAclGroup(String folder) {
		return FOLDER_ACLS.get(folder);
	}
}
