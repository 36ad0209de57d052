/*
 * Stand-in for the PLM SDK (com.jalvono.ecp.api), which can't be had here.
 * An object or relation: its entity type, its options and its attributes.
 */
package com.jalvono.ecp.api;

import com.jalvono.ecp.api.impl.PlmImplHelper;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class PlmChild {

    private PlmEntity mEntity;

    private Map<String, String> mOptions = new LinkedHashMap<String, String>();

    private Map<String, String> mAttributes = new LinkedHashMap<String, String>();

    PlmChild(String type) {
        mEntity = new PlmEntity(type);
    }

    public PlmEntity getEntity() {
        return mEntity;
    }

    public String getOptionValue(String name) throws PlmException {
        return mOptions.get(name);
    }

    public void setOptionValue(String name, String value) throws PlmException {
        mOptions.put(name, value);
    }

    public String getAttributeValue(String name) {
        return mAttributes.get(name);
    }

    public void setAttributeValue(String name, String value) {
        mAttributes.put(name, value);
    }

    public PlmAttribute getAttribute(String name) throws PlmException {
        return new PlmAttribute(mAttributes.get(name));
    }

    //
    // give the attribute X the value of each option internal.X
    //
    void passInternalOptions() {
        for (Iterator<Map.Entry<String, String>> iter = mOptions.entrySet().iterator(); iter.hasNext();) {
            Map.Entry<String, String> option = iter.next();
            if (option.getKey().startsWith("internal.")) {
                mAttributes.put(option.getKey().substring("internal.".length()), option.getValue());
            }
        }
    }

    //
    // the XML element named after the type, with the options, the attributes and the content
    //
    public String toString() {
        String name = mEntity.getName();
        StringBuffer xml = new StringBuffer("<").append(name).append(">");
        appendValues(xml, "option", mOptions);
        appendValues(xml, "attribute", mAttributes);
        return xml.append(getContent()).append("</").append(name).append(">").toString();
    }

    String getContent() {
        return "";
    }

    static StringBuffer appendValues(StringBuffer xml, String tag, Map<String, String> values) {
        for (Iterator<Map.Entry<String, String>> iter = values.entrySet().iterator(); iter.hasNext();) {
            Map.Entry<String, String> value = iter.next();
            xml.append("<").append(tag).append(" name=\"").append(PlmImplHelper.escape(value.getKey())).append("\">")
                    .append(PlmImplHelper.escape(value.getValue())).append("</").append(tag).append(">");
        }
        return xml;
    }
}
