/*
 * Describes one value to pull from XML: the element name, an optional attribute name and value the
 * element must carry, an optional attribute to read instead of the text, and whether the value
 * sits on the item element itself. equals and hashCode cover all five fields, so identifiers built
 * with the same arguments share one buffer when used as map keys.
 */
package com.quavaren.xml;

public class ValueIdentifier {
    public final String tag;
    public final String attribute;
    /**
     * Checked only when attribute is non-null, and must then be non-null itself, since the handler
     * calls equals on it.
     */
    public final String attributeValue;
    public final String valueFromAttribute;
    public final boolean getValueFromItemTagAttribute;

    public ValueIdentifier(String tag, String attribute, String attributeValue, String valueFromAttribute, boolean getValueFromItemTagAttribute) {
        this.tag = tag;
        this.attribute = attribute;
        this.attributeValue = attributeValue;
        this.valueFromAttribute = valueFromAttribute;
        this.getValueFromItemTagAttribute = getValueFromItemTagAttribute;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ValueIdentifier that = (ValueIdentifier) o;

        if (getValueFromItemTagAttribute != that.getValueFromItemTagAttribute) return false;
        if (tag != null ? !tag.equals(that.tag) : that.tag != null) return false;
        if (attribute != null ? !attribute.equals(that.attribute) : that.attribute != null)
            return false;
        if (attributeValue != null ? !attributeValue.equals(that.attributeValue) : that.attributeValue != null)
            return false;
        return !(valueFromAttribute != null ? !valueFromAttribute.equals(that.valueFromAttribute) : that.valueFromAttribute != null);

    }

    @Override
    public final int hashCode() {
        int result = tag != null ? tag.hashCode() : 0;
        result = 31 * result + (attribute != null ? attribute.hashCode() : 0);
        result = 31 * result + (attributeValue != null ? attributeValue.hashCode() : 0);
        result = 31 * result + (valueFromAttribute != null ? valueFromAttribute.hashCode() : 0);
        result = 31 * result + (getValueFromItemTagAttribute ? 1 : 0);
        // The final multiply by 31 is applied to every hash alike, so equal objects still hash
        // equally.
        return 31 * result;
    }
}
