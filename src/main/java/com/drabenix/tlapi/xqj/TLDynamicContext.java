package com.drabenix.tlapi.xqj;

import com.drabenix.error.xqj.ExecutionException;
import com.drabenix.util.UnsyncStringBuffer;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URI;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.namespace.QName;
import javax.xml.xquery.XQDynamicContext;
import javax.xml.xquery.XQException;
import javax.xml.xquery.XQItem;
import javax.xml.xquery.XQItemType;
import javax.xml.xquery.XQSequence;

import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Implements the XQJ XQDynamicContext interface, which represents the context to be used in the evaluation of an
 * expression.
 * 
 * @see javax.xml.xquery.XQDynamicContext
 */
public class TLDynamicContext
  implements XQDynamicContext
{
  // ********************************************************************************************
  // * STATIC and INSTANCE variables
  // ********************************************************************************************
  protected Map<String, Object[]> m_variables;
  private TimeZone m_implicitTimeZone;

  private static final int TYPE_POSITION = 1;
  private static final int VALUE_POSITION = 2;
  private static final String SEQUENCE_DELIMITER = "\u0000";

  // seq types allowed as query variables in TL
  //
  String INT_QUERY_VARIABLE = "xs:int";
  String FLOAT_QUERY_VARIABLE = "xs:float";
  String DOUBLE_QUERY_VARIABLE = "xs:double";
  String LONG_QUERY_VARIABLE = "xs:long";
  String SHORT_QUERY_VARIABLE = "xs:short";
  String BYTE_QUERY_VARIABLE = "xs:byte";
  String BOOLEAN_QUERY_VARIABLE = "xs:boolean";
  String STRING_QUERY_VARIABLE = "xs:string";
  String INTEGER_QUERY_VARIABLE = "xs:integer";

  String ITEM_QUERY_VARIABLE = "item()";
  String NODE_QUERY_VARIABLE = "node()";
  String ELEMENT_NODE_QUERY_VARIABLE = "element()";
  String DOCUMENT_NODE_QUERY_VARIABLE = "document-node()";
  String TEXT_NODE_QUERY_VARIABLE = "text()";
  String ATTRIBUTE_NODE_QUERY_VARIABLE = "attribute()";
  String COMMENT_NODE_QUERY_VARIABLE = "comment()";
  String PI_NODE_QUERY_VARIABLE =  "processing-instruction()";

  // ********************************************************************************************
  // * CONSTRUCTORS
  // ********************************************************************************************

  /**
   * Package protected constructor.
   */
  TLDynamicContext()
  {
    m_variables = null;
    m_implicitTimeZone = null;
  }

  // ********************************************************************************************
  // * PUBLIC INSTANCE METHODS
  // ********************************************************************************************

  /**
   * Sets the bound value of the query variable varname to the contents of the parameter value.
   * 
   * @param varname the query variable name
   * @param value the value to be bound to the query variable
   * @param type the type of the value to be assigned to the query variable
   * @throws XQException if the type is not supported
   */
  public void bindBase64Binary(QName varname, byte[] value, XQItemType type) throws XQException
  {
    String binaryValue = value != null ? Base64.getEncoder().encodeToString(value) : null;
    bindString(varname, binaryValue, type);
  }

  /**
   * Sets the bound value of the query variable varname to the contents of the parameter value.
   * 
   * @param varname the query variable name
   * @param value the value to be bound to the query variable
   * @param type the type of variable passed into querying (i.e string)
   * @throws XQException if the type is not supported
   */
  public void bindBoolean(QName varname, boolean value, XQItemType type) throws XQException
  {
    bindString(varname, Boolean.toString(value), type);
  }

  /**
   * Sets the bound value of the query variable varname to the contents of the parameter value.
   * 
   * @param varname the query variable name
   * @param value the value to be bound to the query variable
   * @param type the type of the value to be assigned to the query variable
   * @throws XQException if the type is not supported
   */
  public void bindByte(QName varname, byte value, XQItemType type) throws XQException
  {
    String bytevalue = Byte.toString(value);
    bindString(varname, bytevalue, type);
  }

  /**
   * Sets the bound value of the query variable varname to the contents of the parameter value.
   * 
   * @param varname the query variable name
   * @param value the value to be bound to the query variable
   * @param type the type of the value to be assigned to the query variable
   * @throws XQException if the type is not supported
   */
  public void bindDecimal(QName varname, BigDecimal value, XQItemType type) throws XQException
  {
    String decimalValue = value != null ? value.toString() : null;
    bindString(varname, decimalValue, type);
  }

  /**
   * Sets the bound value of the query variable varname to the contents of the parameter value.
   * 
   * @param varname the query variable name
   * @param value the value to be bound to the query variable
   * @param type the type of the value to be assigned to the query variable
   * @throws XQException if the type is not supported
   */
  public void bindDouble(QName varname, double value, XQItemType type) throws XQException
  {
    String doublevalue = Double.toString(value);
    bindString(varname, doublevalue, type);
  }

  /**
   * Sets the bound value of the query variable varname to the contents of the parameter value.
   * 
   * @param varname the query variable name
   * @param value the value to be bound to the query variable
   * @param type the type of the value to be assigned to the query variable
   * @throws XQException if the type is not supported
   */
  public void bindFloat(QName varname, float value, XQItemType type) throws XQException
  {
    String floatValue = Float.toString(value);
    bindString(varname, floatValue, type);
  }

  /**
   * Sets the bound value of the query variable varname to the contents of the parameter value.
   * 
   * @param varname the query variable name
   * @param value the value to be bound to the query variable
   * @param type the type of the value to be assigned to the query variable
   * @throws XQException if the type is not supported
   */
  public void bindHexBinary(QName varname, byte[] value, XQItemType type) throws XQException
  {
    String hexbinaryValue = value != null ? HexFormat.of().withUpperCase().formatHex(value) : null;
    bindString(varname, hexbinaryValue, type);
  }

  /**
   * Sets the bound value of the query variable varname to the contents of the parameter value.
   * 
   * @param varname the query variable name
   * @param value the value to be bound to the query variable
   * @param type the type of the value to be assigned to the query variable
   * @throws XQException if the type is not supported
   */
  public void bindInt(QName varname, int value, XQItemType type) throws XQException
  {
    String intValue = Integer.toString(value);
    bindString(varname, intValue, type);
  }

  /**
   * Sets the bound value of the query variable varname to the contents of the parameter value.
   * 
   * @param varname the query variable name
   * @param value the value to be bound to the query variable
   * @param type the type of the value to be assigned to the query variable
   * @throws XQException if the type is not supported
   */
  public void bindLong(QName varname, long value, XQItemType type) throws XQException
  {
    String longValue = Long.toString(value);
    bindString(varname, longValue, type);
  }

  /**
   * Sets the bound value of the query variable varname to the contents of the parameter value.
   * 
   * @param varname the query variable name
   * @param value the value to be bound to the query variable
   * @param type the type of the value to be assigned to the query variable
   * @throws XQException if the type is not supported
   */
  public void bindNode(QName varname, Node value, XQItemType type) throws XQException
  {
    String nodeValue = value != null ? value.getNodeValue() : null;
    try
    {
      // An element or a document has no node value: it binds its markup.
      if (value != null && (value.getNodeType() == Node.ELEMENT_NODE || value.getNodeType() == Node.DOCUMENT_NODE))
        nodeValue = TLDataFactory.convertNodeToString(value);
    }
    catch (Exception e)
    {
      throw TLUtil.createXQException(e);
    }
    bindString(varname, nodeValue, type);
  }

  /**
   * Sets the bound value of the query variable varname to the contents of the parameter value.
   * 
   * @param varname the query variable name
   * @param value the value to be bound to the query variable
   * @param type the type of the value to be assigned to the query variable
   * @throws XQException if the type is not supported
   */
  public void bindNotation(QName varname, String value, XQItemType type) throws XQException
  {
    bindString(varname, value, type);
  }

  /**
   * Sets the bound value of the query variable varname to the contents of the parameter value.
   * 
   * @param varname the query variable name
   * @param value the value to be bound to the query variable
   * @param type the type of the value to be assigned to the query variable
   * @throws XQException if the type is not supported
   */
  public void bindString(QName varname, String value, XQItemType type) throws XQException
  {
    String variableName = (varname != null ? varname.getLocalPart() : null);


    if (variableName == null || variableName.length() == 0)
    {
      throw TLLog.logException(
        new IllegalArgumentException("Error: The parameter 'varname' must not be NULL or empty."));
    }
    if (type == null)
    {
      throw TLLog.logException(new IllegalArgumentException("Error: The parameter 'type' "
        + "must not be NULL or empty."));
    }

    // check if type is ok to bind to a TL query variable...
    // shorcut check - catches derived object and other non-allowed types
    //
    String variableType = mapItemTypeToString(type);

    Object[] variableTuple = new Object[] { variableName, variableType, value };
    if (m_variables == null)
    {
      m_variables = new HashMap<String, Object[]>();
    }
    m_variables.put(variableName, variableTuple);
  }

  /**
   * Sets the bound value of the query variable varname to the contents of the parameter value.
   * 
   * @param varname the query variable name
   * @param value the value to be bound to the query variable
   * @param type the type of the value to be assigned to the query variable
   * @throws XQException if the type is not supported
   */
  public void bindTime(QName varname, Calendar value, XQItemType type) throws XQException
  {
    String timeValue = value != null ? value.toInstant().atZone(value.getTimeZone().toZoneId())
      .format(DateTimeFormatter.ISO_OFFSET_TIME) : null;
    bindString(varname, timeValue, type);
  }

  /**
   * Sets the bound value of the query variable varname to the contents of the parameter value.
   * 
   * @param varname the query variable name
   * @param value the value to be bound to the query variable
   * @param type the type of the value to be assigned to the query variable
   * @throws XQException if the type is not supported
   */
  public void bindCalendar(QName varname, Calendar value, XQItemType type) throws XQException
  {
    String calendarValue = value != null ? value.toInstant().atZone(value.getTimeZone().toZoneId())
      .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME) : null;
    bindString(varname, calendarValue, type);
  }

  /**
   * Sets the bound value of the query variable varname to the contents of the parameter value.
   * 
   * @param varname the query variable name
   * @param value the value to be bound to the query variable
   * @param type the type of the value to be assigned to the query variable
   * @throws XQException if the type is not supported
   */
  public void bindURI(QName varname, URI value, XQItemType type) throws XQException
  {
    String uriValue = value != null ? value.toString() : null;
    bindString(varname, uriValue, type);
  }

  /**
   * Sets the bound value of the query variable varname to the contents of the parameter value.
   * 
   * @param varname the query variable name
   * @param value the value to be bound to the query variable
   * @param type the type of the value to be assigned to the query variable
   * @throws XQException if the type is not supported
   */
  public void bindLexicalValue(QName varname, String value, XQItemType type)
    throws XQException
  {
    bindString(varname, value, type);
  }

  /**
   * Binds the query variable varname to the value of item.
   * 
   * @param varname the variable name
   * @param item the XQItem object containing the value to bind (if null, exception will be thrown)
   * @throws XQException if the item type is not supported
   * @throws java.lang.IllegalArgumentException if the variable name is empty or the item is null
   */
  public void bindItem(QName varname, XQItem item) throws XQException
  {
    if (item == null)
    {
      throw TLLog.logException(new IllegalArgumentException(
        "Error: The parameter 'item' must not be NULL."));
    }
    bindString(varname, item.getString(), item.getItemType());
  }

  /**
   * Binds the query variable varname to the items of the given sequence, appending them to any
   * value already bound to it.
   * 
   * @param varname the variable name
   * @param value the sequence containing the items to bind (if null, exception will be thrown)
   * @throws XQException if an item type is not supported or does not match the bound type
   * @throws java.lang.IllegalArgumentException if the variable name is empty, the sequence is null, or an item,
   *           its type or its value is null, or an item type does not allow multiple items
   * @see javax.xml.xquery.XQDynamicContext#bindSequence(javax.xml.namespace.QName,
   *      javax.xml.xquery.XQSequence)
   */
  public void bindSequence(QName varname, XQSequence value) throws XQException
  {
    String variableName = (varname != null ? varname.getLocalPart() : null);

    int count = 0;

    if (TLLog.isDebugLoggingEnabled())
    {
      Object args[] =
      { "varname", varname, "value", value };
      TLLog.methodEntry(args);
    }

    if (variableName == null || variableName.length() == 0)
    {
      throw TLLog.logException(
        new IllegalArgumentException("Error: The parameter 'varname' must not be NULL or empty."));
    }

    if (value == null)
    {
      throw TLLog.logException(new IllegalArgumentException("Error: The parameter 'value' must not be NULL."));
    }

    // when binding a query variable more than once, we must check the expected item type
    // (i.e taken from the first bind call)
    //
    String definedVariableType = getVariableType(variableName);
    String definedVariableValue = getVariableValue(variableName);

    UnsyncStringBuffer sb = null;
    if (definedVariableValue != null)
    {
      sb = new UnsyncStringBuffer(definedVariableValue);
    }
    else
    {
      sb = new UnsyncStringBuffer();
    }

    // NOTE: this is not an optimized implmentation and uses the
    //       XQSequence iterator convenience methods
    //       which just move the iterator. an alternative implmentation
    //       could use the XQItemAccessor methods which allow a single
    //       data materialization for each item value
    //
    while (value.next())
    {
      XQItem item = value.getItem();
      if (item == null)
      {
        throw TLLog.logException(new IllegalArgumentException("Error: Item in the sequence must not be NULL."));
      }
      String item_value = item.getString();
      XQItemType item_type = item.getItemType();

      if (item_type == null)
      {
        throw TLLog.logException(new IllegalArgumentException(
          "Error: Item type must not be NULL."));
      }

      // only '*' (-1) and '+' (-2) occurrences are allowed in a sequence
      //
      if (item_type.getItemOccurence() != -1 && item_type.getItemOccurence() != -2)
      {
        throw TLLog.logException(new IllegalArgumentException("Error: The item type must indicate 'zero or more' "
          + "or 'one or more' multiplicity. Use bind methods for singly bound variables."));
      }

      if (item_value == null)
      {
        throw TLLog.logException(new IllegalArgumentException("Error: Item value must not be"
          + " NULL. Unable to add a NULL to a sequence"));
      }

      String itemType = mapItemTypeToString(item_type);
      if (definedVariableType != null)
      {
        // item types must match, occurrence aside, if the query was bound previously
        //
        if (!itemType.replaceAll("[?*+]$", "").equals(definedVariableType.replaceAll("[?*+]$", "")))
        {
          throw TLUtil.createXQException(
            ExecutionException.variableTypeMismatch(itemType, definedVariableType));
        }
      }
      else
      {
        definedVariableType = itemType;
      }

      // append item value to sequence and define a separator
      //
      if (definedVariableValue != null || count > 0)
      {
        sb.append(SEQUENCE_DELIMITER);
      }
      sb.append(item_value);
      count++; 
    }

    // binds the new variable value using the collected item
    // information. This will override any previous even if
    // it bound as a scalar
    //
    Object[] variableTuple = new Object[] { variableName, definedVariableType, sb.toString() };
    if (m_variables == null)
    {
      m_variables = new HashMap<String, Object[]>();
    }
    m_variables.put(variableName, variableTuple);

    if (TLLog.isDebugLoggingEnabled())
    {
      TLLog.methodExit();
    }
  }

  /**
   * Serves as the dynamic context's implicit time zone that is used as part of various operations on date and time
   * values which explicitly allow the input or output of time zone information. An implicit timezone from the
   * dynamicContext value is used to replace a missing time zone.
   * 
   * @return the implicit TimeZone, or null if none has been set
   */
  public TimeZone getImplicitTimeZone()
  {
    return m_implicitTimeZone;
  }

  /**
   * Sets the implicit time zone for this dynamic context .
   * 
   * @param timeZone a serializable and immutable TimeZone object
   */
  public void setImplicitTimeZone(TimeZone timeZone)
  {
    m_implicitTimeZone = timeZone;
  }

  // ********************************************************************************************
  // * NON-SUPPORTED METHODS
  // ********************************************************************************************

  /**
   * This operation is not supported.
   * 
   * @param item an immutable XQItem object
   * @throws XQException always
   */
  public void bindContextItem(XQItem item) throws XQException
  {
    throw TLUtil.createXQException(ExecutionException.unsupported());
  }

  /**
   * Sets the bound value of the query variable varname to the contents of the parameter value.
   * 
   * @param varname the query variable name
   * @param value the value to be bound to the query variable
   * @param type the type of the value to be assigned to the query variable
   * @throws XQException if the type is not supported
   */
  public void bindAtomicValue(QName varname, String value, XQItemType type)
    throws XQException
  {
    bindString(varname, value, type);
  }

  /**
   * Binds the query variable varname to the value supplied by the given InputSource.
   * 
   * @param varname the variable name
   * @param value the InputSource object encoding a query variable value
   * @throws javax.xml.xquery.XQException if the source cannot be read or the value cannot be bound
   * @throws java.io.IOException on an input or output exception
   */
  public void bindDocument(QName varname, InputSource value) throws XQException, IOException
  {
    try
    {
      String binaryValue = value != null ? TLDataFactory.convertInputSourceToString(value) : null;
      // document-node() kind
      bindString(varname, binaryValue, new TLItemType(9, 0));
    }
    catch (Exception exp)
    {
      throw TLUtil.createXQException(exp);
    }
  }

  /**
   * Sets the bound value of the query variable varname to the contents of the parameter value.
   * 
   * @param varname the query variable name
   * @param value the value to be bound to the query variable
   * @param type the type of the value to be assigned to the query variable
   * @throws XQException if the type is not supported
   */
  public void bindObject(QName varname, Object value, XQItemType type) throws XQException
  {
    String objValue = value != null ? value.toString() : null;
    bindString(varname, objValue, type);
  }

  /**
   * Sets the bound value of the query variable varname to the contents of the parameter value.
   * 
   * @param varname the query variable name
   * @param value the value to be bound to the query variable
   * @param type the type of the value to be assigned to the query variable
   * @throws XQException if the type is not supported
   */
  public void bindShort(QName varname, short value, XQItemType type) throws XQException
  {
    String shortValue = Short.toString(value);
    bindString(varname, shortValue, type);
  }

  /**
   * Clears the current binding of query variable varname.
   * 
   * @param varname the query variable name
   * @throws java.lang.IllegalArgumentException if the variable name is null or empty
   */
  public void clearBinding(QName varname) throws XQException
  {
    String variableName = (varname != null ? varname.getLocalPart() : null);

    if (variableName == null || variableName.length() == 0)
    {
      throw TLLog.logException(
        new IllegalArgumentException("Error: The parameter 'varname' must not be NULL or empty."));
    }
    if (m_variables != null)
    {
      m_variables.remove(variableName);
    }
  }

  /**
   * Invokes the corresponding method defined in the parent interface with the XQItemType set to XDT Boolean.
   * 
   * @param varname the query variable name
   * @param value the value to be bound to the query variable
   * @throws XQException if the type is not supported
   */
  public void bindBoolean(QName varname, boolean value) throws XQException
  {
    bindBoolean(varname, value, new TLItemType(12));
  }

  /**
   * Invokes the corresponding method defined in the parent interface with the XQItemType set to XDT Byte.
   * 
   * @param varname the query variable name
   * @param value the value to be bound to the query variable
   * @throws XQException if the type is not supported
   */
  public void bindByte(QName varname, byte value) throws XQException
  {
    bindByte(varname, value, new TLItemType(13));
  }

  /**
   * Invokes the corresponding method defined in the parent interface with the XQItemType set to XDT Double.
   * 
   * @param varname the query variable name
   * @param value the value to be bound to the query variable
   * @throws XQException if the type is not supported
   */
  public void bindDouble(QName varname, double value) throws XQException
  {
    bindDouble(varname, value, new TLItemType(18));
  }

  /**
   * Invokes the corresponding method defined in the parent interface with the XQItemType set to XDT Float.
   * 
   * @param varname the query variable name
   * @param value the value to be bound to the query variable
   * @throws XQException if the type is not supported
   */
  public void bindFloat(QName varname, float value) throws XQException
  {
    bindFloat(varname, value, new TLItemType(22));
  }

  /**
   * Invokes the corresponding method defined in the parent interface with the XQItemType set to XDT Int.
   * 
   * @param varname the query variable name
   * @param value the value to be bound to the query variable
   * @throws XQException if the type is not supported
   */
  public void bindInt(QName varname, int value) throws XQException
  {
    bindInt(varname, value, new TLItemType(32));
  }

  /**
   * Invokes the corresponding method defined in the parent interface with the XQItemType set to XDT Long.
   * 
   * @param varname the query variable name
   * @param value the value to be bound to the query variable
   * @throws XQException if the type is not supported
   */
  public void bindLong(QName varname, long value) throws XQException
  {
    bindLong(varname, value, new TLItemType(35));
  }

  /**
   * Invokes the corresponding method defined in the parent interface with the XQItemType set to XDT String.
   * 
   * @param varname the query variable name
   * @param value the value to be bound to the query variable
   * @throws XQException if the type is not supported
   */
  public void bindString(QName varname, String value) throws XQException
  {
    bindString(varname, value, new TLItemType(48));
  }

  /**
   * Invokes the corresponding method defined in the parent interface with the XQItemType set to XDT Short.
   * 
   * @param varname the query variable name
   * @param value the value to be bound to the query variable
   * @throws XQException if the type is not supported
   */
  public void bindShort(QName varname, short value) throws XQException
  {
    bindShort(varname, value, new TLItemType(47));
  }

  // ********************************************************************************************
  // * TL/XQJ BINDING MECHANISM VIA QUERY CONNECTION
  // ********************************************************************************************

 /**
  * Return the bound value type for the given binding name, or null if it is not found.
  *
  * @param varName the binding (variable) name
  * @return the above described type
  */
  public String getVariableType(String varName)
  {
    String type = null;
    if (m_variables != null)
    {
      Object tuple[] = m_variables.get(varName);
      if (tuple != null)
      {
        // type is stored in second position
        //
        type = (String)tuple[TYPE_POSITION];
      }
    }
    return type;
  }

  /**
   * Returns the bount value for the given binding name, or null if it is not found.
   *
   * @param varName the binding (variable) name
   * @return the above described value
   */
  public String getVariableValue(String varName)
  {
    String value = null;
    if (m_variables != null)
    {
      Object tuple[] = m_variables.get(varName);
      if (tuple != null)
      {
        // value is stored in third position
        //
        value = (String)tuple[VALUE_POSITION];
      }
    }
    return value;
  }



  // ********************************************************************************************
  // * PACKAGE INSTANCE METHODS
  // ********************************************************************************************

  /**
   * Returns the (probably mapped-from) string.
   *
   * @param xqItemType the XQItemType needing to be mapped into a string.
   * @return the string form of the item type
   * @throws XQException on error
   */
  String mapItemTypeToString(XQItemType xqItemType) throws XQException
  {
    String type = null;
    int itemKind = xqItemType.getItemKind();
    int baseType = xqItemType.getBaseType();
    int occurrence = xqItemType.getItemOccurence(); 

    // atomic (16) or extension (15) item kinds map by their base type
    //
    if (itemKind == 16
     || itemKind == 15)
    {
      switch (baseType)
      {
        case 48:type = STRING_QUERY_VARIABLE;
          break;
        case 33:type = INTEGER_QUERY_VARIABLE;
          break;
        case 32:type = INT_QUERY_VARIABLE;
          break;
        case 35:type = LONG_QUERY_VARIABLE;
          break;
        case 47:type = SHORT_QUERY_VARIABLE;
          break;
        case 13:type = BYTE_QUERY_VARIABLE;
          break;
        case 12:type = BOOLEAN_QUERY_VARIABLE;
          break;
        case 22:type = FLOAT_QUERY_VARIABLE;
          break;
        case 18:type = DOUBLE_QUERY_VARIABLE;
          break;
        default:
          if (itemKind == 15)
          {
            type = ITEM_QUERY_VARIABLE;
          }
          else
          {
            throw TLUtil.createXQException(
              ExecutionException.unsupportedItemBaseType(baseType));
          }
      }
    }
    else
    {
      // non-atomic type bindings - map to a node variable type
      //
      switch(itemKind)
      {
        case 9: type = DOCUMENT_NODE_QUERY_VARIABLE;
          break;
        case 1:  type = ELEMENT_NODE_QUERY_VARIABLE;
          break;
        case 2: type = ATTRIBUTE_NODE_QUERY_VARIABLE;
          break;
        case 3: type = TEXT_NODE_QUERY_VARIABLE;
          break;
        case 8: type = COMMENT_NODE_QUERY_VARIABLE;
          break;
        case 7: type = PI_NODE_QUERY_VARIABLE;
          break;
        case 17:  type = NODE_QUERY_VARIABLE;
          break;
        default:
          throw TLUtil.createXQException(
              ExecutionException.unsupportedItemKind(itemKind));
      }
    }

    // handles item type occurrence
    //
    switch (occurrence)
    {
      case -4: break;
      case -3:  type += "?";
                break;
      case -1:  type += "*"; 
                break;
      case -2:  type += "+"; 
                break;
      default:
        throw TLUtil.createXQException(
          ExecutionException.unsupportedItemOccurence(occurrence));
    }

    return type;
  }
}
