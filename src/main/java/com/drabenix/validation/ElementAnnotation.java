/*
 * Adds three element-level items to a type annotation: an XSI type name, a three-state nil flag
 * and an optional property set. Property access through PropertyAccessor goes to that set. Without
 * a set, getProperty empties the passed value and getProperties returns NO_PROPERTIES.
 */
package com.drabenix.validation;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.io.PropertyDefinition;
import com.drabenix.xml.io.PropertySet;
import com.drabenix.xml.types.TypedValue;

import java.util.Iterator;

public class ElementAnnotation extends TypeAnnotation implements PropertyAccessor
{
	private QName m_xsiType;

	/**
	 * A null value means not set, which reset restores. This is kept apart from an explicit false.
	 */
	private Boolean m_xsiNil;
	
	private PropertySet m_propertySet;
	
	public ElementAnnotation()
	{
		super();
	}

	/**
	 * The property set is not carried over here, so an annotation built this way starts with none.
	 */
	public ElementAnnotation(ElementAnnotation copyFrom)
	{
		super(copyFrom);

		m_xsiType = copyFrom.m_xsiType;
		m_xsiNil = copyFrom.m_xsiNil;
	}

	public void reset()
	{
		super.reset();

		m_xsiType = null;

		m_xsiNil = null;
		
		m_propertySet = null;
	}

	public void getProperty(TypedValue property, QName propertyName) throws TLException
	{
		if (m_propertySet != null)
			m_propertySet.getProperty(property, propertyName);
		else
			property.makeEmpty();
	}

	public Iterator<PropertyDefinition> getProperties()
	{
		return ((m_propertySet != null) ? m_propertySet.getProperties() : NO_PROPERTIES);
	}
	
	public final QName getXSIType()
	{
		return m_xsiType;
	}

	public final void setXSIType(QName xsiType)
	{
		m_xsiType = xsiType;
	}

	public final Boolean getXSINil()
	{
		return m_xsiNil;
	}

	public final void setXSINil(Boolean xsiNil)
	{
		m_xsiNil = xsiNil;
	}

	public TypeAnnotation copy()
	{
		return new ElementAnnotation(this);
	}

	/**
	 * Unlike the copy constructor, this copies the property set reference too, so both annotations
	 * then share one set.
	 */
	public ElementAnnotation copy(ElementAnnotation copyFrom)
	{
		super.copy(copyFrom);

		m_xsiType = copyFrom.m_xsiType;

		m_xsiNil = copyFrom.m_xsiNil;
		
		m_propertySet = copyFrom.m_propertySet;
		
		return this;
	}

	public final PropertySet getPropertySet()
	{
		return m_propertySet;
	}

	public final void setPropertySet(PropertySet propertySet)
	{
		m_propertySet = propertySet;
	}
}
