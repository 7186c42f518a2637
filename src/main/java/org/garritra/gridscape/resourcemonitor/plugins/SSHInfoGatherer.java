package org.garritra.gridscape.resourcemonitor.plugins;

import org.garritra.gridscape.core.Resource;
import org.garritra.gridscape.core.ResourceInfo;
import org.garritra.gridscape.resourcemonitor.InfoGatherer;

/**
 * An SSHInfo Gatherer for resources reached over SSH. It currently returns
 * an empty ResourceInfo.
 */

public class SSHInfoGatherer implements InfoGatherer {

	/**
	 * Gathers this location info from a resource
	 * 
	 * @param r
	 *            The resource to gather info from
	 */

	public ResourceInfo gatherInfo(Resource r) {
		// Always returns a non-null, empty ResourceInfo, so SSH resources are marked online with
		// no gathered data.
		ResourceInfo info = new ResourceInfo();
		
		// TODO: complete this

		return info;
	}
}
