/*
 * Singleton helper for license handling. analyse splits a license line into a
 * LicensingInformationModel and rejects it unless product, version and host match this device, and
 * verifySignature then checks the signed part with SHA1withRSA against a hard-coded RSA public
 * key. It can also generate a 1024-bit RSA key pair, store each key as a serialized modulus and
 * exponent, and read the private key back. It encrypts and decrypts strings with AES keyed from a
 * password hash and posts export events on the bus.
 */
package com.pelvaria.licensing.utils;

import android.util.Base64;
import android.util.Log;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.R;
import com.pelvaria.licensing.api.bus.BusProvider;
import com.pelvaria.licensing.api.bus.events.GetExportsEvent;
import com.pelvaria.licensing.api.bus.events.SetExportsEvent;
import com.pelvaria.licensing.model.LicensingInformationModel;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class LicensingUtils {

    /**
     * Created eagerly when the class loads, so getInstance always returns this same object.
     */
    private static final LicensingUtils instance = new LicensingUtils();
    private LicensingUtils() {
        super();
    }
    public static LicensingUtils getInstance() {
        return instance;
    }

    public boolean mKudoMessageLocked = false;

    /**
     * Builds the RSA public key on every call from a fixed modulus and exponent 65537. It returns
     * null if the RSA factory or key spec fails, since both checked exceptions are only printed.
     */
    public PublicKey getPublicKey() {
        java.math.BigInteger bigIntegerModulus = new java.math.BigInteger("128873726443871878015552096346421363844395339607270214319502048050471636234772610014486230903539244457099890750565341777963113734667301224975093844581126242456151778472825022467713667178046922870310171049902282449159129582142526850984365037196717141285683073171738398827022258926467098929422089293204380794901");
        java.math.BigInteger bigIntegerExponent = new java.math.BigInteger("65537");
        java.security.spec.RSAPublicKeySpec rsaPublicKeySpec = null;
        java.security.PublicKey publicKey = null;
        try {
            rsaPublicKeySpec = new java.security.spec.RSAPublicKeySpec(bigIntegerModulus, bigIntegerExponent);
            java.security.KeyFactory keyFactory = java.security.KeyFactory.getInstance("RSA");
            publicKey = keyFactory.generatePublic(rsaPublicKeySpec);
        } catch (java.security.NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (java.security.spec.InvalidKeySpecException e) {
            e.printStackTrace();
        }
        return publicKey;
    }

    /**
     * Reads the private key from the path given by hostUtils, expecting two serialized
     * BigIntegers, modulus then private exponent, in the order saveToFile writes them. It returns
     * null when the file cannot be opened or holds the wrong class or spec. An IOException from
     * readObject still propagates after the stream is closed.
     */
    public PrivateKey getPrivateKey() throws IOException {
        //private.key 파일 위치
        String filePath = CFxApplication.GetApplication().hostUtils().getPrivateKeyPath();
        ObjectInputStream inputStream = null;
        try {
            FileInputStream fileInputStream = new FileInputStream(filePath);
            inputStream = new ObjectInputStream(new BufferedInputStream(fileInputStream));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Without this return the finally block below would call close on a null stream.
        if (inputStream == null) {
            return null;
        }

        try {
            // Order matters: the first object must be the modulus and the second the exponent, or
            // generatePrivate builds a different key.
            java.math.BigInteger m = (java.math.BigInteger) inputStream.readObject();
            java.math.BigInteger e = (java.math.BigInteger) inputStream.readObject();

            RSAPrivateKeySpec rsaPrivateKeySpec = new RSAPrivateKeySpec(m, e);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PrivateKey privateKey = keyFactory.generatePrivate(rsaPrivateKeySpec);
            return privateKey;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Creates public.key and private.key in the given directory from a fresh 1024-bit RSA pair. It
     * stores only modulus and exponent, obtained by converting each key to its spec. It throws if
     * the path is not a directory and returns false on checked failures.
     */
    public boolean generateKeys(File outputDirectory) throws IOException {
        if (!outputDirectory.isDirectory()) {
            throw new IOException("Is no directory.");
        }
        File publicKeyFile = new File(outputDirectory, "public.key");
        File privateKeyFile = new File(outputDirectory, "private.key");

        // Existing files are never overwritten: a directory holding either file, even only one of
        // them, makes this return false.
        if (publicKeyFile.exists() || privateKeyFile.exists()) {
            return false;
        }
        KeyPairGenerator keyPairGenerator = null;
        try {
            keyPairGenerator = KeyPairGenerator.getInstance("RSA");
            keyPairGenerator.initialize(1024);
            KeyPair keyPair = keyPairGenerator.genKeyPair();
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");

            RSAPublicKeySpec rsaPublicKeySpec = keyFactory.getKeySpec(keyPair.getPublic(), RSAPublicKeySpec.class);
            RSAPrivateKeySpec rsaPrivateKeySpec = keyFactory.getKeySpec(keyPair.getPrivate(), RSAPrivateKeySpec.class);

            // public.key is written before private.key, each as modulus then exponent.
            saveToFile(outputDirectory, "public.key", rsaPublicKeySpec.getModulus(), rsaPublicKeySpec.getPublicExponent());
            saveToFile(outputDirectory, "private.key", rsaPrivateKeySpec.getModulus(), rsaPrivateKeySpec.getPrivateExponent());
            return true;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Writes the modulus then the exponent as serialized BigIntegers into a file this call creates
     * itself. It returns false without writing when the file already existed or createNewFile
     * fails. Any error while writing is rethrown as an IOException, and the stream is closed in
     * every case.
     */
    private boolean saveToFile(File directory, String fileName, BigInteger mod, BigInteger exp) throws IOException {
        File file = new File(directory, fileName);

        boolean created = false;
        if (!file.exists()) {
            created = file.createNewFile();
        }

        if (!created) {
            return created;
        }

        FileOutputStream fileOutputStream = new FileOutputStream(file);
        ObjectOutputStream objectOutputStream = new ObjectOutputStream(new BufferedOutputStream(fileOutputStream));
        try {
            BigInteger bigInteger1 = new BigInteger(mod.toString());
            BigInteger bigInteger2 = new BigInteger(exp.toString());
            mod.compareTo(bigInteger1);
            exp.compareTo(bigInteger2);

            objectOutputStream.writeObject(mod);
            objectOutputStream.writeObject(exp);
            objectOutputStream.flush();
        } catch (Exception e) {
            throw new IOException("Unexpected error", e);
        } finally {
            objectOutputStream.close();
        }
        return true;
    }

    /**
     * Decodes sig as Base64 with flag 2, Android's NO_WRAP. It checks it against the license line
     * with the signature part removed, so a null model returns false and a valid result depends on
     * analyse having filled both license and sig.
     */
    public boolean verifySignature(final LicensingInformationModel licensingInformation) {
        if (licensingInformation == null) {
            return false;
        }
        byte[] xmlDecoded = Base64.decode(licensingInformation.sig, 2);
        String xml = licensingInformation.generateLicenseWithoutSignature();
        return verifySignature(xml, xmlDecoded);
    }

    /**
     * Verifies SHA1withRSA over the bytes of data against getPublicKey. Those bytes use the
     * platform default charset, so the signed text must encode the same way. A malformed signature
     * raises SignatureException and so returns false, like the other checked failures.
     */
    public boolean verifySignature(String data, byte[] signature) {
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            PublicKey publickey = getPublicKey();
            sig.initVerify(publickey);
            sig.update(data.getBytes());

            boolean result = sig.verify(signature);
            return result;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (SignatureException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static final int oldLicenseInfoLength = 14;
    // Parses a license string and checks it against this product, version and host
    public LicensingInformationModel analyse(String licenseStr) {
        // A null licenseStr throws here, outside the try block. A line with leading whitespace
        // yields an empty first element and shifts every index below by one.
        String[] licenseInformation = licenseStr.split("\\s+");
        // Needs 12 tokens normally and 14 for product 5, where platforms spans three tokens.
        // Tokens 0 and 1 are never read, and tokens past licinfolength - 1 are ignored.
        int licinfolength = 12;
        if (CFxApplication.GetApplication().getProduct() == 5) {
            licinfolength = 14;
        }
        if (licenseInformation.length < licinfolength) {
            return null;
        }
        try {
            LicensingInformationModel licensingInformation = new LicensingInformationModel();

            licensingInformation.productNr = licenseInformation[2];
            licensingInformation.versionNr = licenseInformation[3];
            licensingInformation.expireDate = licenseInformation[4];
            // Each substring drops a fixed-length prefix from its token: 4 characters here, 7 for
            // the host, and 8 for options and disable. A token shorter than its prefix throws and
            // is turned into null by the catch below.
            licensingInformation.expireSubsciptDate = licenseInformation[5].substring(4);
            licensingInformation.maxInstalls = licenseInformation[6];
            licensingInformation.hostId = licenseInformation[7].substring(7);
            if (CFxApplication.GetApplication().getProduct() == 5) {
                licensingInformation.platforms = licenseInformation[8] + " " + licenseInformation[9] + " " + licenseInformation[10];
            } else
                licensingInformation.platforms = licenseInformation[8];
            // The last three fields are indexed from licinfolength, not the array length: options,
            // disable and sig sit at indexes 11, 12 and 13 for product 5 and at 9, 10 and 11
            // otherwise.
            licensingInformation.options = licenseInformation[licinfolength - 3].substring(8);
            licensingInformation.disable = licenseInformation[licinfolength - 2].substring(8);
            // Strips 5 leading characters and 1 trailing character from the signature token,
            // matching the 7 characters generateLicenseWithoutSignature removes together with the
            // separator.
            licensingInformation.sig = licenseInformation[licinfolength - 1].substring(5, licenseInformation[licinfolength - 1].length() - 1);

            licensingInformation.license = licenseStr;
            // The expected product is "gde_" plus the resource integer in octal. For example, a
            // value of 10 gives "gde_12", and a license naming the decimal form would be rejected.
            String productGdeTmp = "gde_" + Integer.toOctalString(CFxApplication.GetApplication().getResources().getInteger(R.integer.id_gde_touch));

            if (licensingInformation.productNr.compareTo(productGdeTmp) != 0) {
                return null;
            }

            // The version must equal "11.0" exactly, the same productVersion the request models
            // send.
            if (licensingInformation.versionNr.compareTo("11.0") != 0) {
                return null;
            }
            String hostid = CFxApplication.GetApplication().hostUtils().getHostId();
            // Binds the license to this device: its host field must match hostUtils().getHostId()
            // exactly.
            if (licensingInformation.hostId.compareTo(hostid) != 0) {
                return null;
            }
            return licensingInformation;
        } catch (Exception e) {
            Log.e("LicensingUtils", "LicensingInformationModel analyse(String license)", e);
            return null;
        }
    }

    /**
     * Uses the bare "AES" transformation, so mode and padding are the provider's defaults. The
     * input bytes use the platform default charset. The result is Base64 with NO_WRAP, or null on
     * any failure.
     */
    public static String encrypt(String input, String key) {
        byte[] crypted = null;
        try {
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, getKey(key));
            crypted = cipher.doFinal(input.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return Base64.encodeToString(crypted, 2);
    }

    public static String decrypt(String output, String key) {
        if (output == null) {
            return output;
        }
        // Base64 decoding happens outside the try block, so malformed input throws
        // IllegalArgumentException to the caller instead of returning null.
        byte[] xmlDecoded = Base64.decode(output, 2);
        byte[] output2 = null;
        try {
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, getKey(key));
            output2 = cipher.doFinal(xmlDecoded);
            // The bytes become a String in the default charset, matching how encrypt read its
            // input.
            return new String(output2);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // AES key from the first 128 bits of the SHA-256 hash of the password
    public static SecretKeySpec getKey(String password)
            throws UnsupportedEncodingException, NoSuchAlgorithmException {
        // Truncating the SHA-256 digest to 16 bytes always gives a 128-bit key whatever the
        // password length. The same password always yields the same key, so encrypt and decrypt
        // must receive identical key strings.
        byte[] passwordBytes = password.getBytes("UTF-8");
        byte[] keyBytes = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(
                passwordBytes), 16);

        SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
        return key;
    }

    /**
     * Posts a new GetExportsEvent on the shared bus and returns at once; this class does no export
     * work itself.
     */
    public void checkExports() {
        BusProvider.getInstance().post(new GetExportsEvent());
    }

    /**
     * Posts a new SetExportsEvent on the same bus, also returning immediately.
     */
    public void updateExports() {
        BusProvider.getInstance().post(new SetExportsEvent());
    }
}
