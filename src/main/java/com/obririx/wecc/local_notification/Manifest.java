/*
 * Declares the same permission string as com.obririx.wecc.Manifest, within this package.
 */
package com.obririx.wecc.local_notification;

public final class Manifest
{

    public static final class permission
    {

        public static final String C2D_MESSAGE = "jp.obririx.wecc.permission.C2D_MESSAGE";
    }
}
