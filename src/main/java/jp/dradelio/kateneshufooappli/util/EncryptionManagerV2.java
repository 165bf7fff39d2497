/*
 * Encrypts and decrypts strings with a key kept in the Android KeyStore under a caller-chosen
 * alias, using one cached manager per alias. The constructor creates the key on first use: an AES
 * key on API 23 and above, otherwise an RSA key pair. encrypt and decrypt look the key up on each
 * call and choose AES/CBC or RSA by the key's type. For AES, encrypt stores the cipher's IV in
 * default SharedPreferences under KEY_IV_PARAMETER plus the alias, and decrypt reads it back from
 * there.
 */
package jp.dradelio.kateneshufooappli.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Calendar;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.security.auth.x500.X500Principal;

/**
 * Android KeyStoreで暗号化・復号化を行います。
 * エイリアス単位でkeyStoreに保管したAES鍵（API 23未満の端末はRSA鍵）にて暗号化を行います。
 */
public class EncryptionManagerV2 {

    /**
     * Cache keyed by alias. The context passed on the first call for an alias is the one whose
     * application context is kept.
     */
    private static HashMap<String, EncryptionManagerV2> mInstances = new HashMap<>();

    private static final String ENCRYPT_PROVIDER = "AndroidKeyStore";
    private static final String ENCRYPT_LEGACY_ALGORITHM = "RSA/ECB/PKCS1Padding";
    private static final String ENCRYPT_ALGORITHM = "AES/CBC/PKCS7Padding";
    private static final String KEY_IV_PARAMETER = "KEY_IV_PARAMETER";

    private String mAlias;
    private Context mContext;
    private KeyStore mKeyStore;

    private SharedPreferences mPref;

    public static EncryptionManagerV2 getInstance(Context context, String alias) {
        if (mInstances.containsKey(alias)) {
            return mInstances.get(alias);
        }
        EncryptionManagerV2 manager = new EncryptionManagerV2(context, alias);
        mInstances.put(alias, manager);
        return manager;
    }

    private EncryptionManagerV2(Context context, String alias) {
        // Holding the application context keeps the caller's activity from being referenced by the
        // static cache.
        mContext = context.getApplicationContext();
        this.mAlias = alias;

        // IV保管のためにPreferencesにも保存する
        mPref = PreferenceManager.getDefaultSharedPreferences(mContext);

        try {
            mKeyStore = KeyStore.getInstance(ENCRYPT_PROVIDER);
            // The AndroidKeyStore must be loaded, here with a null parameter, before it can be
            // queried.
            mKeyStore.load(null);

            // An existing key under this alias is reused, so its type stays whatever the API level
            // chose when it was first created.
            if (!mKeyStore.containsAlias(mAlias)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    createAESKey();
                } else {
                    createRSAKey();
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private void createAESKey() {
        try {
            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ENCRYPT_PROVIDER);
            // Randomized encryption makes the KeyStore pick a fresh IV for every encryption.
            // encrypt therefore cannot supply an IV and must save cipher.getIV() instead.
            keyGenerator.init(new KeyGenParameterSpec.Builder(
                    mAlias,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .setRandomizedEncryptionRequired(true)
                    .build());

            keyGenerator.generateKey();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private void createRSAKey() {
        //RSA鍵を作成
        try {
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, ENCRYPT_PROVIDER);
            keyPairGenerator.initialize(createKeyPairGeneratorSpec());
            keyPairGenerator.generateKeyPair();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private KeyPairGeneratorSpec createKeyPairGeneratorSpec() {
        // 公開鍵の有効期限取得
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        // The certificate is valid from now until 100 years from now.
        end.add(Calendar.YEAR, 100);

        // KeyPairGeneratorSpecを生成
        return new KeyPairGeneratorSpec.Builder(mContext)
                .setAlias(mAlias)
                .setSubject(new X500Principal(String.format("CN=%s", mAlias)))
                .setSerialNumber(BigInteger.valueOf(100000))
                .setStartDate(start.getTime())
                .setEndDate(end.getTime())
                .build();
    }

    /**
     * 暗号化（エイリアスにて保管された鍵にて暗号化）
     *
     * @param data エンコード対象文字列
     * @return 暗号化した文字列
     */
    public String encrypt(String data) {
        if (data == null) return null;

        try {
            byte[] encodedData;
            Cipher cipher;
            // For an RSA alias this returns the private key rather than a SecretKey, so the else
            // branch takes the public key from the certificate instead.
            Key secretKey = mKeyStore.getKey(mAlias, null); // エイリアスに対する秘密鍵を取得します
            if (secretKey instanceof SecretKey) {
                cipher = Cipher.getInstance(ENCRYPT_ALGORITHM);
                cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            } else {
                PublicKey publicKey = mKeyStore.getCertificate(mAlias).getPublicKey();
                cipher = Cipher.getInstance(ENCRYPT_LEGACY_ALGORITHM);
                cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            }
            // getBytes uses the platform default charset, and decrypt's new String uses the same
            // default. With RSA/PKCS1 the input must fit in one block, the key size in bytes minus
            // 11. Longer input throws and surfaces as a RuntimeException.
            encodedData = cipher.doFinal(data.getBytes());

            // CBC用のIVをBase64で保存
            if(ENCRYPT_ALGORITHM.equals(cipher.getAlgorithm())) {
                // getAlgorithm returns the transformation string, so only the AES branch saves an
                // IV. Each call overwrites the previous IV stored for this alias.
                mPref.edit()
                        .putString(KEY_IV_PARAMETER + mAlias, Base64.encodeToString(cipher.getIV(), Base64.DEFAULT))
                        .apply();
            }

            // Encoded as URL-safe, unwrapped Base64, so decrypt must decode with the same flags.
            return Base64.encodeToString(encodedData, Base64.NO_WRAP | Base64.URL_SAFE);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 復号化（エイリアスにて保管された秘密鍵にて復号化）
     *
     * @param data 暗号化された文字列
     * @return 復号化した文字列
     */
    public String decrypt(String data) {
        if (data == null) return null;
        try {
            byte[] encryptBytes;
            Cipher cipher;
            Key key = mKeyStore.getKey(mAlias, null);
            if (key instanceof SecretKey) {
                cipher = Cipher.getInstance(ENCRYPT_ALGORITHM);
                // Uses the IV stored by the latest encrypt for this alias. If no IV is stored, the
                // decode throws and the catch returns null.
                cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(Base64.decode(mPref.getString(KEY_IV_PARAMETER + mAlias, null), Base64.DEFAULT)));
            } else {
                PrivateKey embeddedKeyStorePrivateKey = (PrivateKey) mKeyStore.getKey(mAlias, null);
                cipher = Cipher.getInstance(ENCRYPT_LEGACY_ALGORITHM);
                cipher.init(Cipher.DECRYPT_MODE, embeddedKeyStorePrivateKey);
            }
            encryptBytes = cipher.doFinal(Base64.decode(data, Base64.NO_WRAP | Base64.URL_SAFE));
            return new String(encryptBytes);
        } catch(Exception e) {
            // Any failure, such as a wrong key, a bad IV or malformed input, yields null here,
            // whereas encrypt throws.
            return null;
        }
    }
}
