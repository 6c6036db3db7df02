/*
 * Pairs int arrays with index constants whose names tie each constant to one array, so callers
 * read an element as styleArrayF[styleArrayFIndex3] rather than by a literal position. Every array
 * is sorted in ascending order. Each array that has index constants has exactly one per element,
 * running from 0 to its length minus one.
 */
package app.res.ids;

/**
 * Styleable 属性数组及其下标。
 */
public abstract class StyleableAttrs {

    /**
     * This is declared ahead of the other Q indices, but it is the last position of styleArrayQ,
     * which has ten entries.
     */
    public static int styleArrayQIndex9 = 9;
    /**
     * Index fields with no initializer take Java's default of 0, so every Index0 constant is 0.
     */
    public static int styleArrayUpperBIndex0;
    public static int styleArrayUpperBIndex1 = 1;
    public static int styleArrayUpperBIndex2 = 2;
    public static int styleArrayFIndex0;
    public static int styleArrayFIndex1 = 1;
    public static int styleArrayFIndex2 = 2;
    public static int styleArrayFIndex3 = 3;
    public static int styleArrayFIndex4 = 4;
    public static int styleArrayFIndex5 = 5;
    public static int styleArrayFIndex6 = 6;
    public static int styleArrayFIndex7 = 7;
    public static int styleArrayFIndex8 = 8;
    public static int styleArrayFIndex9 = 9;
    public static int styleArrayFIndex10 = 10;
    public static int styleArrayFIndex11 = 11;
    public static int styleArraySIndex0;
    public static int styleArraySIndex1 = 1;
    public static int styleArrayBIndex0;
    public static int styleArrayBIndex1 = 1;
    public static int styleArrayBIndex2 = 2;
    public static int styleArrayBIndex3 = 3;
    public static int styleArrayBIndex4 = 4;
    public static int styleArrayHIndex0;
    public static int styleArrayHIndex1 = 1;
    public static int styleArrayHIndex2 = 2;
    public static int styleArrayHIndex3 = 3;
    public static int styleArrayHIndex4 = 4;
    public static int styleArrayHIndex5 = 5;
    public static int styleArrayHIndex6 = 6;
    public static int styleArrayHIndex7 = 7;
    public static int styleArrayQIndex0;
    public static int styleArrayQIndex1 = 1;
    public static int styleArrayQIndex2 = 2;
    public static int styleArrayQIndex3 = 3;
    public static int styleArrayQIndex4 = 4;
    public static int styleArrayQIndex5 = 5;
    public static int styleArrayQIndex6 = 6;
    public static int styleArrayQIndex7 = 7;
    public static int styleArrayQIndex8 = 8;

    /**
     * styleArrayA has no index constants in this class.
     */
    public static int[] styleArrayA = {
        2130903973, 2130904022
    };

    /**
     * Its last two entries equal LayoutIds.layoutFirst and layoutSecond, and its first entry is
     * also the first entry of styleArrayS.
     */
    public static int[] styleArrayB = {
        16843173, 16843551, 16844359, 2130903091, 2130903669
    };

    public static int[] styleArrayH = {
        2130903564, 2130903565, 2130903566, 2130903567, 2130903568, 2130903569, 2130903570, 2130903571
    };

    public static int[] styleArrayQ = {
        16844082, 16844083, 16844095, 16844143, 16844144, 2130903562, 2130903572, 2130903573, 2130903574, 2130904283
    };

    /**
     * Every entry repeats a value from another array: the first two equal styleArrayH at indexes 6
     * and 7, and the third equals styleArrayQ at index 7.
     */
    public static int[] styleArrayUpperB = {
        2130903570, 2130903571, 2130903573
    };

    /**
     * Twelve entries, matched by styleArrayFIndex0 through styleArrayFIndex11.
     */
    public static int[] styleArrayF = {
        16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048,
        16844049, 16844050, 16844051
    };

    public static int[] styleArrayS = {
        16843173, 16844052
    };
}
