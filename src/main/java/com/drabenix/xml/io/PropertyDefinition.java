package com.drabenix.xml.io;

import com.drabenix.util.xml.QName;

/**
 * Describes one property that a property accessor offers.
 */
public interface PropertyDefinition
{
	QName getName();
}
