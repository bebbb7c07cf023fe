/*
 * Builds a token string by running a reflectively resolved operation over the given text with a
 * key made from a stored secret and a fresh 16-byte parameter array. The static initializer looks
 * up classes, constructors and methods from names held as byte arrays, and the other methods use
 * only these resolved handles. The output is the base64 of the result and of the 16 bytes, joined
 * by ':'. Any failure, including handles left null by a failed lookup, makes generate return
 * "NO-TOKEN".
 */
package com.ixvolor.gpslogger.openmap;

import android.util.Base64;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class TokenFactory {

    private static byte [] emptyBytes;
    private static final int BLOCK_SIZE = 16;
    private static String providerName;
    private static String secret;

    static Method getInstanceMethod;
    static Method doFinalMethod;
    static Method initMethod;

    static Constructor generatorCtor;
    static Constructor ivParamCtor;
    static Constructor keySpecCtor;

    static Method seedMethod;

    static {

        // Classes and methods are looked up by reflection from encoded names
        try {

            // Each name is assembled from bytes; the first exception ends the lookup, is logged,
            // and leaves every later field null.
            emptyBytes = new byte[]{};
            providerName = new String(emptyBytes).concat(new String(new byte[]{}));
            secret = new String(new byte[]{});

            Class cliCls = Class.forName(new String(new byte[]{}));
            generatorCtor = cliCls.getConstructor();
            seedMethod = cliCls.getMethod(new String(
                    new byte[]{}), byte[].class);

            // Shared prefix for the next two class names.
            byte[] specClassPrefix = {};
            Class ivClass = Class.forName(new String(specClassPrefix)
                    .concat(new String(new byte[]{})));
            ivParamCtor = ivClass.getConstructor(byte[].class);

            Class skClass = Class.forName(new String(specClassPrefix)
                    .concat(new String(new byte[]{})));
            keySpecCtor = skClass.getConstructor(byte[].class, String.class);

            Class cipherCls = Class.forName(new String(new byte[]{}));
            getInstanceMethod = cipherCls.getMethod
                    (new String(new byte[]{}),
                            String.class);

            // Shared prefix for the two parameter types of the init method.
            byte[] initTypePrefix = {};
            String keyClassName = new String(initTypePrefix)
                    .concat(new String(new byte[]{}));
            String paramSpecClassName = new String(initTypePrefix)
                    .concat(new String(new byte[]{}));

            String initMethodName = new String(new byte[]{});
            // The init method takes an int mode followed by a key object and a parameter object.
            initMethod = cipherCls.getMethod(initMethodName,
                    Integer.TYPE, Class.forName(keyClassName),
                    Class.forName(paramSpecClassName));

            doFinalMethod = cipherCls.getMethod(new String(new byte[]{}),
                    byte[].class);

        } catch (Exception e) {
            Log.d("", "static", e);
        }
    }

    /**
     * Catches Throwable, so null handles and wrapped exceptions all fall back to "NO-TOKEN".
     */
    protected static String generate(String token) {
        try {
            return encryptWithParams(
                    secret,
                    createCipherParams(), token
            );
        } catch (Throwable ex) {
            return "NO-TOKEN";
        }
    }

    /**
     * A no-arg instance fills a 16-byte array, which is then wrapped in a parameter object. The
     * same array is returned beside it so the encoded bytes match those used.
     */
    private static Object [] createCipherParams()
            throws Exception
    {
        Object generator = generatorCtor.newInstance();

        byte[] iv = new byte[16];
        seedMethod.invoke(generator, new Object[]{iv});

        Object param1 = ivParamCtor.newInstance(new Object[]{iv});

        Object params[] = { param1, iv };

        return params;
    }

    /**
     * Key bytes are the secret fitted to 16 characters and encoded as UTF-8. The operation is
     * initialised with mode 1, and the token is converted with the platform default charset.
     * Base64.DEFAULT adds line breaks, so each encoded part ends with a newline.
     */
    private static String encryptWithParams(String s, Object[] params, String saljekaSbool)
    {
        try {
            Object secretKey = keySpecCtor.newInstance(
                    padToBlockSize(s).getBytes("UTF-8"),
                    new String(emptyBytes));

            Object alg =
                    getInstanceMethod.invoke(null, providerName);

            Object ivSpec = params[0];

            Object iv = params[1];

            initMethod.invoke(alg, 1, secretKey, ivSpec);

            byte[] out = (byte[])doFinalMethod.invoke(alg, new Object[]{saljekaSbool.getBytes()});

            return Base64.encodeToString(out, Base64.DEFAULT) + ":" + Base64.encodeToString((byte[]) iv, Base64.DEFAULT);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Pads with '0' or truncates to 16 characters, so "abc" becomes "abc" plus 13 zeros. Length
     * counts characters, so multi-byte UTF-8 text can still yield more than 16 bytes.
     */
    private static String padToBlockSize(String s)
    {
        if (s.length() < BLOCK_SIZE) {
            int padLen = BLOCK_SIZE - s.length();
            for (int p = 0; p < padLen; p ++) {
                s += "0";
            }
        } else if (s.length() > BLOCK_SIZE) {
            s = s.substring(0, BLOCK_SIZE);
        }
        return s;
    }
}
