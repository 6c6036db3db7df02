/*
 * Each int array lists attribute ids, and each int field is a position into one of those arrays,
 * named after the array it indexes. The index fields match their arrays' lengths: eleven for
 * idAttrs (0 to 10), four for nameAttrs, three for themeAttrs, and one for singleAttrs. otherAttrs
 * has fields for positions 1 to 3 only. An index and its array must be changed together, or
 * lookups by index will read the wrong entry.
 */
package app.resources;

// 样式属性数组及其下标
public abstract class ResourceIds {
    /**
     * Position 2 of the three-entry themeAttrs, its last entry; themeAttrsTheme and themeAttrsId
     * cover positions 0 and 1.
     */
    public static int themeAttrsThird = 2;
    public static int idAttrsId = 0;
    public static int idAttrsSecond = 1;
    public static int idAttrsThird = 2;
    public static int idAttrsFourth = 3;
    public static int idAttrsFifth = 4;
    public static int idAttrsSixth = 5;
    public static int idAttrsSeventh = 6;
    public static int idAttrsEighth = 7;
    public static int idAttrsNinth = 8;
    public static int idAttrsTenth = 9;
    public static int idAttrsEleventh = 10;
    public static int nameAttrsName = 0;

    public static int nameAttrsSecond = 1;
    public static int nameAttrsThird = 2;
    public static int nameAttrsFourth = 3;

    /**
     * No field names position 0 of otherAttrs, so that entry can only be read by a literal index.
     */
    public static int otherAttrsSecond = 1;
    public static int otherAttrsThird = 2;
    public static int otherAttrsFourth = 3;
    public static int singleAttrsFirst = 0;
    public static int themeAttrsTheme = 0;
    public static int themeAttrsId = 1;
    /**
     * The first entry here is the same value as the second entry of themeAttrs.
     */
    public static int[] idAttrs = {16842960, 2130903412, 2130903477, 2130903490, 2130903676, 2130903943, 2130903944, 2130903945, 2130903946, 2130903947, 2130903985};
    public static int[] nameAttrs = {16842755, 16843245, 2130903103, 2130903898};
    public static int[] otherAttrs = {16844014, 2130903040, 2130903835, 2130904285};
    public static int[] singleAttrs = {2130904067};
    public static int[] themeAttrs = {16842753, 16842960, 2130903991};
}
