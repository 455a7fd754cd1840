/* Stands in for IAIK-JCE's iaik.pkcs.PKCSException, written over BouncyCastle. */
package iaik.pkcs;

public class PKCSException extends Exception {
}
