package com.renvaren.tgv.lib.request;

/**
 * The engine asks the user for the content of a spreadsheet cell; the response is the content.
 */
public class TGVRequestExcelCellEdit extends TGVRequestResultEvent
{
    private final String caption;
    private final String defaultString;
    private final int maxChar;
    private final boolean multiline;
    private final ExcelFormulaCategory[] categories;
    private final TGVRequestExcelCellCategory cellCategory;

    public TGVRequestExcelCellEdit(Object source, int requestId, String caption,
            String defaultString, int maxChar, boolean multiline,
            ExcelFormulaCategory[] categories, TGVRequestExcelCellCategory cellCategory)
    {
        super(source, requestId);
        this.caption = caption;
        this.defaultString = defaultString;
        this.maxChar = maxChar;
        this.multiline = multiline;
        this.categories = categories;
        this.cellCategory = cellCategory;
    }

    public String getCaption()
    {
        return caption;
    }

    public String getDefaultString()
    {
        return defaultString;
    }

    /**
     * @return the longest content allowed, 0 for no limit.
     */
    public int getMaxChar()
    {
        return maxChar;
    }

    public boolean getMultiline()
    {
        return multiline;
    }

    /**
     * @return the formulas that can be inserted, by category.
     */
    public ExcelFormulaCategory[] getCategories()
    {
        return categories;
    }

    public TGVRequestExcelCellCategory getCellCategory()
    {
        return cellCategory;
    }
}
