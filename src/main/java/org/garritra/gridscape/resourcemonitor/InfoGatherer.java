package org.garritra.gridscape.resourcemonitor;

import org.garritra.gridscape.core.Resource;
import org.garritra.gridscape.core.ResourceInfo;

/**
 * Gathers resource information from a resource.
 */
public interface InfoGatherer {
	/**
	 * A null result marks the resource offline; any other result is stored.
	 */
	public ResourceInfo gatherInfo(Resource r);
}
