/*
 * Checks TypeAnnotation and ElementAnnotation: the kind flags and what reset clears, how the basic
 * type and schema type are kept in step, and the lazily created typed value and how copies share
 * or duplicate it. It also checks how element annotations read properties through an attached
 * PropertySet and which copies keep that set.
 */
package com.drabenix.validation;

import static org.junit.jupiter.api.Assertions.*;

import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.io.PropertyDefinition;
import com.drabenix.xml.io.PropertySet;
import com.drabenix.xml.types.TypedValue;
import java.util.Iterator;
import java.util.List;
import org.junit.jupiter.api.Test;

class TypeAnnotationTest {
    /**
     * Schema component with basic type 7, used wherever a non-default schema type is needed.
     */
    static final SchemaComponent MY = new SchemaComponent(7, "my:type");
    static final QName NAME = new QName("urn:p", "size");

    /** A caller's property set: every property's value is its name. */
    static class Props implements PropertySet {
        final List<PropertyDefinition> defs = List.of(() -> NAME);
        public void getProperty(TypedValue v, QName n) { v.setValue(n.toString()); }
        public Iterator<PropertyDefinition> getProperties() { return defs.iterator(); }
    }

    @Test
    void annotatesElement() throws Exception {
        ElementAnnotation a = new ElementAnnotation();
        a.setSchemaType(MY);
        a.setXSIType(new QName("urn:t", "t"));
        a.setXSINil(Boolean.FALSE);
        a.setPropertySet(new Props());
        a.getTypedValue().setValue("42");
        TypedValue v = new TypedValue(1);
        // Property reads go to the attached set, which writes the QName's text {urn:p}size.
        a.getProperty(v, NAME);
        assertEquals("{urn:p}size", v.getValue());
        assertEquals(7, a.getBasicType());
        assertEquals("42", a.getTypedValue().getValue());
        assertEquals(NAME, a.getProperties().next().getName());
        // reset drops the xsi type, the nil flag and the property set, and falls back to
        // XS_ANY_TYPE as the schema type.
        a.reset();
        assertNull(a.getXSIType());
        assertNull(a.getXSINil());
        assertNull(a.getPropertySet());
        assertSame(BasicTypes.XS_ANY_TYPE, a.getSchemaType());
    }

    @Test
    void flags() {
        TypeAnnotation t = new TypeAnnotation();
        t.makeListType();
        t.makeComplexType();
        // List and complex flags can be set together, and a list also counts as a compound simple
        // type.
        assertTrue(t.isListType() && t.isCompoundSimpleType() && t.isComplexType());
        assertFalse(t.isUnionType());
        t.makeDefaultAttribute();
        assertTrue(t.isDefaultAttribute());
        assertFalse(t.isSpecialAttribute());
        t.makeXMLAttribute();
        assertTrue(t.isXMLAttribute() && t.isSpecialAttribute());
        assertFalse(t.isNamespaceAttribute() || t.isXSIAttribute());
        t.noteValueRequiredNormalization();
        t.reset();
        assertFalse(t.isWhiteSpaceNormalized());
        t.makeUnionType();
        // After reset and makeUnionType, only the union flags hold; none of the flags set before
        // reset remain.
        assertTrue(t.isUnionType() && t.isCompoundSimpleType());
        assertFalse(t.isListType() || t.isComplexType() || t.isXMLAttribute() || t.isDefaultAttribute());
    }

    @Test
    void basicAndSchemaTypeInStep() {
        TypeAnnotation t = new TypeAnnotation(MY);
        assertEquals(7, t.getBasicType());
        t.setBasicType(7);
        assertSame(MY, t.getSchemaType());
        // A different basic type replaces the schema type with BasicTypes' entry for 8, while
        // setting the same 7 kept MY.
        t.setBasicType(8);
        assertSame(BasicTypes.getInstance().getBasicType(8), t.getSchemaType());
        assertEquals(8, t.getSchemaType().getBasicType());
    }

    @Test
    void typedValueLazyCopyReleaseAndPreserve() {
        TypeAnnotation t = new TypeAnnotation();
        t.setBasicType(7);
        TypedValue v = t.getTypedValue();
        assertEquals(7, v.getBasicType());
        t.setBasicType(8);
        // The typed value is created on first get with the basic type then in force (7), and it is
        // not replaced when the basic type changes to 8.
        assertSame(v, t.getTypedValue());
        v.setValue(new byte[] {1, 2});

        TypeAnnotation p = t.copy();
        // preserveValue gives the copy its own typed value and its own byte array with the same
        // contents.
        p.preserveValue();
        assertNotSame(v, p.getTypedValue());
        assertNotSame(v.getValue(), p.getTypedValue().getValue());
        assertArrayEquals(new byte[] {1, 2}, (byte[]) p.getTypedValue().getValue());
        p.setTypedValue(null);
        // After clearing, the next get creates a fresh typed value using the current basic type 8.
        assertEquals(8, p.getTypedValue().getBasicType());

        TypeAnnotation c = new TypeAnnotation().copy(t);
        // copy(t) shares t's typed value. Setting that same value again leaves it intact, but
        // reset releases it, so its getValue throws and c gets a new one.
        assertSame(v, c.getTypedValue());
        c.setTypedValue(v);
        assertNotNull(v.getValue());
        c.reset();
        assertThrows(IllegalStateException.class, v::getValue);
        assertNotSame(v, c.getTypedValue());
    }

    @Test
    void elementCopiesAndMissingProperties() throws Exception {
        ElementAnnotation a = new ElementAnnotation();
        TypedValue v = new TypedValue(1);
        v.setValue("old");
        // Without a property set, reads clear the value to null, and getProperties returns
        // NO_PROPERTIES.
        a.getProperty(v, NAME);
        assertNull(v.getValue());
        assertSame(PropertyAccessor.NO_PROPERTIES, a.getProperties());

        Props ps = new Props();
        a.setPropertySet(ps);
        a.setXSINil(Boolean.TRUE);
        ElementAnnotation c = new ElementAnnotation(a);
        // The copy constructor and copy() drop the property set but keep xsi:nil, while copy(a)
        // into a new annotation keeps both.
        assertNull(c.getPropertySet());
        assertEquals(Boolean.TRUE, c.getXSINil());
        assertNull(((ElementAnnotation) a.copy()).getPropertySet());
        ElementAnnotation s = new ElementAnnotation().copy(a);
        assertSame(ps, s.getPropertySet());
        assertEquals(Boolean.TRUE, s.getXSINil());
    }
}
