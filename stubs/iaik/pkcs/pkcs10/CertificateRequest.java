/* Stands in for IAIK-JCE's iaik.pkcs.pkcs10.CertificateRequest, written over BouncyCastle. */
package iaik.pkcs.pkcs10;

import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.Name;

import java.io.IOException;
import java.security.PublicKey;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

/** A PKCS#10 certificate request, signed by whoever holds the private key. */
public class CertificateRequest {

    private final PublicKey publicKey;
    private final Name subject;
    private Attribute[] attributes = new Attribute[0];
    private AlgorithmID signatureAlgorithm;
    private byte[] signature;

    public CertificateRequest(PublicKey publicKey, Name subject) {
        this.publicKey = publicKey;
        this.subject = subject;
    }

    public void setAttributes(Attribute[] attributes) {
        this.attributes = attributes;
    }

    private CertificationRequestInfo info() {
        ASN1EncodableVector set = new ASN1EncodableVector();
        for (Attribute attribute : attributes) {
            set.add(attribute.toASN1());
        }
        return new CertificationRequestInfo(subject.toX500Name(), SubjectPublicKeyInfo.getInstance(publicKey.getEncoded()), new DERSet(set));
    }

    /** The DER bytes that are signed. */
    public byte[] getCertificateRequestInfo() throws IOException {
        return info().getEncoded(ASN1Encoding.DER);
    }

    public void setSignature(AlgorithmID signatureAlgorithm, byte[] signature) {
        this.signatureAlgorithm = signatureAlgorithm;
        this.signature = signature;
    }

    /** The DER PKCS#10 request. */
    public byte[] toByteArray() throws IOException {
        return new CertificationRequest(info(), signatureAlgorithm.toAlgorithmIdentifier(), new DERBitString(signature)).getEncoded(ASN1Encoding.DER);
    }
}
