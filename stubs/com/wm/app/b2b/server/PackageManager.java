/*
 * Stand-in for the Integration Server's PackageManager (the host's API). The stand-in host holds
 * the profiler package WiaServiceProfiler (whose licensing services are the stand-ins under
 * stubs/wia) and the package that loadPackage reads from its manifest.v3.
 */
package com.wm.app.b2b.server;

import com.wm.lang.ns.NSName;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PackageManager {

	private static final Map<String, Package> PACKAGES = new LinkedHashMap<String, Package>();
	static Package loaded;

	static {
		Package xProfiler = new Package("WiaServiceProfiler");
		xProfiler.properties.put("version", "3.0");
		PACKAGES.put(xProfiler.getName(), xProfiler);
	}

	public static synchronized Package getPackage(String name) {
		return PACKAGES.get(name);
	}

	static synchronized List<Package> getPackages() {
		return new ArrayList<Package>(PACKAGES.values());
	}

	/** Loads a package from its manifest.v3 (Values XML) and runs its startup services. */
	public static Package loadPackage(String name, File manifest) throws Exception {
		Package xPackage = new Package(name);
		List<String> xStartupServices = new ArrayList<String>();
		Element xValues = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(manifest).getDocumentElement();
		NodeList xChildren = xValues.getChildNodes();
		for (int xIdx = 0; xIdx < xChildren.getLength(); xIdx++) {
			Node xNode = xChildren.item(xIdx);
			if (!(xNode instanceof Element)) continue;
			Element xChild = (Element) xNode;
			if ("value".equals(xChild.getTagName())) {
				xPackage.properties.put(xChild.getAttribute("name"), xChild.getTextContent().trim());
			} else if ("startup_services".equals(xChild.getAttribute("name"))) {
				NodeList xServices = xChild.getElementsByTagName("*");
				for (int xSvc = 0; xSvc < xServices.getLength(); xSvc++)
					xStartupServices.add(((Element) xServices.item(xSvc)).getAttribute("name"));
			}
		}
		synchronized (PackageManager.class) {
			PACKAGES.put(name, xPackage);
			loaded = xPackage;
		}
		for (String xService : xStartupServices)
			Service.doInvoke(NSName.create(xService), null);
		return xPackage;
	}
}
