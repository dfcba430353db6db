/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package net.selroria.busters;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="net.selroria.busters.permission.C2D_MESSAGE";
    }
}
