/*
 * Stand-in for the profiler's ServiceProfiler (the maker's other package): the licence it reports
 * always refuses; no key, setting or date changes that.
 */
package com.wrightia.wm.is.profiler;

import com.wrightia.profiler.tracer.AbstractInvocationProfiler;

public class ServiceProfiler {

	public static AbstractInvocationProfiler.LicenseInfo getLicenseInfo() {
		return new AbstractInvocationProfiler.LicenseInfo();
	}
}
