/*
 * Holds a series name and the book's numeric position in it.
 */
package org.geometerplus.fbreader.library;

import java.io.Serializable;
import java.math.BigDecimal;

public final class SeriesInfo implements Serializable
{
    // Returns null when the index is missing or not a valid number
    public static BigDecimal createIndex(String index)
    {
        BigDecimal result = null;
        if (index != null)
        {
            try
            {
                // stripTrailingZeros makes "3.0" and "3" give equal values under
                // BigDecimal.equals, but "100" becomes 1E+2, so use toPlainString for display.
                result = new BigDecimal(index).stripTrailingZeros();
            } catch (NumberFormatException e)
            {
            }
        }
        return result;
    }

    public final String Name;
    public final BigDecimal Index;

    public SeriesInfo(String name, BigDecimal index)
    {
        Name = name;
        Index = index;
    }
}
