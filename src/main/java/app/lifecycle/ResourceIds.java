/*
 * Holds one public, mutable static int that any code may read or reassign.
 */
package app.lifecycle;

public abstract class ResourceIds {
    public static int RESOURCE_ID = 2131231172;
}
