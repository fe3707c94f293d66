/*
 * One field in a sort order. It holds the field name, its direction, a placeholder value for
 * documents that lack the field, whether those documents come first, and a type code. setFieldType
 * fills in the placeholder from the type and direction when none was given, so call order matters.
 * Setting missingFirst after the type does not recompute the placeholder. equals and hashCode
 * cover all five fields, so two otherwise equal fields differ once only one of them has had its
 * type set.
 */
package com.adventnet.zoho.search;

import com.adventnet.zoho.search.util.SearchDFSConstants;

import java.util.Objects;

public class ZSSortField
{
    private String field;
    private boolean desc = false;
    private String missingValue;
    private boolean missingFirst = false;
    /**
     * Stays -1 until setFieldType runs.
     */
    private int fieldType = -1;

    /**
     * Copies every field, including a missing value that setFieldType already filled in. A null
     * argument fails with NullPointerException.
     */
    public ZSSortField(ZSSortField zsSortField) {
        this.field = zsSortField.field;
        this.desc = zsSortField.desc;
        this.missingValue = zsSortField.getMissingValue();
        this.missingFirst = zsSortField.missingFirst;
        this.fieldType = zsSortField.fieldType;
    }

    public ZSSortField(String field)
    {
        this.field = field;
    }
    public ZSSortField(String field,boolean desc)
    {
        this.field = field;
        this.desc = desc;
    }
    public ZSSortField(String field,boolean desc,String missingValue)
    {
        this.field = field;
        this.desc = desc;
        this.missingValue = missingValue;
    }
    /**
     * The missingFirst value given here decides which bound setFieldType picks later.
     */
    public ZSSortField(String field,boolean desc,boolean missingFirst)
    {
        this.field = field;
        this.desc = desc;
        this.missingFirst = missingFirst;
    }

    public boolean isMissingFirst()
    {
        return missingFirst;
    }

    public void setMissingFirst(boolean missingFirst)
    {
        this.missingFirst = missingFirst;
    }

    public String getField()
    {
        return field;
    }

    public boolean isDesc()
    {
        return desc;
    }

    public void setMissingValue(String missingValue)
    {
        this.missingValue = missingValue;
    }

    public String getMissingValue()
    {
        return missingValue;
    }

    // fills in a default missing value for the type when none was given: the lowest value where
    // the missing documents come first in ascending or last in descending order, else the highest
    public void setFieldType(int fieldType) {
        this.fieldType = fieldType;
        // A missing value already present, from a constructor or a setter, is kept as is; only
        // fieldType changes.
        if(this.missingValue == null) {
            // Takes the low bound when exactly one of missingFirst and desc is true. For example,
            // ascending with missingFirst true gives true != false, so a long field gets
            // Long.MIN_VALUE. Descending with missingFirst true makes both flags equal, so the
            // high bound is used.
            if(this.missingFirst != this.desc) {
                // A type code that matches none of the five constants leaves missingValue null.
                if(fieldType == SearchDFSConstants.sortFieldLong) {
                    // The double branch below reuses the long bounds.
                    this.missingValue = String.valueOf(Long.MIN_VALUE);
                }
                else if(fieldType == SearchDFSConstants.sortFieldInt) {
                    this.missingValue = String.valueOf(Integer.MIN_VALUE);
                }
                else if(fieldType == SearchDFSConstants.sortFieldFloat) {
                    // Uses the negated MAX_VALUE because Float.MIN_VALUE is the smallest positive
                    // float, not the most negative one.
                    this.missingValue = String.valueOf(-Float.MAX_VALUE);
                }
                else if(fieldType == SearchDFSConstants.sortFieldDouble) {
                    this.missingValue = String.valueOf(Long.MIN_VALUE);
                }
                else if(fieldType == SearchDFSConstants.sortFieldString) {
                    // Strings get fixed marker text instead of a real boundary value.
                    this.missingValue = "STRING_FIRST";
                }
            }
            else {
                if(fieldType == SearchDFSConstants.sortFieldLong) {
                    this.missingValue = String.valueOf(Long.MAX_VALUE);
                }
                else if(fieldType == SearchDFSConstants.sortFieldInt) {
                    // For example, an ascending int field with missing last gets "2147483647".
                    this.missingValue = String.valueOf(Integer.MAX_VALUE);
                }
                else if(fieldType == SearchDFSConstants.sortFieldFloat) {
                    this.missingValue = String.valueOf(Float.MAX_VALUE);
                }
                else if(fieldType == SearchDFSConstants.sortFieldDouble) {
                    this.missingValue = String.valueOf(Long.MAX_VALUE);
                }
                else if(fieldType == SearchDFSConstants.sortFieldString) {
                    this.missingValue = "STRING_LAST";
                }
            }
        }
    }

    public int getFieldType() {
        return fieldType;
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("field=").append(getField());
        sb.append(" desc=").append(isDesc());
        sb.append("missingFirst=").append(isMissingFirst());
        sb.append("missingValue=").append(getMissingValue());
        sb.append("fieldType=").append(getFieldType());
        return sb.toString();
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof ZSSortField)) {
            return false;
        }
        ZSSortField m = (ZSSortField)o;
        // Throws NullPointerException when this object's field is null. missingValue counts as
        // equal when both sides are null or both hold equal strings.
        return field.equals(m.field) && desc == m.desc &&
                (((missingValue == null) && (m.missingValue == null)) ||
                        ((missingValue!=null) && (m.missingValue!=null) && missingValue.equals(m.missingValue))) &&
                                missingFirst==m.missingFirst && fieldType==m.fieldType;
    }

    /**
     * Hashes the same five fields that equals compares, so equal objects hash alike. Calling
     * setFieldType after the object is placed in a hash set can change missingValue, and with it
     * the hash.
     */
    public int hashCode() {
        return Objects.hash(this.field,this.desc,this.missingValue,this.missingFirst,this.fieldType);
    }
}
