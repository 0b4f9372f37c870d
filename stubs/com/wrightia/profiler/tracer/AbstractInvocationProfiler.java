/*
 * Stand-in for the profiler's AbstractInvocationProfiler (the maker's other package): only its
 * LicenseInfo. The stand-in licence is never valid.
 */
package com.wrightia.profiler.tracer;

public abstract class AbstractInvocationProfiler {

	public static class LicenseInfo {
		public boolean isValid() {
			return false;
		}

		public String getStatusMessage() {
			return "The license is not valid.";
		}
	}
}
