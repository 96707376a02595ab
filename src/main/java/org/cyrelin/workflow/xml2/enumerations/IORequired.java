package org.cyrelin.workflow.xml2.enumerations;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

/**
 * How strictly an input or output must be present, strictest first.
 */
@XmlEnum
public enum IORequired
{
    /**
     * The order matters because isRequired compares ordinals, so a stricter level must come first.
     */
    @XmlEnumValue("must") MUST,
    @XmlEnumValue("optional") OPTIONAL;

    /**
     * @param minimum the least strict level that counts as required.
     * @return true when this level is at least as strict as the minimum.
     */
    public boolean isRequired(IORequired minimum)
    {
        // MUST.isRequired(OPTIONAL) is 0 <= 1, which is true. OPTIONAL.isRequired(MUST) is 1 <= 0,
        // which is false.
        return ordinal() <= minimum.ordinal();
    }
}
