/* Stands in for JDK 6's sun.security.pkcs.PKCS10, gone from JDK 17; compiled into java.base. */
package sun.security.pkcs;

import java.io.IOException;
import java.io.PrintStream;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.util.Base64;

import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;
import sun.security.x509.X500Signer;

/** A PKCS#10 certificate request for a public key, with no attributes. */
public class PKCS10 {

    private final PublicKey publicKey;
    private byte[] encoded;

    public PKCS10(PublicKey publicKey) {
        this.publicKey = publicKey;
    }

    /**
     * The JDK class throws a SignatureException if the request is already signed. This stub has no
     * such check and signs again, replacing the earlier encoding.
     */
    public void encodeAndSign(X500Signer requester) throws CertificateException, IOException, SignatureException, NoSuchAlgorithmException {
        DerOutputStream info = new DerOutputStream();
        info.putInteger(BigInteger.ZERO);
        requester.getSigner().encode(info);
        info.write(publicKey.getEncoded());
        info.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0), new DerOutputStream());
        DerOutputStream request = new DerOutputStream();
        request.write(DerValue.tag_Sequence, info);
        byte[] requestInfo = request.toByteArray();

        byte[] signature = requester.sign(requestInfo);
        requester.getAlgorithmId().encode(request);
        request.putBitString(signature);
        DerOutputStream out = new DerOutputStream();
        out.write(DerValue.tag_Sequence, request);
        encoded = out.toByteArray();
    }

    /** The request in Base64 between BEGIN/END lines, every line ended with "\r\n". */
    public void print(PrintStream out) {
        out.print("-----BEGIN NEW CERTIFICATE REQUEST-----\r\n");
        out.print(Base64.getMimeEncoder(64, "\r\n".getBytes()).encodeToString(encoded));
        out.print("\r\n-----END NEW CERTIFICATE REQUEST-----\r\n");
        out.flush();
    }
}
