package com.drabelor.security;

import android.os.Build;
import android.os.Process;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Provider;
import java.security.SecureRandomSpi;
import java.security.Security;

/**
 * Fixes for the weak default SecureRandom of Android 4.1 to 4.3 (API 16 to 18): OpenSSL's PRNG
 * is seeded from /dev/urandom, and SecureRandom is served from /dev/urandom ahead of the other
 * providers. Later versions don't need them, and there apply() does nothing.
 */
public final class PrngFixes {
    private static final String URANDOM = "/dev/urandom";

    private PrngFixes() {
    }

    /**
     * Throws SecurityException when a fix can't be applied.
     */
    public static void apply() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN
                || Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return;
        }
        seedOpenSsl();
        Security.insertProviderAt(new LinuxPrngProvider(), 1);
    }

    private static void seedOpenSsl() {
        try {
            Class<?> nativeCrypto = Class.forName("org.apache.harmony.xnet.provider.jsse.NativeCrypto");
            // Mixes in something that differs between processes started in the same second.
            byte[] seed = (System.currentTimeMillis() + "/" + System.nanoTime() + "/" + Process.myPid()
                    + "/" + Build.FINGERPRINT).getBytes("UTF-8");
            nativeCrypto.getMethod("RAND_seed", byte[].class).invoke(null, (Object) seed);
            int bytesRead = (Integer) nativeCrypto.getMethod("RAND_load_file", String.class, long.class)
                    .invoke(null, URANDOM, 1024L);
            if (bytesRead != 1024) {
                throw new IOException("Read " + bytesRead + " bytes from " + URANDOM);
            }
        } catch (Exception e) {
            throw new SecurityException("Failed to seed OpenSSL PRNG", e);
        }
    }

    private static class LinuxPrngProvider extends Provider {
        LinuxPrngProvider() {
            super("LinuxPRNG", 1.0, "SecureRandom backed by " + URANDOM);
            put("SecureRandom.SHA1PRNG", LinuxPrngSecureRandom.class.getName());
            put("SecureRandom.SHA1PRNG ImplementedIn", "Software");
        }
    }

    /**
     * Reads every byte from /dev/urandom; seeds that callers supply are ignored, as the kernel
     * pool needs none.
     */
    public static class LinuxPrngSecureRandom extends SecureRandomSpi {
        private static final Object sLock = new Object();
        private static DataInputStream sUrandom;

        @Override
        protected void engineSetSeed(byte[] seed) {
        }

        @Override
        protected void engineNextBytes(byte[] bytes) {
            try {
                synchronized (sLock) {
                    if (sUrandom == null) {
                        InputStream in = new FileInputStream(new File(URANDOM));
                        sUrandom = new DataInputStream(in);
                    }
                    sUrandom.readFully(bytes);
                }
            } catch (IOException e) {
                throw new SecurityException("Failed to read from " + URANDOM, e);
            }
        }

        @Override
        protected byte[] engineGenerateSeed(int size) {
            byte[] seed = new byte[size];
            engineNextBytes(seed);
            return seed;
        }
    }
}
