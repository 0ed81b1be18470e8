/*
 * Exposes one permission name as a constant, whose value starts with jp rather than this com
 * package.
 */
package com.obririx.wecc;

public final class Manifest
{

    public static final class permission
    {

        public static final String C2D_MESSAGE = "jp.obririx.wecc.permission.C2D_MESSAGE";
    }
}
