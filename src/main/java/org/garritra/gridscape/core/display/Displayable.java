/*
 * Declares a one-method contract: implementers return their own String form from toXML.
 */
package org.garritra.gridscape.core.display;

public interface Displayable {

    public String toXML();

}
