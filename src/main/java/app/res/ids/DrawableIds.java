/*
 * Holds a flat set of public static int constants, each named drawable plus a letter and read
 * through the class name. The class is abstract and declares no methods, so it serves only as a
 * namespace. The fields are not final, so a read returns whatever value was last assigned.
 */
package app.res.ids;

public abstract class DrawableIds {

    /**
     * Values rise by exactly one from drawableA through drawableUpperG. For example, drawableB is
     * drawableA plus 1, and drawableUpperG is drawableA plus 32.
     */
    public static int drawableA = 2131230735;

    public static int drawableB = 2131230736;

    public static int drawableC = 2131230737;

    public static int drawableD = 2131230738;

    public static int drawableE = 2131230739;

    public static int drawableF = 2131230740;

    public static int drawableG = 2131230741;

    public static int drawableH = 2131230742;

    public static int drawableI = 2131230743;

    public static int drawableJ = 2131230744;

    public static int drawableK = 2131230745;

    public static int drawableL = 2131230746;

    public static int drawableM = 2131230747;

    public static int drawableN = 2131230748;

    public static int drawableO = 2131230749;

    public static int drawableP = 2131230750;

    public static int drawableQ = 2131230751;

    public static int drawableR = 2131230752;

    public static int drawableS = 2131230753;

    public static int drawableT = 2131230754;

    public static int drawableU = 2131230755;

    public static int drawableV = 2131230756;

    public static int drawableW = 2131230757;

    public static int drawableX = 2131230758;

    public static int drawableY = 2131230759;

    public static int drawableZ = 2131230760;

    public static int drawableUpperA = 2131230761;

    public static int drawableUpperB = 2131230762;

    public static int drawableUpperC = 2131230763;

    public static int drawableUpperD = 2131230764;

    public static int drawableUpperE = 2131230765;

    public static int drawableUpperF = 2131230766;

    public static int drawableUpperG = 2131230767;

    /**
     * The sequence restarts here at a higher value and again rises by one through drawableUpperQ.
     * drawableUpperR then skips four values, so no value in this class can be computed as an
     * offset from drawableA.
     */
    public static int drawableUpperH = 2131231326;

    public static int drawableUpperI = 2131231327;

    public static int drawableUpperJ = 2131231328;

    public static int drawableUpperK = 2131231329;

    public static int drawableUpperL = 2131231330;

    public static int drawableUpperM = 2131231331;

    public static int drawableUpperN = 2131231332;

    public static int drawableUpperO = 2131231333;

    public static int drawableUpperP = 2131231334;

    public static int drawableUpperQ = 2131231335;

    public static int drawableUpperR = 2131231340;
}
