package com.drabelor.http;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.drabelor.util.SFLog;
import com.squareup.okhttp.CertificatePinner;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.internal.Util;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;

import okio.ByteString;

/**
 * A configuration object which encapsulates any customizable aspects of a HTTP API client. This includes the
 * base URL and any certificate pinning configuration.
 */
public abstract class ApiClientConfig {

    private Context mContext;

    public ApiClientConfig(Context context) {
        // Holds the application context, since this config may outlive the caller's context.
        mContext = context.getApplicationContext();
    }

    protected Context getApplicationContext() {
        return mContext;
    }

    /**
     * Get the URI used by API clients. Derived classes may override this method to return a
     * custom base URI, useful for testing with a local web server.
     * @return the base URI used by API client requests
     */
    public Uri getBaseUri() {
        // The scheme is always https with the default port. Only the authority comes from
        // getHostname().
        return new Uri.Builder().scheme("https").authority(getHostname()).build();
    }

    /**
     * Get the hostname used by this API.
     */
    public abstract String getHostname();

    /**
     * Get a list of any custom interceptors which should be added to the API client stack, or
     * {@code null} if no custom interceptors are required. The default implementation returns
     * {@code null}.
     */
    protected List<Interceptor> getInterceptors() {
        return null;
    }

    /**
     * Get the path to a DER formatted public key file, or {@code null} if certificate pinning
     * should not be used. The default implementation returns {@code null}.
     *
     * @return relative asset location of der file.
     */
    protected String getPinnedCertsPath() {
        return null;
    }

    /**
     * Creates and/or configures the certificate pinner.
     * @return the certificate pinner if certificate pinning should be used, or null
     *  if certificate pinning should not be used.
     */
    public CertificatePinner getCertificatePinner() {
        // Returns null, and so no pinning, when the path is empty or the key cannot be loaded. A
        // load failure is logged, not thrown.
        CertificatePinner pinner = null;
        String certPath = getPinnedCertsPath();

        if (!TextUtils.isEmpty(certPath)) {
            PublicKey publicKey;

            try {
                publicKey = getPubKey(mContext, certPath);
            } catch (Exception e) {
                SFLog.e("Failed to initialize certificate pinning!", e);
                return pinner;
            }

            CertificatePinner.Builder pinBuilder = new CertificatePinner.Builder();
            // Pins only getHostname(); connections to other hosts are not checked.
            pinBuilder.add(getHostname(), sha1(publicKey));
            pinner = pinBuilder.build();
        }

        return pinner;
    }

    private static String sha1(PublicKey pub) {
        // The pin string is "sha1/" followed by the base64 SHA-1 of the DER-encoded public key,
        // the form this pinner accepts.
        return "sha1/" + Util.sha1(ByteString.of(pub.getEncoded())).base64();
    }

    private static PublicKey getPubKey(Context context, String certPath) throws IOException,
            NoSuchAlgorithmException,
            InvalidKeySpecException {
        // The asset must hold a DER X.509 SubjectPublicKeyInfo for an RSA key. Any other key type
        // fails in generatePublic and disables pinning.
        InputStream stream = context.getAssets().open(certPath);
        byte[] buffer = new byte[stream.available()];
        stream.read(buffer);
        stream.close();

        X509EncodedKeySpec spec = new X509EncodedKeySpec(buffer);
        KeyFactory kf = KeyFactory.getInstance("RSA");

        return kf.generatePublic(spec);
    }

}
