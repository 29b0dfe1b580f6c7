/*
 * Collects repeating records from an XML stream fed by SAX callbacks. Each record starts at the
 * item tag, and inside it the child tags and attributes described by ValueIdentifier objects fill
 * one string buffer each; the finished map is appended to _items when the item tag closes.
 * Singleton values are read outside items, and their latest text is copied into every item that
 * starts afterward. startElement picks which buffer receives text, characters appends to it, and
 * endElement clears that choice, so one handler holds the state of a single parse. Results are
 * read back by index and trimmed.
 */
package com.quavaren.xml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class GenericXmlItemHandler extends XmlItemHandler {

    public final String _itemTag;
    /**
     * Initial capacity for each item's maps: the number of expected identifiers plus singleton
     * identifiers.
     */
    public final int _expectedItemSize;
    /**
     * Maps a child tag name to the identifiers read from it; several identifiers can share one
     * tag, for example one per attribute filter.
     */
    public final HashMap<String, ArrayList<ValueIdentifier>> _expectedTags;
    public final HashMap<String, ArrayList<ValueIdentifier>> _singleTags;
    public final HashMap<ValueIdentifier, StringBuilder> _singleValues;
    public final HashMap<ValueIdentifier, ArrayList<StringBuilder>> _singleMultiples;
    public final ArrayList<HashMap<ValueIdentifier, StringBuilder>> _items;
    public final ArrayList<HashMap<ValueIdentifier, ArrayList<StringBuilder>>> _itemMultiples;

    /**
     * Identifiers whose value comes from an attribute of the item tag itself; set to null when
     * there are none so startElement can skip them.
     */
    public ArrayList<ValueIdentifier> _itemTagIdentifiers;

    /**
     * The identifier whose buffer receives character data; while null, text is ignored.
     */
    public ValueIdentifier _currentValue = null;
    public boolean _inItemTag = false;
    /**
     * A single flag, so only one level of item tags nested inside an item is tracked.
     */
    public boolean _inNestedItemTag = false;

    /**
     * Buffers for the item being parsed; null between items, which also keeps child tags outside
     * an item from being collected.
     */
    public HashMap<ValueIdentifier, StringBuilder> _collectedValues;
    public HashMap<ValueIdentifier, ArrayList<StringBuilder>> _collectedMultiples;

    public GenericXmlItemHandler(String itemTag, ArrayList<ValueIdentifier> expectedValues, ArrayList<ValueIdentifier> singletonValues) {
        _itemTag = itemTag;
        _expectedItemSize = expectedValues.size() +
                (singletonValues != null ? singletonValues.size() : 0);
        _items = new ArrayList<>(1);
        _itemMultiples = new ArrayList<>(1);
        _expectedTags = new HashMap<>();
        _itemTagIdentifiers = new ArrayList<>();
        for(ValueIdentifier value : expectedValues) {
            if (value.getValueFromItemTagAttribute) {
                _itemTagIdentifiers.add(value);
            } else {
                String tag = value.tag;
                if (!_expectedTags.containsKey(tag)) {
                    _expectedTags.put(tag, new ArrayList<ValueIdentifier>(1));
                }
                _expectedTags.get(tag).add(value);
            }
        }

        if (_itemTagIdentifiers.size() == 0) {
            _itemTagIdentifiers = null;
        }

        _singleTags = new HashMap<>();

        if (singletonValues != null) {
            _singleValues = new HashMap<>(singletonValues.size());
            _singleMultiples = new HashMap<>(singletonValues.size());
            for (ValueIdentifier value : singletonValues) {
                // Every singleton gets an empty buffer up front, because startElement resets it
                // with setLength and would fail on a missing entry.
                _singleValues.put(value, new StringBuilder());
                String tag = value.tag;
                if (!_singleTags.containsKey(tag)) {
                    _singleTags.put(tag, new ArrayList<ValueIdentifier>(1));
                }
                _singleTags.get(tag).add(value);
            }
        } else {
            _singleValues = new HashMap<>(0);
            _singleMultiples = new HashMap<>(0);
        }
    }

    @Override
    public final String getCustomEncoding() {
        return null;
    }

    @Override
    public final void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        // Singleton and child tags are matched by qName but the item tag by localName, so with
        // namespace prefixes the two can differ.
        if (!_inItemTag && _singleTags.containsKey(qName)) {
            ArrayList<ValueIdentifier> singles = _singleTags.get(qName);
            for (ValueIdentifier value : singles) {
                // Check that attribute matches
                if (value.attribute != null && !value.attributeValue.equals(atts.getValue(value.attribute))) {
                    continue;
                }
                // A singleton keeps only its latest occurrence, because its buffer is cleared
                // before each new read.
                _singleValues.get(value).setLength(0);
                if (value.valueFromAttribute != null) {
                    String attributeValue = atts.getValue(value.valueFromAttribute);
                    if (attributeValue != null) {
                        _singleValues.get(value).append(attributeValue);
                    }
                } else if (_currentValue == null) {
                    // Only the first text-read identifier for a tag becomes current, so if several
                    // share a tag unfiltered, the later ones stay empty.
                    _currentValue = value;
                }
            }
        } else if (!_inItemTag && localName.equals(_itemTag)) {
            // New Item is starting
            _inItemTag = true;
            _collectedValues = new HashMap<>(_expectedItemSize);
            _collectedMultiples = new HashMap<>(_expectedItemSize);

            for (Map.Entry<ValueIdentifier, StringBuilder> entry : _singleValues.entrySet()) {
                // Copies rather than the shared builders, so later singleton updates do not change
                // items already started or finished.
                _collectedValues.put(entry.getKey(), new StringBuilder(entry.getValue()));
            }
            for (Map.Entry<ValueIdentifier, ArrayList<StringBuilder>> entry : _singleMultiples.entrySet()) {
                _collectedMultiples.put(entry.getKey(), new ArrayList<StringBuilder>(entry.getValue().size()));
                ArrayList<StringBuilder> clonedList = new ArrayList<>(entry.getValue().size());
                for (StringBuilder value : entry.getValue()) {
                    clonedList.add(new StringBuilder(value));
                }
                _collectedMultiples.put(entry.getKey(), clonedList);
            }

            for (ArrayList<ValueIdentifier> sublist : _expectedTags.values()) {
                for (ValueIdentifier value : sublist) {
                    // Every expected identifier gets an empty buffer, so an item lacking a child
                    // still yields "" rather than null from getValueForIndex.
                    _collectedValues.put(value, new StringBuilder());
                }
            }

            if (_itemTagIdentifiers != null) {
                for (ValueIdentifier value : _itemTagIdentifiers) {
                    String attribute = atts.getValue(value.valueFromAttribute);
                    if (attribute == null) {
                        // A missing item-tag attribute is stored as "", matching the empty default
                        // of the other fields.
                        attribute = "";
                    }
                    _collectedValues.put(value, new StringBuilder(attribute));
                }
            }
        } else if (_collectedValues != null && _expectedTags.containsKey(qName)) {
            if (localName.equals(_itemTag)) {
                // For cases where item tags start with <item><item>
                _inNestedItemTag = true;
            }

            ArrayList<ValueIdentifier> values = _expectedTags.get(qName);
            for (ValueIdentifier value : values) {
                // Check that attribute matches
                if (value.attribute != null && !value.attributeValue.equals(atts.getValue(value.attribute))) {
                    continue;
                }
                if (value.valueFromAttribute != null) {
                    String attributeValue = atts.getValue(value.valueFromAttribute);
                    // For attribute values the first occurrence inside an item wins; later matches
                    // are ignored once the buffer holds text.
                    if (attributeValue != null && _collectedValues.get(value).length() == 0) {
                        _collectedValues.get(value).append(attributeValue);
                    }
                } else if (_currentValue == null && (_collectedMultiples.containsKey(value)
                        || _collectedValues.get(value).length() == 0)) {
                    _currentValue = value;
                }
            }
        } else if (localName.equals(_itemTag)) {
            // For cases where item tags start with <item><item>
            _inNestedItemTag = true;
        }
    }

    @Override
    public final void characters(char[] chars, int start, int len) throws SAXException {
        // One element's text may arrive in several chunks, so each call appends rather than
        // replaces.
        if (_currentValue != null) {
            if (_collectedValues != null && _collectedValues.containsKey(_currentValue)) {
                _collectedValues.get(_currentValue).append(chars, start, len);
            } else if (_collectedMultiples != null && _collectedMultiples.containsKey(_currentValue)) {
                ArrayList<StringBuilder> multiples = _collectedMultiples.get(_currentValue);
                multiples.get(multiples.size() - 1).append(chars, start, len);
            } else if (_singleValues != null && _singleValues.containsKey(_currentValue)) {
                _singleValues.get(_currentValue).append(chars, start, len);
            } else if (_singleMultiples != null && _singleMultiples.containsKey(_currentValue)) {
                ArrayList<StringBuilder> multiples = _singleMultiples.get(_currentValue);
                multiples.get(multiples.size() - 1).append(chars, start, len);
            }
        }
    }

    @Override
    public final void endElement(String uri, String localName, String qName) throws SAXException {
        if (localName.equals(_itemTag)) {
            // Closing a nested item only clears the flag; the next close of the item tag ends the
            // record.
            if (_inNestedItemTag) {
                _inNestedItemTag = false;
            } else {
                _inItemTag = false;
                _items.add(_collectedValues);
                _itemMultiples.add(_collectedMultiples);
                _collectedValues = null;
                _collectedMultiples = null;
            }
        }
        // Any closing tag ends capture, so text after a nested child is dropped: with only title
        // expected, <title>A<b>x</b>B</title> yields "Ax".
        _currentValue = null;
    }

    @Override
    public final String getValueForIndex(int index, ValueIdentifier value) {
        // The index must be below size(), or ArrayList throws IndexOutOfBoundsException.
        HashMap<ValueIdentifier, StringBuilder> values = _items.get(index);
        // A stored map is null when an item close arrived with no item open, and such entries
        // yield null.
        if (values != null) {
            StringBuilder stringBuilder = values.get(value);
            if (stringBuilder != null) {
                // Trimmed because the raw text includes the whitespace and line breaks between
                // tags.
                return stringBuilder.toString().trim();
            }
        }
        return null;
    }

    @Override
    public final int size() {
        return _items.size();
    }
}
