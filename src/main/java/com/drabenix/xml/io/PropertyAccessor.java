package com.drabenix.xml.io;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.TypedValue;

import java.util.Collections;
import java.util.Iterator;

/**
 * Reads named properties into typed values.
 */
public interface PropertyAccessor
{
	Iterator<PropertyDefinition> NO_PROPERTIES = Collections.<PropertyDefinition>emptyIterator();

	/**
	 * Fills the given value with the property of that name.
	 */
	void getProperty(TypedValue property, QName propertyName) throws TLException;

	Iterator<PropertyDefinition> getProperties();
}
