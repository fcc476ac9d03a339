// Stand-in for the maker's client library: a stored login that cannot be used.
package be.zalbera.ilabt.jfed.lowlevel.userloginmodel;

public class InvalidLoginException extends Exception {
    public InvalidLoginException(String message) {
        super(message);
    }

    public InvalidLoginException(String message, Throwable cause) {
        super(message, cause);
    }
}
