package lorlaTix.token;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.KeyPair;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.objects.RSAPublicKey;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

/*
 * @description : Token
 * =====================
 * Extend iaik.pkcs.pkcs11.Token for class by
 * one of iaik PKCS library
 */


public class Token extends iaik.pkcs.pkcs11.Token {

    /**
     * One session per Token, shared by every method. It stays null if opening fails, and every
     * later call then throws NullPointerException.
     */
    private Session TokenSession;

    public Token (Slot SlotWithToken) {

        super(SlotWithToken);
        try {

            // Opened as a read-write session so that key generation with KeepInToken and
            // CreateObject can store objects.
            TokenSession = super.openSession(true,true,null,null);
        } catch (TokenException e) {
            e.printStackTrace();
        }
    }

    /**
     * Authentication with Token PIN.
     * If PIN is correct
     * ================================
     * return : Null
     * If login fails
     * =================================================
     * return : the error message of the token exception
     * @param InputPin
     * @return
     */

    public String Authentication(String InputPin) {

        try {

            // true logs in as the normal user, not the security officer.
            TokenSession.login(true,InputPin.toCharArray());
            return null;

        } catch (TokenException e) {
            // Failure is reported by value: null means success, so callers must test for null, not
            // for an exception.
            return  e.getMessage();
        }

    }

    /**
     * Generate Asymmetric key Pair:
     *
     * @param KeyAlias User friendly key name
     * @param KeySizeBit key size
     * @param KeepInToken
     * @return
     * @throws TokenException
     * @throws NoSuchAlgorithmException
     */
    public KeyPair GenerateKey(String KeyAlias, Integer KeySizeBit, boolean KeepInToken) throws TokenException, NoSuchAlgorithmException {

        //Build Public Key Template
        RSAPublicKey PublicKeyTemplate = new RSAPublicKey();
        // Attributes left unset in these templates are chosen by the token.
        PublicKeyTemplate.getModulusBits().setLongValue(KeySizeBit.longValue());

        //Generate ID from KeyAlias
        MessageDigest md = MessageDigest.getInstance("SHA1");
        // The ID is the SHA-1 of the alias in the default charset, so one alias always yields the
        // same 20-byte ID. This links the public key, the private key and the imported
        // certificate. Reusing an alias gives different keys the same ID.
        md.update(KeyAlias.getBytes());
        byte[] digestByte = md.digest();

        //Assign Attribute
        byte[] PublicExponentBytes = {1, 0, 1};

        // Big-endian {1,0,1} is 65537.
        PublicKeyTemplate.getPublicExponent().setByteArrayValue(PublicExponentBytes);
        PublicKeyTemplate.getVerify().setBooleanValue(Boolean.TRUE);
        PublicKeyTemplate.getEncrypt().setBooleanValue(java.lang.Boolean.TRUE);
        // false makes a session object that disappears when the session closes.
        PublicKeyTemplate.getToken().setBooleanValue(KeepInToken);
        PublicKeyTemplate.getId().setByteArrayValue(digestByte);
        PublicKeyTemplate.getLabel().setCharArrayValue(KeyAlias.toCharArray());

        // Build Private Key Template
        RSAPrivateKey PrivateKeyTemplate = new RSAPrivateKey();
        // A private key needs a logged-in session before it can be found or used.
        PrivateKeyTemplate.getPrivate().setBooleanValue(java.lang.Boolean.TRUE);
        PrivateKeyTemplate.getSign().setBooleanValue(java.lang.Boolean.TRUE);
        PrivateKeyTemplate.getDecrypt().setBooleanValue(java.lang.Boolean.TRUE);
        PrivateKeyTemplate.getToken().setBooleanValue(KeepInToken);
        PrivateKeyTemplate.getId().setByteArrayValue(digestByte);
        PrivateKeyTemplate.getLabel().setCharArrayValue(KeyAlias.toCharArray());

        // RSA-KeyPairGenerator Mechanism
        return TokenSession.generateKeyPair(Mechanism.RSA_PKCS_KEY_PAIR_GEN,PublicKeyTemplate,PrivateKeyTemplate);

    }

    /**
     * Sign Signature when RSAPrivateKey has located on Token
     * @param DataBytes
     * @param SignatureKey
     * @return
     * @throws TokenException
     */

    public byte[] SignSignature(byte[] DataBytes,RSAPrivateKey SignatureKey) throws TokenException {

        // The mechanism hashes inside the token, so DataBytes is the raw message, not a digest.
        Mechanism SignatureMechanism = Mechanism.SHA512_RSA_PKCS;
        // signInit and sign must run back to back; the session is shared, so concurrent callers
        // interleave operations.
        TokenSession.signInit(SignatureMechanism,SignatureKey);
        return TokenSession.sign(DataBytes);
    }

    /**
     * Import certificate to Token
     * @param KeyAlias
     * @param KeepInToken
     * @param Cert
     * @return
     * @throws TokenException
     * @throws CertificateEncodingException
     * @throws NoSuchAlgorithmException
     */
    public X509PublicKeyCertificate ImportCertificate(String KeyAlias, boolean KeepInToken, X509Certificate Cert) throws TokenException, CertificateEncodingException, NoSuchAlgorithmException {

        X509PublicKeyCertificate CertTemplate = new X509PublicKeyCertificate();

        //Generate ID from KeyALias
        MessageDigest md = MessageDigest.getInstance("SHA1");
        md.update(KeyAlias.getBytes());
        byte[] digestByte = md.digest();

        CertTemplate.getPrivate().setBooleanValue(false);
        CertTemplate.getToken().setBooleanValue(KeepInToken);
        CertTemplate.getLabel().setCharArrayValue(KeyAlias.toCharArray());
        CertTemplate.getId().setByteArrayValue(digestByte);
        CertTemplate.getValue().setByteArrayValue(Cert.getEncoded());
        // Subject and issuer are stored as name strings in the default charset, not as DER.
        CertTemplate.getSubject().setByteArrayValue(Cert.getSubjectDN().getName().getBytes());
        // toByteArray is two's complement, so a serial with its top bit set gains a leading zero
        // byte.
        CertTemplate.getSerialNumber().setByteArrayValue(Cert.getSerialNumber().toByteArray());
        CertTemplate.getIssuer().setByteArrayValue(Cert.getIssuerDN().getName().getBytes());

        return (X509PublicKeyCertificate)CreateObject(CertTemplate);
    }

    /**
     * CreateObject(iaik.pkcs.pkcs11.objects.Object ObjectTemplate)
     * for Import Object to Token
     * @param ObjectTemplate
     * @return
     * @throws TokenException
     */
    public iaik.pkcs.pkcs11.objects.Object CreateObject(iaik.pkcs.pkcs11.objects.Object ObjectTemplate) throws  TokenException {

        return TokenSession.createObject(ObjectTemplate);
    }

    /**
     * Read X509Certificate object from Token
     * @return
     */
    public ArrayList<X509Certificate> getCertificate() {

        ArrayList<X509Certificate> cert = new ArrayList<X509Certificate>();
        // An empty template matches every certificate object the session can see.
        X509PublicKeyCertificate TempCert = new X509PublicKeyCertificate();

        try {
            TokenSession.findObjectsInit(TempCert);
            // At most 10 certificates are read. A token or parse error ends the loop, keeping
            // those already added, so the list is never null.
            iaik.pkcs.pkcs11.objects.Object[] FoundCert = TokenSession.findObjects(10);
            if (FoundCert.length > 0) {
                for (int i = 0; i < FoundCert.length; i++) {
                    X509PublicKeyCertificate foundCert = (X509PublicKeyCertificate) FoundCert[i];
                    CertificateFactory certFac = CertificateFactory.getInstance("X.509");
                    byte[] encCert = foundCert.getValue().getByteArrayValue();
                    cert.add((X509Certificate) certFac.generateCertificate(new ByteArrayInputStream(encCert)));
                }
            }
        }catch (TokenException ex) {

        } catch (CertificateException ex) {

        } finally {
            try {
                // A search must be finalized before another one can start on this session.
                TokenSession.findObjectsFinal();
            } catch (TokenException ex) {

            }
        }
        return cert;

    }

    /**
     * FindObject(iaik.pkcs.pkcs11.objects.Object ObjectTemplate)
     * Search object on token
     * @return matchingObject : maximum object can be found is 80.
     * @return iaik.pkcs.pkcs11.objects.Object[]
     * @return null : If can not find any matching object
     * @throws TokenException
     */
    public iaik.pkcs.pkcs11.objects.Object[] FindObject(iaik.pkcs.pkcs11.objects.Object ObjectTemplate) throws TokenException {
        // Results beyond 80 are not returned.
        Integer MAX_Find_Object = 80;
        TokenSession.findObjectsInit(ObjectTemplate);
        iaik.pkcs.pkcs11.objects.Object[] matchingObjects;
        try {
            matchingObjects = TokenSession.findObjects(MAX_Find_Object);
        } finally {
            // Runs even if findObjects throws, so the next search can start.
            TokenSession.findObjectsFinal();
        }
        // An empty result returns null rather than an empty array.
        if(matchingObjects.length > 0) {
            return matchingObjects;
        }else {
            return null;
        }
    }

    /**
     * getManufacture(): extend getTokenInfo from PKCS iaik library to read ID of manufacture
     * @return
     */
    public String getManufacture() {
        try {
            return super.getTokenInfo().getManufacturerID();
        } catch (TokenException e) {
            // null means the token info could not be read.
            return null;
        }
    }

    /**
     * getSerialNumber(): read serial token for identify
     * @return
     */
    public String getSerialNumber() {
        try{
            return super.getTokenInfo().getSerialNumber();
        } catch (TokenException e) {
            return null;
        }
    }

    public void LogoutSession() {
        try {
            TokenSession.logout();
        } catch (TokenException e) {

        }
    }

    /**
     * getNewPin(String tokenNo): Generate a new random PIN, one digit for each character of the Token S/N
     * @param tokenNo
     * @return
     */
    public static String getNewPin(String tokenNo) {
        String NewPin = "";
        SecureRandom random = new SecureRandom();
        for(int i=0;i<tokenNo.length();i++) {
            // Each pass appends one decimal digit, so the PIN length equals the serial length:
            // "AB12" gives four digits, and an empty serial gives an empty PIN.
            NewPin += random.nextInt(10);
        }
        return NewPin;
    }

    /**
     * IsUserPinLock(): To check PIN was lock or not
     * @return
     */
    public boolean IsUserPinLock() {
        try {
            return super.getTokenInfo().isUserPinLocked();
        }catch (TokenException e) {
            // An unreadable token is reported as locked.
            return true;
        }
    }

}
