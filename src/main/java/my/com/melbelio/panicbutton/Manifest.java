package my.com.melbelio.panicbutton;

/**
 * Declares the permission names as string constants.
 */
public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="my.com.itasco.sos.permission.MAPS_RECEIVE";
        public static final String ALERT="my.com.melbelio.panicbutton.permission.ALERT";
    }
}
