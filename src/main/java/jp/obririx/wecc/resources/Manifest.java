/*
 * Holds an identical copy of the permission constant; here the value's prefix matches the package.
 */
package jp.obririx.wecc.resources;

public final class Manifest
{

    public static final class permission
    {

        public static final String C2D_MESSAGE = "jp.obririx.wecc.permission.C2D_MESSAGE";
    }
}
