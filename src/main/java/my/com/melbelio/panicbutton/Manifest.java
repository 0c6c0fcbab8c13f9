package my.com.melbelio.panicbutton;

/**
 * Declares one permission name as a string constant.
 */
public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="my.com.itasco.sos.permission.MAPS_RECEIVE";
    }
}
