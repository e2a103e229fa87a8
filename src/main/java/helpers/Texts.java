package helpers;

/** String concatenation that the compiler outlined for LockedFileWrapper. */
public final class Texts {
    private Texts() {
    }

    /** Returns the three parts joined in order. */
    public static String concat(String first, String second, String third) {
        return first + second + third;
    }
}
