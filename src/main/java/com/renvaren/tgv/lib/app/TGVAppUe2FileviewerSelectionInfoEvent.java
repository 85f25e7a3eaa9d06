package com.renvaren.tgv.lib.app;

import com.renvaren.tgv.lib.TGVColourRgba;

import java.util.EventObject;

/**
 * Snapshot of the current selection's position and attributes, passed to listeners. Fields are
 * public and mutable, and nothing is validated on construction, so listeners receive exactly what
 * the producer passed in.
 */
public class TGVAppUe2FileviewerSelectionInfoEvent extends
EventObject {
    /**
     * Argument order must match the parameter list exactly. Many adjacent parameters share a type
     * (four ints for the corners, several colours and doubles), so swapped arguments still
     * compile.
     */
    public TGVAppUe2FileviewerSelectionInfoEvent(
            Object source,
            boolean valid,
            boolean moving,
            boolean minimal,
            int topLeftX,
            int topLeftY,
            int bottomRightX,
            int bottomRightY,
            int capabilities,
            int style,
            TGVAppUe2FileviewerSelAttributesHorizontalAlignment hAlignment,
            TGVAppUe2FileviewerSelAttributesVerticalAlignment vAlignment,
            TGVColourRgba colour,
            TGVColourRgba bgColour,
            boolean bgTransparent,
            TGVColourRgba lineColour,
            int lineOpacity,
            double lineWidth,
            TGVAppUe2FileviewerSelAttributesLineType lineType,
            TGVColourRgba fillColour,
            int fillOpacity,
            TGVAppUe2FileviewerSelAttributesListStyle listStyle,
            int listIndent,
            int listIndentMax,
            String font,
            double fontSize,
            double cellRowHeight,
            double cellColumnWidth,
            String cellFormat) {
        // EventObject rejects a null source with IllegalArgumentException, so an event cannot be
        // built without one.
        super(source);
        // When valid is false the other values are to be ignored, yet they are still stored as
        // given.
        this.valid = valid;
        this.moving = moving;
        this.minimal = minimal;
        // Corner coordinates are in milli-mm from the page's top-left. Example: topLeftX 2000 and
        // bottomRightX 10000 give a width of 8000 units, that is 8 mm. Nothing checks that the
        // bottom-right corner lies right of and below the top-left one.
        this.topLeftX = topLeftX;
        this.topLeftY = topLeftY;
        this.bottomRightX = bottomRightX;
        this.bottomRightY = bottomRightY;
        // Bits 0 to 22 are listed, so the highest, 1 << 22 = 4194304, fits in an int. Test a bit
        // with (capabilities & (1 << n)) != 0.
        this.capabilities = capabilities;
        // A style of 5 has bits 0 and 2 set, meaning bold and underline, or for a range, that at
        // least part of it has them.
        this.style = style;
        this.hAlignment = hAlignment;
        this.vAlignment = vAlignment;
        // Colour objects are stored by reference, not copied; changing one after construction
        // changes what listeners see.
        this.colour = colour;
        this.bgColour = bgColour;
        this.bgTransparent = bgTransparent;
        this.lineColour = lineColour;
        // Opacities are documented as 0 to 100 but stored without clamping.
        this.lineOpacity = lineOpacity;
        this.lineWidth = lineWidth;
        this.lineType = lineType;
        this.fillColour = fillColour;
        this.fillOpacity = fillOpacity;
        this.listStyle = listStyle;
        // listIndent is documented as 0 to listIndentMax; that pairing is not checked here.
        this.listIndent = listIndent;
        this.listIndentMax = listIndentMax;
        this.font = font;
        this.fontSize = fontSize;
        // Cell sizes are in millimetres, unlike the milli-mm corners, and may be unset; trust them
        // only when valid is true.
        this.cellRowHeight = cellRowHeight;
        this.cellColumnWidth = cellColumnWidth;
        // cellFormat and font are stored as given and may be null; nothing here substitutes a
        // default.
        this.cellFormat = cellFormat;
    }

    // Data fields:
    /** TRUE
     * Notes: Indicates whether the selection attributes in this info structure
     * refer to the current text cursor, selection, or selected object(s). Event will be
     * emitted with valid = FALSE if the selection is lost. Ignore all other
     * data fields if this is set to FALSE. */
    public boolean valid;

    /** TRUE
     * Notes: TRUE if the text cursor has moved, but a new character or object has not
     * been selected: in this case other fields (such as style and colour) are meaningless */
    public boolean moving;

    /** TRUE
     * Notes: TRUE if the set of attributes valid here are only the minimal ones that cannot
     * be inferred from other applications state. Some applications might supply these additional
     * attributes later and might do so if the extra overhead of producing such attributes is included.
     * This flag only has meaning in the event for the currently selected range of contents. In other
     * events this may be inconsistently TRUE or FALSE */
    public boolean minimal;

    /** 12345 units = 12345 milli-mm, relative to left edge of page */
    public int topLeftX;

    /** 12345 units = 12345 milli-mm, relative to top edge of page */
    public int topLeftY;

    /** 12345 units = 12345 milli-mm, relative to left edge of page. Always to the right of topLeftX */
    public int bottomRightX;

    /** 12345 units = 12345 milli-mm, relative to top edge of page. Always below TTopLefty */
    public int bottomRightY;


    /** 32-bit field of capabilities, each bit in the field meaning:
     *      Bit 0 - Can do text style change
     *      Bit 1 - Can receive text, and also insert, replace, and delete text (RTF)
     *      Bit 2 - Can Copy, Cut, Clear (delete) text
     *      Bit 3 - Can Paste from clipboard
     *      Bit 4 - Can update attributes with absolute values, not relative to the existing values
     *      Bit 5 - Can do resize (height, width)
     *      Bit 6 - Can do structural change to tables
     *      Bit 7 - Can do text and border forecolour change
     *      Bit 8 - Can do filled shape background colour change
     *      Bit 9 - Can do horizontal alignment change (if not supported 4 buttons show disabled)
     *      Bit 10 - Can do vertical alignment change
     *      Bit 11 - Can do insert a Picture (i.e., PNG, JPEG, GIF)
     *      Bit 12 - Can do insert a Shape (i.e., rectangle, ellipse)
     *      Bit 13 - Can do rotation of objects
     *      Bit 14 - Can do TextSelect
     *      Bit 15 - Supports text popup menu - disables Cut and Copy buttons
     *      Bit 16 - Supports selection of pen attributes
     *      Bit 17 - Supports deletion of shapes
     *      Bit 18 - Supports inserting and editing of annotation comments
     *      Bit 19 - Supports reading and updating of annotation content
     *      Bit 20 - Supports arrangement of object z-order
     *      Bit 21 - Support for getting Misspell zones
     *      Bit 22 - Support Merge Cells
     */
    public int capabilities;

    /** 32-bit flags. A '1' in the bit means the attribute has been set at the current location or as selection style OR some of the style within selection.
     * A '0' in the bit means the attribute has not been set or not applicable to the style OR ALL the style within selection. Each bit in the field meaning:
     *      Bit 0 - Bold is applied
     *      Bit 1 - Italic is applied
     *      Bit 2 - Underline is applied
     */
    public int style;


    // TEXT ATTRIBUTES:
    /** Text alignment in the horizontal axis. One of TTextAlignHorizontalLeft, TTextAlignHorizontalCentre, TTextAlignHorizontalRight, TTextAlignHorizontalBlock
     */
    public TGVAppUe2FileviewerSelAttributesHorizontalAlignment hAlignment;

    /** Text alignment in the vertical axis. One of TTextAlignVerticalTop, TTextAlignVerticalMiddle, TTextAlignVerticalBottom
     */
    public TGVAppUe2FileviewerSelAttributesVerticalAlignment vAlignment;

    // GRAPHICS ATTRIBUTES:
    /** The colour of text
     *  TGVColourRgba  = { unsigned char r; // Red level
     *                    unsigned char g; // Green level
     *                    unsigned char b; // Blue level
     *                    unsigned char a; // Alpha value
     */
    public TGVColourRgba colour;

    /** Background colour (filled shapes)
     */
    public TGVColourRgba bgColour;

    /** TRUE: Indicates transparent background colour (filled shapes)
     */
    public boolean bgTransparent;


    /** The colour of the line in operations that involve drawing on the picture. (i.e. pen colour)
     */
    public TGVColourRgba lineColour;

    /** Line opacity between 0 and 100
     */
    public int lineOpacity;

    /** The width of the line in operations that involve drawing on the picture (i.e. line width)
     */
    public double lineWidth;

    /** The type of the line in operations that involve drawing on the picture (i.e. solid/dotted etc)
     */
    public TGVAppUe2FileviewerSelAttributesLineType lineType;

    /** The colour of the fill used for shapes (i.e. shape colour)
     */
    public TGVColourRgba fillColour;

    /** The opacity of the fill used for shapes (i.e. shape opacity) between 0 and 100
     */
    public int fillOpacity;

    /** Value indicating the style of the list, if any, and the number of indent levels of list style
     */
    public TGVAppUe2FileviewerSelAttributesListStyle listStyle;

    /** 0 .. listIndentMax : larger number indicates greater indent level for the selection
     */
    public int listIndent;

    /** The maximum number of levels for the current list style indenting,
     * except for _numberedList which always has one less than the result of calling this method
     */
    public int listIndentMax;

    /** Text string for Font name
     */
    public String font;

    /** Text size in points
     */
    public double fontSize;

    /***
     * Health warning: value may not be set,
     *  so rely on other "valid" members indicating validity
     */
    /** Minimum height of the selected table row in the file's internal measurement, millimeters
      */
    public double cellRowHeight;

    /***
     * Health warning: value may not be set,
     *  so rely on other "valid" members indicating validity
     */
    /** Minimum width of the selected table column in the file's internal measurement, millimeters
      */
    public double cellColumnWidth;

    /** An ASCII text string indicating the file viewer's default format for the selected cell
        Possible values are document driven but may include common values such as:
           "default", "text", "number", "currency", "percent", "mm/dd/yy", etc.
      */
    public String cellFormat;
}
