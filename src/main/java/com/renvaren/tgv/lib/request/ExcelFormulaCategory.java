/*
 * Groups formulas under a title, with formulas and descriptions held as parallel arrays read by
 * the same index.
 */
package com.renvaren.tgv.lib.request;

/**
 * A named group of spreadsheet formulas, each with a description.
 */
public class ExcelFormulaCategory
{
    private final String title;
    private final String[] formulas;
    private final String[] descriptions;

    public ExcelFormulaCategory(String title, String[] formulas, String[] descriptions)
    {
        this.title = title;
        // Arrays are kept by reference, not copied, so later changes made by the caller show
        // through.
        this.formulas = formulas;
        this.descriptions = descriptions;
    }

    public String getTitle()
    {
        return title;
    }

    /**
     * Counts formulas only; getDescription needs descriptions to be at least this long, or it
     * throws ArrayIndexOutOfBoundsException.
     */
    public int getSize()
    {
        return formulas.length;
    }

    public String getFormula(int index)
    {
        return formulas[index];
    }

    public String getDescription(int index)
    {
        return descriptions[index];
    }
}
