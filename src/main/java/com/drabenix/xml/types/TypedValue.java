package com.drabenix.xml.types;

/**
 * A value of one basic type. An empty value holds null. A released value may not be used again.
 */
public class TypedValue
{
	private final int m_basicType;

	private Object m_value;

	private boolean m_released;

	public TypedValue(int basicType)
	{
		m_basicType = basicType;
	}

	public final int getBasicType()
	{
		return m_basicType;
	}

	public Object getValue()
	{
		checkNotReleased();
		return m_value;
	}

	public void setValue(Object value)
	{
		checkNotReleased();
		m_value = value;
	}

	public void makeEmpty()
	{
		setValue(null);
	}

	/**
	 * A shallow copy shares the held value; a deep copy also copies an array value.
	 */
	public TypedValue copyValue(boolean deep)
	{
		TypedValue copy = new TypedValue(m_basicType);
		Object value = getValue();
		if (deep && value instanceof byte[])
			value = ((byte[]) value).clone();
		else if (deep && value instanceof Object[])
			value = ((Object[]) value).clone();
		copy.m_value = value;
		return copy;
	}

	public void release()
	{
		m_value = null;
		m_released = true;
	}

	private void checkNotReleased()
	{
		if (m_released)
			throw new IllegalStateException("The typed value was released.");
	}
}
