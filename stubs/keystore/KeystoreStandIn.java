// Stand-in for the device keystore: the JCA providers "AndroidKeyStore" (KeyStore, and an RSA
// KeyPairGenerator that stores its pair under the KeyPairGeneratorSpec's alias) and "AndroidOpenSSL"
// (Cipher RSA/ECB/PKCS1Padding), built on the JDK's RSA. Keys live in memory for the process.
// Install with KeystoreStandIn.install().
package keystore;

import android.security.KeyPairGeneratorSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class KeystoreStandIn extends Provider {

    private static final Map<String, KeyStore.PrivateKeyEntry> entries = new ConcurrentHashMap<>();

    public KeystoreStandIn() {
        super("AndroidKeyStore", 1.0, "Stand-in for the device keystore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyPairGenerator.RSA", Generator.class.getName());
    }

    /** Adds both providers, replacing any installed earlier (e.g. by another Robolectric sandbox's classes). */
    public static void install() {
        Security.removeProvider("AndroidKeyStore");
        Security.removeProvider("AndroidOpenSSL");
        Security.addProvider(new KeystoreStandIn());
        Security.addProvider(new OpenSsl());
    }

    /** "AndroidOpenSSL": its RSA/ECB/PKCS1Padding cipher is the JDK's (SunJCE, PKCS#1 padding by default). */
    public static class OpenSsl extends Provider {
        public OpenSsl() {
            super("AndroidOpenSSL", 1.0, "Stand-in for the device's OpenSSL provider");
            putService(new Service(this, "Cipher", "RSA/ECB/PKCS1Padding", "", null, null) {
                @Override
                public Object newInstance(Object param) throws NoSuchAlgorithmException {
                    return Security.getProvider("SunJCE").getService("Cipher", "RSA").newInstance(param);
                }
            });
        }
    }

    /** The certificate of a stored pair: only its public key is used. */
    static class PublicKeyCertificate extends Certificate {
        private final PublicKey key;

        PublicKeyCertificate(PublicKey key) {
            super("X.509");
            this.key = key;
        }

        @Override public PublicKey getPublicKey() { return key; }
        @Override public byte[] getEncoded() { return key.getEncoded(); }
        @Override public void verify(PublicKey k) { throw new UnsupportedOperationException(); }
        @Override public void verify(PublicKey k, String sigProvider) { throw new UnsupportedOperationException(); }
        @Override public String toString() { return "Stand-in certificate for " + key; }
    }

    public static class Generator extends KeyPairGeneratorSpi {
        private KeyPairGeneratorSpec spec;

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
            spec = (KeyPairGeneratorSpec) params;
        }

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("initialize with a KeyPairGeneratorSpec");
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                rsa.initialize(spec.getKeySize() > 0 ? spec.getKeySize() : 2048);
                KeyPair pair = rsa.generateKeyPair();
                entries.put(spec.getKeystoreAlias(), new KeyStore.PrivateKeyEntry(pair.getPrivate(),
                        new Certificate[] {new PublicKeyCertificate(pair.getPublic())}));
                return pair;
            } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static class Store extends KeyStoreSpi {
        @Override public void engineLoad(InputStream stream, char[] password) { }
        @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
        @Override public boolean engineContainsAlias(String alias) { return entries.containsKey(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(entries.keySet()); }
        @Override public int engineSize() { return entries.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return entries.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public void engineDeleteEntry(String alias) { entries.remove(alias); }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam) {
            return entries.get(alias);
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            KeyStore.PrivateKeyEntry e = entries.get(alias);
            return e == null ? null : e.getPrivateKey();
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            KeyStore.PrivateKeyEntry e = entries.get(alias);
            return e == null ? null : e.getCertificateChain();
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            KeyStore.PrivateKeyEntry e = entries.get(alias);
            return e == null ? null : e.getCertificate();
        }

        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
    }
}
