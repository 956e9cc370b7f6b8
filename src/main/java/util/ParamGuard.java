package util;

/**
 * Argument checks.
 */
public final class ParamGuard {

    private ParamGuard() {
    }

    /**
     * Throws NullPointerException naming the parameter when value is null.
     */
    public static <T> T checkNotNull(T value, String name) {
        if (value == null) {
            throw new NullPointerException(name + " must not be null");
        }
        return value;
    }
}
