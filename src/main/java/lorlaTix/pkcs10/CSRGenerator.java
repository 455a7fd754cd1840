package lorlaTix.pkcs10;

import iaik.asn1.CodingException;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.Name;
import iaik.pkcs.PKCSException;
import iaik.pkcs.pkcs10.CertificateRequest;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.KeyPair;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.objects.RSAPublicKey;
import iaik.pkcs.pkcs9.ExtensionRequest;
import iaik.utils.Base64OutputStream;
import iaik.x509.X509ExtensionException;
import iaik.x509.extensions.KeyUsage;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.Random;

import lorlaTix.token.Token;

import sun.security.pkcs.PKCS10;
import sun.security.x509.X500Name;
import sun.security.x509.X500Signer;


/**
 * Builds PKCS#10 requests in two ways: with a key held on a PKCS#11 token, where the token signs,
 * or with a software key pair.
 */
public class CSRGenerator {

    /**
     * Generate Certificate Signing Request Token based
     *
     * @param subjectDN  Subject DN for CSR
     * @param RSAKeyPair Asymmetric
     * @param token
     * @return
     * @throws InvalidKeyException
     * @throws IOException
     * @throws CodingException
     * @throws X509ExtensionException
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeySpecException
     * @throws TokenException
     * @throws PKCSException
     * @throws SignatureException
     */

    public CertificateRequest genCSRFile(Name subjectDN, KeyPair  RSAKeyPair, Token token) throws InvalidKeyException, IOException, CodingException, X509ExtensionException, NoSuchAlgorithmException, InvalidKeySpecException, TokenException, PKCSException, SignatureException {

        // These casts assume an RSA pair from the token; any other key type throws
        // ClassCastException.
        RSAPublicKey PublicKey = (RSAPublicKey)RSAKeyPair.getPublicKey();
        RSAPrivateKey PrivateKey = (RSAPrivateKey) RSAKeyPair.getPrivateKey();

        // get modulus bytes
        BigInteger Modulus = new BigInteger(1, PublicKey.getModulus().getByteArrayValue());

        // get exponent bytes
        BigInteger Exponent = new BigInteger(1, PublicKey.getPublicExponent().getByteArrayValue());

        // build RSA public key from modulus and exponent
        RSAPublicKeySpec PublicKeySpec = new RSAPublicKeySpec(Modulus,Exponent);

        // The token key object is not a JCA key, so it is rebuilt through KeyFactory for the
        // request.
        KeyFactory kf = KeyFactory.getInstance("RSA");

        // Init and Generate Certificate Signing Request
        CertificateRequest CSR = new CertificateRequest(kf.generatePublic(PublicKeySpec),subjectDN);
        Attribute[] attributes = new Attribute[1];

        // 15 is a bit mask (8+4+2+1), so four key usage flags are requested.
        KeyUsage keyUsage = new KeyUsage(15);
        ExtensionRequest extensionRequest = new ExtensionRequest();
        extensionRequest.addExtension(keyUsage);
        // Key usage is carried as a PKCS#9 extension request attribute; this one-element array is
        // the whole attribute set.
        attributes[0] = new Attribute(extensionRequest);
        // Attributes must be set before the request info is taken for signing; later changes would
        // not be covered by the signature.
        CSR.setAttributes(attributes);

        // Sign Certificate Signing Request
        byte[] bytes = token.SignSignature(CSR.getCertificateRequestInfo(),PrivateKey);
        // This algorithm must match the SHA512_RSA_PKCS mechanism in Token.SignSignature, or the
        // signature will not verify.
        CSR.setSignature(AlgorithmID.sha512WithRSAEncryption, bytes);

        return CSR;
    }

    /**
     * Generate Certificate Signing Request (CSR) File Software based
     * @param keyPair
     * @param subjectDN
     * @return
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeyException
     * @throws SignatureException
     * @throws IOException
     * @throws CertificateException
     */
    public byte[] genCSRFile(java.security.KeyPair keyPair,X500Name subjectDN) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException, IOException, CertificateException {
        // The standard JCA name for the same SHA-512 RSA signature the token path uses.
        String sigAlg = "SHA512WithRSA";
        // generate the signed request

        PKCS10 pkcs10 = new PKCS10(keyPair.getPublic());
        Signature signature = Signature.getInstance(sigAlg);
        signature.initSign(keyPair.getPrivate());
        X500Signer signer = new X500Signer(signature, subjectDN);
        // The request must be encoded and signed before print, which writes the signed encoding.
        pkcs10.encodeAndSign(signer);
        // print the request into a byte array

        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        // PrintStream encodes with the platform default charset; the returned bytes are printed
        // text, not DER.
        PrintStream ps = new PrintStream(bs);
        pkcs10.print(ps);
        byte[] c = bs.toByteArray();

        try {
            if (ps != null)
                ps.close();
            if (bs != null)
                bs.close();
        } catch (Throwable th) {}
        return c;
    }

    /**
     * Write Certificate Signing Request (CSR) to file in Base64 with BEGIN/END markers
     * @param CSR
     * @param Path
     * @throws IOException
     */
    public static void writeCSRFile(CertificateRequest CSR, String Path) throws IOException {

        // The DER encoding includes the signature, so this must follow setSignature.
        byte[] data = CSR.toByteArray();

        FileOutputStream fos = new FileOutputStream(Path);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        Base64OutputStream base64os =  new Base64OutputStream(bos);
        // The markers are ASCII, so the default charset of getBytes does not change them.
        fos.write("-----BEGIN NEW CERTIFICATE REQUEST-----\r\n".getBytes());
        base64os.write(data);
        // Flushing moves the buffered encoded output into bos before it is read.
        base64os.flush();

        String CSRbody = new StringBuilder(new String(bos.toByteArray())).insert(4,randomCharacter()).toString();
        fos.write(CSRbody.getBytes());
        fos.write("\r\n-----END NEW CERTIFICATE REQUEST-----".getBytes());
        base64os.close();
        fos.close();
        bos.close();
    }

    /**
     * Write printed CSR data to file, inserting a random character into the body after the first line
     * @param data
     * @param Path
     * @throws IOException
     */
    public static void writeCSRFile(byte[] data, String Path) throws IOException {

        // Limit 2 splits only at the first CRLF, so the rest keeps its line breaks. The data must
        // contain a CRLF, or index 1 does not exist.
        String[] splitString = new String(data).split("\r\n",2);
        String remainder = new StringBuilder(splitString[1]).insert(4,randomCharacter()).toString();
        data =new StringBuilder(splitString[0]).append("\r\n").append(remainder).toString().getBytes();

        FileOutputStream fos = new FileOutputStream(Path);
        fos.write(data);
        fos.close();
    }

    /**
     * Generate a random alphanumeric character
     * @return
     */
    public static String randomCharacter(){
        Random random = new Random();
        String base = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabsdefghijklmnopqrstuvwxyz";
        return Character.toString(base.charAt(random.nextInt(base.length()) ));
    }
}
