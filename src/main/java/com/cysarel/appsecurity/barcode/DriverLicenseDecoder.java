package com.cysarel.appsecurity.barcode;

import android.util.Base64;

import com.cysarel.appsecurity.helper.ByteHelper;
import com.cysarel.appsecurity.model.BarcodeResultDriverLicense;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Enumeration;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.spongycastle.asn1.ASN1Integer;
import org.spongycastle.asn1.ASN1Sequence;

public class DriverLicenseDecoder extends BaseDecoder implements IBarcodeDecoder<BarcodeResultDriverLicense> {

    private static final String TAG = "DriverLicenseDecoder";
    private BarcodeResultDriverLicense result;

    private String keyStringOne = "" +
            "MIGXAoGBAP7S4cJ+M2MxbncxenpSxUmBOVGGvkl0dgxyUY1j4FRKSNCIszLFsMNwx2XWXZg8" +
            "H53gpCsxDMwHrncL0rYdak3M6sdXaJvcv2CEePrzEvYIfMSWw3Ys9cRlHK7No0mfrn7bfrQO" +
            "PhjrMEFw6R7VsVaqzm9DLW7KbMNYUd6MZ49nAhEAu3l//ex/nkLJ1vebE3BZ2w==";

    private String keyStringOneB = "" +
            "MGACSwD/POxrX0Djw2YUUbn8+u866wbcIynA5vTczJJ5cmcWzhW74F7tLFcRvPj1tsj3J221" +
            "xDv6owQNwBqxS5xNFvccDOXqlT8MdUxrFwIRANsFuoItmswz+rfY9Cf5zmU=";

    private String keyStringTwo = "" +
            "MIGWAoGBAMqfGO9sPz+kxaRh/qVKsZQGul7NdG1gonSS3KPXTjtcHTFfexA4MkGAmwKeu9Xe" +
            "TRFgMMxX99WmyaFvNzuxSlCFI/foCkx0TZCFZjpKFHLXryxWrkG1Bl9++gKTvTJ4rWk1Rvnx" +
            "Yhm3n/Rxo2NoJM/822Oo7YBZ5rmk8NuJU4HLAhAYcJLaZFTOsYU+aRX4RmoF";

    private String keyStringTwoB = "" +
            "MF8CSwC0BKDfEdHKz/GhoEjU1XP5U6YsWD10klknVhpteh4rFAQlJq9wtVBUc5Dqbsd" +
            "I0w/bga20kODDahmGtASy9fae9dobZj5ZUJEw5wIQMJz+2XGf4qXiDJu0R2U4Kw==";


    @Override
    public BarcodeResultDriverLicense decode(byte[] raw, int len) {
        try {
            String id = new String(raw);
            String[] arrValues = id.split("\\|");
            if (arrValues.length == 12) return processRSAId(arrValues);

            String header = null;
            byte[] headerBytes = Arrays.copyOfRange(raw, 0, 6);
            byte[] main = Arrays.copyOfRange(raw, 6, 134);

            header = ByteHelper.bytesToHex(headerBytes);
            if (header.equals("01e102450000")) return decryptStuff(main, getPublicKey(keyStringOne, StandardCharsets.UTF_8));
            return decryptStuff(main, getPublicKey(keyStringTwo, StandardCharsets.UTF_8));

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private BarcodeResultDriverLicense processRSAId(String[] arrValues) {
        BarcodeResultDriverLicense result = new BarcodeResultDriverLicense();
        result.getVisitor().setName(arrValues[1] + " " + arrValues[0]);
        result.getVisitor().setIdNumber(arrValues[4]);
        mBarcodeResultListener.onHasBarcodeResult(result);
        this.result = result;
        return result;
    }

    @Override
    public BarcodeResultDriverLicense decode(String data) {
        result = null;
        String[] arrValues = data.split("\\|");
        if (arrValues.length == 12) return processRSAId(arrValues);
        return processRSADriversLicense(data);
    }

    @Override
    public BarcodeResultDriverLicense getResult() {
        return result;
    }

    private BarcodeResultDriverLicense processRSADriversLicense(String id) {
        PublicKey oldPublic1 = getPublicKey(keyStringOne, StandardCharsets.UTF_8);
        PublicKey oldPublic2 = getPublicKey(keyStringTwo, StandardCharsets.UTF_8);

        byte[] raw = {};
        try {
            raw = id.getBytes("ISO_8859_1");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        try {
            String header = null;
            byte[] headerBytes = Arrays.copyOfRange(raw, 0, 6);
            byte[] main = Arrays.copyOfRange(raw, 6, 134); //main.length == 128

            header = ByteHelper.bytesToHex(headerBytes);
            if (header.equals("01e102450000")) return decryptStuff(main, oldPublic1);
            return decryptStuff(main, oldPublic2);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private BarcodeResultDriverLicense decryptStuff(byte[] buffer, PublicKey key) {
        BarcodeResultDriverLicense result = null;
        try {

            Cipher cipher = null;
            cipher = Cipher.getInstance("RSA");
            cipher.init(Cipher.DECRYPT_MODE, key);

            byte[] decryptedBytes = null;
            try {
                decryptedBytes = cipher.doFinal(buffer);
                String s = new String(decryptedBytes, StandardCharsets.ISO_8859_1);
                String[] arrValues = s.replaceAll("à", "|").replaceAll("á", "|").split("\\|");
                if (arrValues.length < 12) return null;
                result = new BarcodeResultDriverLicense();
                result.getVisitor().setName(arrValues[4] + " " + arrValues[3]); //Name / Surname

                String noSpecialCharacters = arrValues[11];
                noSpecialCharacters = noSpecialCharacters.replaceAll("\\u0001", "");
                noSpecialCharacters = noSpecialCharacters.replaceAll("\\u0016", "");
                noSpecialCharacters = noSpecialCharacters.replaceAll("\\u0006", "");
                noSpecialCharacters = noSpecialCharacters.replaceAll("\\u0002", "");
                noSpecialCharacters = noSpecialCharacters.replaceAll("\\u0019", "");
                if (noSpecialCharacters.length() >= 14)
                    noSpecialCharacters = noSpecialCharacters.substring(0, 13);
                result.getVisitor().setIdNumber(noSpecialCharacters.trim()); //ID Number
                mBarcodeResultListener.onHasBarcodeResult(result);
                this.result = result; //Cache Result!
            } catch (IllegalBlockSizeException e) {
                e.printStackTrace();
            } catch (BadPaddingException e) {
                e.printStackTrace();
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }
        return result;
    }

    private PrivateKey getPrivateKey(String key, Charset charset) {
        byte[] keyBytes;

        keyBytes = Base64.decode(key.getBytes(charset), Base64.DEFAULT);

        try {
            ASN1Sequence primitive = (ASN1Sequence) ASN1Sequence.fromByteArray(keyBytes);
            Enumeration<?> e = primitive.getObjects();
            BigInteger modulus = ((ASN1Integer) e.nextElement()).getValue();
            BigInteger privateExponent = ((ASN1Integer) e.nextElement()).getValue();
            RSAPrivateKeySpec spec = new RSAPrivateKeySpec(modulus,privateExponent);
            KeyFactory factory = KeyFactory.getInstance("RSA");
            return factory.generatePrivate(spec);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private PublicKey getPublicKey(String key, Charset charset) {
        byte[] keyBytes;

        keyBytes = Base64.decode(key.getBytes(charset), Base64.DEFAULT);

        try {
            ASN1Sequence s = (ASN1Sequence) ASN1Sequence.fromByteArray(keyBytes);
            Enumeration<?> e = s.getObjects();
            BigInteger modulus = ((ASN1Integer) e.nextElement()).getValue();
            BigInteger publicExponent = ((ASN1Integer) e.nextElement()).getValue();
            RSAPublicKeySpec spec = new RSAPublicKeySpec(modulus,publicExponent);
            KeyFactory factory = KeyFactory.getInstance("RSA");
            return factory.generatePublic(spec);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
