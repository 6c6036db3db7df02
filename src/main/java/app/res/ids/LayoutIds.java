/*
 * Three int constants; layoutFirst and layoutSecond also appear in StyleableAttrs.styleArrayB.
 */
package app.res.ids;

public abstract class LayoutIds {

    public static int layoutFirst = 2130903091;

    public static int layoutSecond = 2130903669;

    public static int layoutThird = 2130903896;
}
