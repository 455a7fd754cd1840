/* Stands in for the IAIK PKCS#11 Wrapper: hands each call on to the JDK's PKCS#11 layer (sun.security.pkcs11.wrapper). */
package iaik.pkcs.pkcs11;

public class TokenException extends Exception {

    private final Exception encapsulatedException;

    public TokenException(Exception encapsulatedException) {
        super(encapsulatedException);
        this.encapsulatedException = encapsulatedException;
    }

    public Exception getEncapsulatedException() {
        return encapsulatedException;
    }
}
