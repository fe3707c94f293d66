/*
 * Describes one sort order for a search, where a numeric criterion selects the kind of sort. Each
 * constructor sets the criterion together with the data that kind needs: the no-argument form
 * keeps SearchDFSConstants.sortFieldScore, a field list sets 2, a radial data object with a
 * direction sets 3, and fields with a scoring expression set 4. Merge type, expression percentage
 * and return-expression settings stay at their defaults unless set. setSortCriteria changes the
 * criterion without checking that the matching data is present.
 */
package com.adventnet.zoho.search;

import com.adventnet.zoho.search.util.SearchDFSConstants;

import org.json.JSONObject;

public class Sort
{
    /**
     * Tags a scoring expression. getExpressionType gives the int code 1 for DEFAULT and 2 for
     * NEW_CUSTOM_SCORING.
     */
    public enum ExpressionType {
        DEFAULT     (1),
        NEW_CUSTOM_SCORING   (2);
        private int type;
        ExpressionType(int type) {
            this.type = type;
        }
        public int getExpressionType() {
            return type;
        }
    }
    private int sortCriteria = SearchDFSConstants.sortFieldScore;
    private ZSSortField[] sortFields;
    private String scoringExpr;
    private JSONObject radialDataObj;
    private boolean desc = false;
    private boolean combineWithScore = false;
    /**
     * Starts at 100. The setter stores any int without a range check.
     */
    private int exprEffectivePercentage = 100;
    private int scoreMergeType = 0;
    private ExpressionType expressionType = ExpressionType.DEFAULT;
    private boolean returnExprValue = false;

    public Sort()
    {
    }

    public Sort(int sortCriteria)
    {
        this.sortCriteria = sortCriteria;
    }

    /**
     * Criterion 4 with the DEFAULT expression type. The four-argument form below differs only in
     * also setting expressionType.
     */
    public Sort(ZSSortField[] fields,String scoringExpr,boolean combineWithScore)
    {
        this.sortCriteria = 4;
        this.sortFields = fields;
        this.scoringExpr = scoringExpr;
        this.combineWithScore = combineWithScore;
    }

    public Sort(ZSSortField[] fields,String scoringExpr,boolean combineWithScore, ExpressionType expressionType)
    {
        this.sortCriteria = 4;
        this.sortFields = fields;
        this.scoringExpr = scoringExpr;
        this.combineWithScore = combineWithScore;
        this.expressionType = expressionType;
    }

    /**
     * Criterion 2 with no scoring expression. This object's desc stays false; each ZSSortField
     * carries its own desc flag.
     */
    public Sort(ZSSortField[] fields)
    {
        this.sortCriteria = 2;
        this.sortFields = fields;
    }

    /**
     * Criterion 3. This is the only constructor that sets this object's desc flag.
     */
    public Sort(JSONObject radialDataObj,boolean desc)
    {
        this.sortCriteria = 3;
        this.radialDataObj = radialDataObj;
        this.desc = desc;
    }
    public boolean isCombineWithScore()
    {
        return combineWithScore;
    }
    public int getSortCriteria()
    {
        return sortCriteria;
    }
    public ZSSortField[] getSortFields()
    {
        return sortFields;
    }
    public String getScoringExpr()
    {
        return scoringExpr;
    }
    public boolean isDesc()
    {
        return desc;
    }
    public JSONObject getRadialDataObj()
    {
        return radialDataObj;
    }

    public int getScoreMergeType() {
        return scoreMergeType;
    }

    public int getExprEffectivePercentage() {
        return exprEffectivePercentage;
    }

    public ExpressionType getExpressionType() {
        return expressionType;
    }

    public void setExpressionType(ExpressionType expressionType) {
        this.expressionType = expressionType;
    }    
    public boolean isReturnExprValue() {
        return returnExprValue;
    }

    public void setReturnExprValue(boolean returnExprValue) {
        this.returnExprValue = returnExprValue;
    }    

    public void setDesc(boolean desc)
    {
        this.desc = desc;
    }

    public void setCombineWithScore(boolean combineWithScore)
    {
        this.combineWithScore = combineWithScore;
    }

    public void setSortCriteria(int sortCriteria)
    {
        this.sortCriteria = sortCriteria;
    }

    public void setSortFields(ZSSortField[] sortFields)
    {
        this.sortFields = sortFields;
    }

    public void setScoringExpr(String scoringExpr)
    {
        this.scoringExpr = scoringExpr;
    }

    public void setRadialDataObj(JSONObject  radialDataObj)
    {
        this.radialDataObj = radialDataObj;
    }

    public void setScoreMergeType(int customScoreMerge) {
        this.scoreMergeType = customScoreMerge;
    }

    public void setExprEffectivePercentage(int scoringAlgoEffectivePercentage) {
        this.exprEffectivePercentage = scoringAlgoEffectivePercentage;
    }

    /**
     * Prints one line per setting, then one line per sort field, skipping the fields when they are
     * null. combineWithScore, expressionType and returnExprValue are not included.
     */
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("SortCriteria = "+getSortCriteria()).append("\n");
        sb.append("ScoringExpr = "+getScoringExpr()).append("\n");
        sb.append("SortOrder = "+isDesc()).append("\n");
        sb.append("RadialDatObj = "+getRadialDataObj()).append("\n");
        sb.append("exprEffectivePercentage = "+getExprEffectivePercentage()).append("\n");
        sb.append("ScoreMergeType = "+getScoreMergeType()).append("\n");
        if (this.getSortFields() != null) {
            for(ZSSortField sortField :  this.getSortFields()) {
                sb.append(sortField.toString()).append("\n");
            }
        }
        return sb.toString();
    }
}
