/*
 * Makes RSA keys and X.509 certificates for the tests with Bouncy Castle. ca makes a self-signed
 * CA certificate. user issues a certificate from such a CA with a policy OID and, when an SSN is
 * given, an otherName that holds a VID. caID derives the ID the gateway uses for a CA. Both
 * builders finish in sign, which signs with SHA256withRSA and converts the result to a JCA
 * certificate, and a shared serial counter gives each certificate made in a run its own number.
 */
package com.lordara.moasign;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HexFormat;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.OtherName;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** Test certificates made with bcpkix: CAs, and user certificates with a policy OID and a VID. */
public class TestCerts {

    private static final long DAY = 24L * 60 * 60 * 1000;
    /**
     * Seeded from the clock and incremented for each certificate, so serials differ within one
     * run.
     */
    private static long serial = System.currentTimeMillis();

    public static KeyPair keyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // 2048-bit RSA; each call generates a fresh pair.
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    public static X509Certificate ca(String cn, KeyPair key) throws Exception {
        // Issuer and subject are the same name, and the certificate is signed with its own key, so
        // it is self-signed.
        X500Name name = new X500Name("CN=" + cn);
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(serial++),
            new Date(System.currentTimeMillis() - DAY), new Date(System.currentTimeMillis() + DAY), name, key.getPublic());
        // basicConstraints is marked critical with CA set to true, and key usage allows
        // keyCertSign and cRLSign, so a path validator can accept the certificate as an issuer.
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
        return sign(builder, key.getPrivate());
    }

    /**
     * A user certificate issued by ca with the policy OID and, for ssn, the identifyData otherName
     * whose VID is SHA-256(SHA-256(DER SEQUENCE { ssn, random })); validDays below 0 gives an
     * expired certificate.
     */
    public static X509Certificate user(X509Certificate ca, PrivateKey caKey, PublicKey key, String policyOid,
                                       String ssn, byte[] random, int validDays) throws Exception {
        long now = System.currentTimeMillis();
        // notBefore is two days back and notAfter is now plus validDays days. So -1 gives a
        // certificate that expired a day ago, and 30 gives one valid for a month. validDays * DAY
        // is computed in long because DAY is long.
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(ca, BigInteger.valueOf(serial++),
            new Date(now - 2 * DAY), new Date(now + validDays * DAY), new X500Name("CN=홍길동"), key);
        builder.addExtension(Extension.certificatePolicies, false,
            new CertificatePolicies(new PolicyInformation(new ASN1ObjectIdentifier(policyOid))));
        if (ssn != null) {
            // The VID input is the DER of SEQUENCE { PrintableString ssn, BIT STRING random }.
            byte[] content = new DERSequence(new ASN1Encodable[] {
                new DERPrintableString(ssn), new DERBitString(random) }).getEncoded();
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // digest resets the MessageDigest, so one instance can hash twice: the SHA-256 of
            // content is hashed again to give the VID.
            DERSequence vid = new DERSequence(new ASN1Encodable[] {
                new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256), new DEROctetString(md.digest(md.digest(content))) });
            ASN1ObjectIdentifier identifyData = new ASN1ObjectIdentifier("1.2.410.200004.10.1.1");
            // userInfo pairs the ".1" branch of identifyData with the VID sequence. Below, it is
            // wrapped in a further SEQUENCE next to the UTF-8 name.
            DERSequence userInfo = new DERSequence(new ASN1Encodable[] { identifyData.branch("1"), vid });
            DERSequence data = new DERSequence(new ASN1Encodable[] {
                new DERUTF8String("홍길동"), new DERSequence(userInfo) });
            // The block goes into a non-critical subjectAlternativeName as a single otherName of
            // type identifyData. With ssn null, no subjectAlternativeName is added at all.
            builder.addExtension(Extension.subjectAlternativeName, false,
                new GeneralNames(new GeneralName(GeneralName.otherName, new OtherName(identifyData, data))));
        }
        return sign(builder, caKey);
    }

    /** the CA id that the gateway sends for a known CA: uppercase hex SHA-1 of the DER */
    public static String caID(X509Certificate cert) throws Exception {
        // The ID is 40 uppercase hex characters, because SHA-1 gives 20 bytes. MOASignServerTest
        // sends it in lowercase and still expects ca1 to come back in this form.
        return HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("SHA-1").digest(cert.getEncoded()));
    }

    private static X509Certificate sign(X509v3CertificateBuilder builder, PrivateKey key) throws Exception {
        return new JcaX509CertificateConverter().getCertificate(
            builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(key)));
    }
}
