/*
 * Maps a numeric data type code to a fixed display name through one stateless switch, falling back
 * to a default name for any code it does not list.
 */
package com.ralrerix.android.data.validation.dictionary;

public class DataTypeNames {
    /**
     * For example, 9 yields VarChar and 34 yields Int64, while a negative code or 35 keeps the
     * default, Unknown.
     */
    public static String typeName(int type) {
        String name = "Unknown";

        // Each case assigns a name and then breaks, so exactly one name is chosen and no case
        // falls through into the next.
        switch (type) {
        case 0:
            name = "Reserved";
            break;

        case 1:
            name = "Integer";
            break;

        case 2:
            name = "Unsigned";
            break;

        case 3:
            name = "Numeric";
            break;

        case 4:
            name = "Decimal";
            break;

        case 5:
            name = "Real";
            break;

        case 6:
            name = "Double";
            break;

        case 7:
            name = "Float";
            break;

        case 8:
            name = "Char";
            break;

        case 9:
            name = "VarChar";
            break;

        case 10:
            name = "LongVarChar";
            break;

        case 11:
            name = "Binary";
            break;

        case 12:
            name = "VarBin";
            break;

        case 13:
            name = "LongVarBin";
            break;

        case 14:
            name = "Date";
            break;

        case 15:
            name = "Time";
            break;

        case 16:
            name = "TimeStamp";
            break;

        case 17:
            name = "NChar";
            break;

        case 18:
            name = "NVarChar";
            break;

        // Codes 19 and 20 have no case, so they return Unknown.
        case 21:
            name = "Short";
            break;

        case 22:
            name = "Long";
            break;

        case 23:
            name = "MBChar";
            break;

        case 24:
            name = "Bool";
            break;

        case 25:
            name = "Pattern";
            break;

        // Codes 26 through 28 are also unlisted and return Unknown.
        case 29:
            name = "NPattern";
            break;

        case 30:
            name = "BigDecimal";
            break;

        case 31:
            name = "CellFormatData";
            break;

        case 32:
            name = "Missing";
            break;

        case 33:
            name = "UTF8Char";
            break;

        case 34:
            name = "Int64";
            break;
        }

        return name;
    }
}
