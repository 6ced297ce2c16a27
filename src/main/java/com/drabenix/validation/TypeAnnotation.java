/*
 * Records how a value was typed: a schema component with its basic type code, a bit mask of type
 * and attribute kinds, a list length, a normalization flag and a typed value. setSchemaType and
 * setBasicType keep the component and the code in step. reset restores defaults and releases the
 * held value. The copy constructor and copy(TypeAnnotation) share the source's TypedValue object
 * rather than cloning it. preserveValue swaps a shared value for a deep copy when this annotation
 * needs its own.
 */
package com.drabenix.validation;

import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.TypedValueFactory;

public class TypeAnnotation
{
	/**
	 * Type-kind flags sit in the low bits and attribute-kind flags start at bit 16, so one
	 * annotation can carry both kinds at once.
	 */
	private int m_options;	
	private int m_basicType;		//Basic type of this AnnotationInfo

	private SchemaComponent m_schemaType; //SchemaComponent referenced by this AnnotationInfo
	private TypedValue m_typedValue;	// Java or C++ typed value.
	private int m_listCount;	// How many elements in a list of atomics?
	
	// Set when normalization changed the value.
	private boolean m_wasNormalizationRequired;
	
	private static final int LIST_TYPE				= 0x00000001;
	private static final int UNION_TYPE			= 0x00000002;
	private static final int COMPLEX_TYPE			= 0x00000004;
	private static final int NAMESPACE_ATTRIBUTE    = 0x00010000;
	private static final int XSI_ATTRIBUTE          = 0x00020000;
	private static final int XML_ATTRIBUTE          = 0x00040000;
	private static final int DEFAULT_ATTRIBUTE      = 0x00080000;

	/**
	 * Sets both fields directly rather than through setSchemaType, so the basic type is the
	 * literal 1 and is not read from XS_ANY_TYPE.
	 */
	public TypeAnnotation()
	{
		m_basicType = 1;
		m_schemaType = BasicTypes.XS_ANY_TYPE;
	}

	/**
	 * Goes through setSchemaType, so the basic type comes from the component itself.
	 */
	public TypeAnnotation(SchemaComponent schemaType)
	{
		setSchemaType(schemaType);
	}

	/**
	 * The normalization flag is not copied, so the new annotation starts with it false.
	 */
	public TypeAnnotation(TypeAnnotation copyFrom)
	{
		assert copyFrom != null : "TypeAnnotation(): typeAnnotation is null.";

		m_basicType = copyFrom.m_basicType;
		m_listCount = copyFrom.m_listCount;
		m_options = copyFrom.m_options;
		m_schemaType = copyFrom.m_schemaType;

		// Share the same value.
		m_typedValue = copyFrom.m_typedValue;
	}

	/**
	 * A null value stays null, and getTypedValue will create one lazily later.
	 */
	public final void preserveValue()
	{
		// Use a deep copy.
		m_typedValue = (m_typedValue != null) ? m_typedValue.copyValue(true) : null;
	}

	public final boolean isListType()
	{
		return ((m_options & LIST_TYPE) != 0x00000000);
	}

	public final boolean isUnionType()
	{
		return ((m_options & UNION_TYPE) != 0x00000000);
	}

	public final boolean isComplexType()
	{
		return ((m_options & COMPLEX_TYPE) != 0x00000000);
	}

	public final boolean isCompoundSimpleType()
	{
		return (isListType() || isUnionType());
	}

	public final void makeListType()
	{
		assert((m_options & UNION_TYPE) == 0x00000000)
			 : "TypeAnnotation::makeListType(): already a union type.";

		m_options |= LIST_TYPE;
	}

	public final void makeUnionType()
	{
		assert((m_options & LIST_TYPE) == 0x00000000)
			 : "TypeAnnotation::makeListType(): already a list type.";

		m_options |= UNION_TYPE;
	}

	public final void makeComplexType()
	{
		m_options |= COMPLEX_TYPE;
	}

	public final int getBasicType()
	{
		return m_basicType;
	}

	/**
	 * The component is replaced only when the code differs from the current component's code. For
	 * example, if the current component reports code 5 and 5 is set again, the existing component
	 * is kept. Setting 6 instead swaps in the one BasicTypes maps to 6.
	 */
	public final void setBasicType(int basicType)
	{
		m_basicType = basicType;
		if (m_schemaType == null || m_basicType != m_schemaType.getBasicType())
		{
			// Do any basic types -> base types mapping.
			m_schemaType = BasicTypes.getInstance().getBasicType(m_basicType);
		}
	}

	public final SchemaComponent getSchemaType()
	{
		return m_schemaType;
	}

	/**
	 * A null component would fail at getBasicType when assertions are off.
	 */
	public final void setSchemaType(SchemaComponent schemaType)
	{
		assert schemaType != null : "TypeAnnotation::setSchemaType(): schemaComponent is null.";

		m_schemaType = schemaType;
		m_basicType = m_schemaType.getBasicType();
	}

	public final int getListCount()
	{
		assert((m_options & LIST_TYPE) != 0x00000000)
			 : "TypeAnnotation::getListCount(): type not list.";

		return m_listCount;
	}

	public final void setListCount(int listCount)
	{
		assert((m_options & LIST_TYPE) != 0x00000000)
			 : "TypeAnnotation::setListCount(): type not list.";

		m_listCount = listCount;
	}

	/**
	 * The value created on first call is kept, so later calls return the same object until reset
	 * or setTypedValue replaces it.
	 */
	public final TypedValue getTypedValue()
	{
		if (m_typedValue == null)
			m_typedValue = TypedValueFactory.typedValueFor(m_basicType);
		return m_typedValue;
	}

	/**
	 * Passing null releases the current value and leaves the field empty. Passing the value
	 * already held skips release.
	 */
	public final void setTypedValue(TypedValue typedValue)
	{
		// Don't perform a re-assignement if we are passed the same pointer with the
		// object self.
		if (m_typedValue != null && m_typedValue != typedValue)
			m_typedValue.release();

		m_typedValue = typedValue;
	}

	public final void makeNamespaceAttribute()
	{
		m_options |= NAMESPACE_ATTRIBUTE;
	}

	public final boolean isNamespaceAttribute()
	{
		return ((m_options & NAMESPACE_ATTRIBUTE) != 0x00000000);
	}

	public final void makeDefaultAttribute()
	{
		m_options |= DEFAULT_ATTRIBUTE;
	}

	public final boolean isDefaultAttribute()
	{
		return ((m_options & DEFAULT_ATTRIBUTE) != 0x00000000);
	}

	public final void makeXSIAttribute()
	{
		m_options |= XSI_ATTRIBUTE;
	}

	public final boolean isXSIAttribute()
	{
		return ((m_options & XSI_ATTRIBUTE) != 0x00000000);
	}

	public final void makeXMLAttribute()
	{
		m_options |= XML_ATTRIBUTE;
	}

	public final boolean isXMLAttribute()
	{
		return ((m_options & XML_ATTRIBUTE) != 0x00000000);
	}

	/**
	 * DEFAULT_ATTRIBUTE is left out of this test, so a default attribute alone does not count as
	 * special.
	 */
	public final boolean isSpecialAttribute()
	{
		return ((m_options & (NAMESPACE_ATTRIBUTE | XSI_ATTRIBUTE | XML_ATTRIBUTE)) != 0x00000000);
	}

	// reset everthing...
	public void reset()
	{
		reset(BasicTypes.XS_ANY_TYPE);
	}

	/**
	 * schemaType must be non-null, since its basic type is read first.
	 */
	public void reset(SchemaComponent schemaType)
	{
		m_basicType = schemaType.getBasicType();
		m_schemaType = schemaType;
		m_options = 0;
		m_listCount = 0;
		m_wasNormalizationRequired = false;
		if (m_typedValue != null)
		{
			m_typedValue.release();
			m_typedValue = null;
		}
	}
	
	public TypeAnnotation copy()
	{
		return new TypeAnnotation(this);
	}
	
	/**
	 * The value held before the copy is overwritten without release being called. This
	 * annotation's normalization flag keeps its old state.
	 */
	public TypeAnnotation copy(TypeAnnotation copyFrom)
	{
		assert copyFrom != null : "TypeAnnotation::copy(): typeAnnotation is null.";

		m_basicType = copyFrom.m_basicType;
		m_listCount = copyFrom.m_listCount;
		m_options = copyFrom.m_options;
		m_schemaType = copyFrom.m_schemaType;

		// Share the same value.
		m_typedValue = copyFrom.m_typedValue;
		
		return this;
	}

	/**
	 * Call this function if you are <b>changing</b> the filtered value
	 * during normalization.
	 */
	public final void noteValueRequiredNormalization()
	{
		// Only reset clears this flag again.
		m_wasNormalizationRequired = true;
	}
	/**
	 * Will only return TRUE if whitespace was <b>removed</b> from the value.
	 * Will simply be FALSE if whitespace exists as &quot;x y&quot;
	 */
	public final boolean isWhiteSpaceNormalized()
	{
		return m_wasNormalizationRequired;
	}
	
	public String toString()
	{
		return m_schemaType.toString();
	}	
}
