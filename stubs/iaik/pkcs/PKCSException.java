/* Stands in for IAIK-JCE's iaik.pkcs.PKCSException. */
package iaik.pkcs;

public class PKCSException extends Exception {
}
