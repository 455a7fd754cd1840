/* Stands in for IAIK-JCE's iaik.x509.extensions.KeyUsage, written over BouncyCastle. */
package iaik.x509.extensions;

/**
 * Bit i of the value is the i-th named KeyUsage bit of RFC 5280, digitalSignature first:
 * 15 is digitalSignature, nonRepudiation, keyEncipherment and dataEncipherment.
 */
public class KeyUsage {

    private final int usage;

    public KeyUsage(int usage) {
        this.usage = usage;
    }

    public org.bouncycastle.asn1.x509.KeyUsage toASN1() {
        int bits = 0;
        for (int i = 0; i < 9; i++) {
            if ((usage & (1 << i)) != 0) {
                // BouncyCastle keeps bits 0-7 as 0x80 >> i and decipherOnly (bit 8) as 0x8000
                bits |= i < 8 ? 0x80 >> i : 0x8000;
            }
        }
        return new org.bouncycastle.asn1.x509.KeyUsage(bits);
    }
}
