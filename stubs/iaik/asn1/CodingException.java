/* Stands in for IAIK-JCE's iaik.asn1.CodingException. */
package iaik.asn1;

public class CodingException extends Exception {
}
