/*
 * Keeps string preferences in a private SharedPreferences file named "preferences" and stores each
 * value as Base64 text of its RSA ciphertext. put encrypts with the public key from the keystore
 * entry's certificate, get decrypts with that entry's private key, and remove deletes the stored
 * value without touching the keystore. Both cipher paths open the AndroidKeyStore and call
 * createKeyIfAbsent first, so the key pair is created lazily on first use and found again under
 * keyAlias. Any failure inside encrypt or decrypt comes back as an empty string instead of an
 * exception.
 */
package io.dorrolor.stickery.crypto;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;

import io.dorrolor.stickery.StickeryApp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.security.auth.x500.X500Principal;

// stores string preferences RSA encrypted using a key pair that is
// persisted to the Android keystore
public class Prefs
{
    // @TargetApi needed to suppress compile warning.
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private static void createKeyIfAbsent(KeyStore androidKeyStore, Context appContext)
    {
        try
        {
            // A pair is generated only when the alias is missing, so values already stored stay
            // readable with the same pair.
            if(!androidKeyStore.containsAlias(keyAlias))
            {
                Calendar start = Calendar.getInstance();
                Calendar end = Calendar.getInstance();
                // The pair's self-signed certificate is valid from now for one year.
                end.add(Calendar.YEAR, 1);

                KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(appContext)
                        .setAlias(keyAlias)
                        .setSubject(new X500Principal("CN=Sample Name, O=Android Authority"))
                        .setSerialNumber(BigInteger.ONE)
                        .setStartDate(start.getTime())
                        .setEndDate(end.getTime())
                        .build();

                // Using the AndroidKeyStore provider stores the new pair under the alias, so the
                // generator's result is not kept here.
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
                generator.initialize(spec);
                generator.generateKeyPair();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    private static String decrypt(String encryptedData)
    {
        try
        {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            createKeyIfAbsent(ks, StickeryApp.getAppContext());
            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) ks.getEntry(keyAlias,null);
            Cipher nc = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            nc.init(Cipher.DECRYPT_MODE, privateKeyEntry.getPrivateKey());
            CipherInputStream cipherInputStream = new CipherInputStream(
                    new ByteArrayInputStream(Base64.decode(encryptedData, Base64.DEFAULT)), nc);
            // The stream gives plaintext one byte at a time, and the length is unknown until it
            // ends, so bytes go into a list first and are copied into an array below.
            ArrayList<Byte> values = new ArrayList<>();
            int nextByte;
            while ((nextByte = cipherInputStream.read()) != -1) {
                values.add((byte)nextByte);
            }

            byte[] bytes = new byte[values.size()];
            for(int i = 0; i < bytes.length; i++) {
                bytes[i] = values.get(i);
            }

            return new String(bytes, 0, bytes.length, "UTF-8");
        }
        catch(Exception e)
        {
            // Bad Base64, a replaced key or any other error gives the empty string, so a caller
            // cannot tell a failed read from a stored empty value.
            return "";
        }
    }

    private static String encrypt(String dataClear)
    {
        try
        {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            createKeyIfAbsent(ks, StickeryApp.getAppContext());
            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) ks.getEntry(keyAlias,null);
            RSAPublicKey publicKey = (RSAPublicKey) privateKeyEntry.getCertificate().getPublicKey();
            // Encryption names the AndroidOpenSSL provider, while decryption uses default provider
            // lookup; the transformation must stay the same on both sides for the PKCS#1 padding
            // to be removed.
            Cipher nc = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
            nc.init(Cipher.ENCRYPT_MODE, publicKey);
            ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
            CipherOutputStream cipherOutputStream = new CipherOutputStream(bytesOut, nc);
            cipherOutputStream.write(dataClear.getBytes("UTF-8"));
            // Closing runs the final cipher step into bytesOut, so the array can only be read
            // after this.
            cipherOutputStream.close();
            return Base64.encodeToString(bytesOut.toByteArray(), Base64.DEFAULT);
        }
        catch(Exception e)
        {
            return "";
        }
    }

    public static void remove(String key)
    {
        SharedPreferences prefs = StickeryApp.getAppContext().getSharedPreferences("preferences", 0);
        prefs.edit().remove(key).apply();
    }

    public static String get(String key)
    {
        SharedPreferences prefs = StickeryApp.getAppContext().getSharedPreferences("preferences", 0);
        // A missing key reads as the empty string and is still passed to decrypt.
        String encryptedData = prefs.getString(key, "");
        return decrypt(encryptedData);
    }

    public static void put(String key, String value)
    {
        SharedPreferences prefs = StickeryApp.getAppContext().getSharedPreferences("preferences", 0);
        String encryptedData = encrypt(value);
        // apply updates the in-memory preferences at once and writes to disk in the background.
        prefs.edit().putString(key, encryptedData).apply();
    }

    /**
     * The alias is shared by key creation, encryption and decryption; changing it makes a new
     * pair, and values written under the old alias no longer decrypt.
     */
    private static String keyAlias = "StickeryAppKey";
}
