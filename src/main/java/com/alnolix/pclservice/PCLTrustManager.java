/*
 * Trust manager that accepts a certificate chain only if PKIX validation, with revocation checking
 * off, ties it to one of the root certificates loaded from a PEM stream at construction. The
 * constructor fills a fresh in-memory key store with the currently valid certificates from that
 * stream; checkClientTrusted and checkServerTrusted each build a CertPath from the peer's chain
 * and validate it against that store.
 */
package com.alnolix.pclservice;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.PKIXParameters;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;

import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

class PCLTrustManager implements X509TrustManager {
    /**
     * Holds only the certificates accepted by the constructor, keyed by subject name, and is not
     * changed afterwards.
     */
    private KeyStore trustStore;
    public static final String TAG = PclService.TAG;

    /**
     * Use certificates from the stream as trustworthy certificates
     *
     * @param pemInputStream {@link InputStream} of one or more certificates
     */
    public PCLTrustManager(InputStream pemInputStream) throws KeyStoreException, CertificateException, NoSuchAlgorithmException {
        try {
            trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null); // Clear the store

            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // generateCertificates reads every certificate in the stream, so a bundle of several
            // PEM blocks yields several candidates.
            Collection<? extends Certificate> certs = cf.generateCertificates(pemInputStream);
            for (Certificate certificate : certs) {
                try {
                    X509Certificate x509Cert = (X509Certificate) certificate;
                    // Expired or not-yet-valid certificates throw here and are skipped with a
                    // warning rather than failing the whole load.
                    x509Cert.checkValidity();
                    X500Principal x500 = x509Cert.getSubjectX500Principal();
                    if (x500 != null) {
                        String x500Name = x500.getName();
                        if (x500Name != null) {
                            PclService.PclLog.d(TAG, "Add to truststore: " + x500Name);
                            // The subject distinguished name is the alias, so a later certificate
                            // with the same subject replaces an earlier one in the store.
                            trustStore.setCertificateEntry(x500Name, x509Cert);
                        }
                    }
                } catch (KeyStoreException | CertificateNotYetValidException |
                         CertificateExpiredException ex) {
                    PclService.PclLog.w(TAG, ex.getMessage());
                }
            }
            // PKIXParameters cannot be built from a store with no trusted entries, so an empty
            // load fails here instead of at every validation.
            if (trustStore.size() == 0) {
                throw new CertificateException("No valid Root CA found");
            }
        } catch (KeyStoreException | IOException | CertificateException | NoSuchAlgorithmException ex) {
            // Rethrown unchanged: the declared ones, and IOException, which is not declared.
            throw sneakyThrow(ex);
        }

    }

    /**
     * Validates a client's chain against the trust store; the authType argument is not used, and
     * PKIX failures surface as a CertificateException wrapping the original error.
     */
    @Override
    public void checkClientTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {

        CertPathValidator validator = null;
        PKIXParameters validationParams = null;
        CertPath certPath = null;
        try {
            validator = CertPathValidator.getInstance("PKIX");
            certPath = CertificateFactory.getInstance("X509").generateCertPath(Arrays.asList(x509Certificates));
            validationParams = new PKIXParameters(trustStore);
            // With revocation checking off, no CRL or OCSP lookup is made, so a revoked but
            // otherwise valid chain passes.
            validationParams.setRevocationEnabled(false);
        } catch (KeyStoreException e) {
            PclService.PclLog.e(TAG, Log.getStackTraceString(e));
        } catch (InvalidAlgorithmParameterException e) {
            PclService.PclLog.e(TAG, Log.getStackTraceString(e));
        } catch (NoSuchAlgorithmException e) {
            PclService.PclLog.e(TAG, Log.getStackTraceString(e));
        }
        try {
            validator.validate(certPath,validationParams);
        } catch (CertPathValidatorException e) {
            PclService.PclLog.e(TAG,Log.getStackTraceString(e));
            throw new CertificateException(e);
        } catch (InvalidAlgorithmParameterException e) {
            PclService.PclLog.e(TAG,Log.getStackTraceString(e));
            throw new CertificateException(e);
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] x509Certificates, String s) {
        // Server certificates are validated against the same trust store.
        try {
            validateCertPath(x509Certificates);
        } catch (CertificateException e) {
            // The method declares no checked exceptions, so the CertificateException is rethrown
            // unchecked; callers still receive a CertificateException at run time.
            throw sneakyThrow(e);
        }
    }

    private void validateCertPath(X509Certificate[] chain) throws CertificateException {
        // A null or empty chain is rejected with IllegalArgumentException before any validation.
        if (chain == null || chain.length == 0) {
            throw new IllegalArgumentException("Empty certificate chain");
        }
        try {
            CertPathValidator validator = CertPathValidator.getInstance("PKIX");
            CertPath certPath = CertificateFactory.getInstance("X509").generateCertPath(Arrays.asList(chain));
            PKIXParameters params = new PKIXParameters(trustStore);
            params.setRevocationEnabled(false);
            validator.validate(certPath, params);
        } catch (CertPathValidatorException | KeyStoreException | InvalidAlgorithmParameterException |
                 NoSuchAlgorithmException e) {
            PclService.PclLog.e(TAG, Log.getStackTraceString(e));
            throw new CertificateException(e);
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // No issuers are reported, so callers asking which issuers are accepted get an empty
        // array.
        return new X509Certificate[0];
    }

    /**
     * Rethrows a checked exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the Throwable is thrown as is; the RuntimeException return
        // type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
