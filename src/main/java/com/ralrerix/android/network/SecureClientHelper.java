/*
 * Obtains a device client certificate from a certificate server, stores it in an app-private
 * PKCS#12 file and hands out its key and certificate, notifying Observers when the certificate is
 * added or removed. The singleton must first be given the application through init or initFromUri;
 * these also set the base URL that buildUrl puts in front of every request.
 * requestDeviceCertificate sends a random transport password with the device id and unpacks the
 * returned binary package. It then re-protects the package's entries with a password from
 * deriveDeviceKey before writing the file. keyStore and derivedKey are static caches that
 * clearCertificate and replaceKeystore reset, so later reads reopen the file with the current
 * derived password.
 */
package com.ralrerix.android.network;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.config.ServerConfig;
import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.utils.AppLog;
import com.ralrerix.android.utils.Base64Codec;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Observable;
import java.util.Observer;
import java.util.UUID;

import javax.net.ssl.SSLHandshakeException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Requests, stores and loads the device client certificate.
 *
 */
public class SecureClientHelper extends Observable
{
    /**
     * PROP_ACTION is the query key that carries the action name. PROP_INTERNAL is always sent as
     * "1" with certificate requests. SEC_LINK_KEYSTORE is used both as the private file name and
     * as the seed for the keystore password.
     */
    private static final String PROP_ACTION = "action",
                                ACTION_CERT = "GetCertificate",
                                ACTION_FIELDS = "GetAuthenticationFields",
                                PROP_INTERNAL = "includeXML",
                                SEC_LINK_KEYSTORE = "secureLinkKeystore";
    private final static String PROVIDER_BC = "BC";
    private final static String SAVE_PKCS12 = "PKCS12";
    private final static SecureClientHelper instance = new SecureClientHelper();
    private String baseUrl;
    /**
     * Static cache of the Base64 form of the stored key, shared by every caller of
     * deriveDeviceKey. clearCertificate resets it to null.
     */
    private static String derivedKey;
    private MstrApplication app;

    /**
     * Static cache of the opened device keystore. It is null until getKeyStore finds the file, and
     * is reset by clearCertificate and replaceKeystore.
     */
    private static KeyStore keyStore;


    private SecureClientHelper() {
    }

    public void initFromUri(MstrApplication mstrApplication, Uri uri) {
        if (mstrApplication == null) {
           throw new RuntimeException("MstrApplication should not be empty");
        }
        app = mstrApplication;
        if (uri != null) {
            // The server URL comes from the URI's csUrl query parameter. If the URI is null, the
            // previous base URL is kept.
            setBaseUrl(uri.getQueryParameter("csUrl"));
        }
    }

    private void setBaseUrl(String url) {
        // The raw value is stored first, so a URL that already contains /asp or /servlet is kept
        // exactly as given, surrounding spaces included.
        baseUrl = url;
        if (url != null) {
            String trimmed = url.trim();
            if ((trimmed.indexOf("/asp") == -1) && (trimmed.indexOf("/servlet") == -1)) {
                if (!trimmed.endsWith("/")) {
                    trimmed = trimmed + "/";
                }
                baseUrl = trimmed + "servlet/certificate";
            }
        }
    }

    public void init(MstrApplication mstrApplication) {
        if (mstrApplication == null) {
            throw new RuntimeException("MstrApplication should not be empty");
        }
        app = mstrApplication;
        ServerConfig appConfig = app.getAppConfig();
        // The base URL is only replaced when the config has UCS enabled. Otherwise any earlier
        // value stays.
        if (appConfig != null && appConfig.isUcsEnabled()) {
            setBaseUrl(appConfig.getConnectionSetting());
            setBaseUrl(appConfig.getConnectionSetting());
        }
    }

    public static SecureClientHelper getInstance() {
        return instance;
    }

    public boolean isConfigured()
    {
        // An explicit base URL wins. Otherwise the answer comes from the app config, read fresh
        // each time, so enabling UCS later makes this return true without another init.
        if (baseUrl != null && !baseUrl.isEmpty()) {
            return true;
        }
        if (app != null) {
            ServerConfig appConfig = app.getAppConfig();
            if (appConfig != null && appConfig.isUcsEnabled()) {
                String url = appConfig.getConnectionSetting();
                return (url != null && !url.isEmpty());
            }
        } else {
            RuntimeException ex = new RuntimeException("SecureClientHelper was not properly initialized");
            Log.e("Client Android", ex.getMessage(), ex);
        }
        return false;
    }

    /**
     * Parses the binary package the server returns. It is a little-endian section count (at least
     * 2), a data length and that many data bytes, then a file-name length and the name in UTF-8.
     * Only data is kept.
     */
    public static class CertificatePackage
    {
        public byte[] data;

        CertificatePackage(byte[] raw) throws SecureLinkException{
            if (raw != null){
                if (raw.length < 8) {
                    throw new SecureLinkException(
                        "Incorrect certificate package - received only " + raw.length + " bytes");
                }
                // Example: raw of 20 bytes with count 2 and data length 4 puts idx at 12. That
                // passes the check idx <= 16, and the name length may then be at most 20 - 12 - 4
                // = 4.
                int sectionCount = readInt(raw, 0);
                if (sectionCount < 2) {
                    throw new SecureLinkException(
                        "Incorrect certificate package - expected at least two sections, but only received " + sectionCount);
                }
                int dataLength = readInt(raw, 4);
                // Bounds are checked before the copy, so a negative or oversized length is
                // reported as a SecureLinkException instead of an array exception.
                if (dataLength < 0 || dataLength > raw.length - 8) {
                    throw new SecureLinkException(
                        "Incorrect certificate package - invalid data length " + dataLength);
                }
                data = new byte[dataLength];
                int filenameLength = 0;
                String filename = null;
                System.arraycopy(raw,8,data,0,dataLength);
                int idx = 8 + dataLength;
                if (idx > raw.length - 4) {
                    throw new SecureLinkException(
                        "Incorrect certificate package - missing file name section");
                }
                filenameLength = readInt(raw,idx);
                if (filenameLength < 0 || filenameLength > raw.length - idx - 4) {
                    throw new SecureLinkException(
                        "Incorrect certificate package - invalid file name length " + filenameLength);
                }
                filename = new String(raw, idx + 4, filenameLength, StandardCharsets.UTF_8);
            }
        }
    }
    public static class SecureLinkException extends Exception
    {
        private static final long serialVersionUID = 1L;
        SecureLinkException(String message) {
            super(message);
        }
    }

    /**
     * Holds the server's list of login fields and its optional message text, both filled by the
     * SAX handler below. If the response is null, both stay null.
     */
    public static class AuthenticationFields
    {
        public List<AuthenticationField> fields;
        public StringBuilder message;
        String xml;
        AuthenticationFields(byte[] response) throws IOException, ParserConfigurationException, SAXException {
            if (response != null){
                // The bytes are decoded with the platform default charset before parsing.
                xml = new String(response);
                SAXParser parser = ScreenUtils.createSaxParser();
                AuthenticationFieldsHandler handler = new AuthenticationFieldsHandler();
                parser.parse(new InputSource(new StringReader(xml)), handler);
            }
        }

        /**
         * Writes straight into the enclosing object's fields and message. startDocument resets
         * them, so each parse starts empty.
         */
        public class AuthenticationFieldsHandler extends DefaultHandler {
            private boolean inMessage = false;

            @Override
            public void characters(char ch[], int start, int length) throws SAXException {
                // Text is gathered only between <msg> and </msg>, and may arrive over several
                // callbacks, which is why it is appended.
                if (inMessage && message != null) {
                    message.append(ch, start, length);
                }
            }

            @Override
            public void endElement(String namespace, String localName, String name) throws SAXException {
                if (name.equals("msg")) {
                    inMessage = false;
                }
            }

            @Override
            public void startDocument() throws SAXException {
                // message stays null unless a msg element appears, so callers can tell "no
                // message" apart from an empty one.
                message = null;
                fields = new ArrayList<AuthenticationField>();
            }

            @Override
            public void startElement(String namespace, String localName, String name, Attributes atts) throws SAXException {
                // Only the qualified name is compared, so these element names must appear without
                // a namespace prefix. Each field keeps all of its attributes by qualified name.
                if (name.equals("msg")){
                    message = new StringBuilder();
                    inMessage = true;
                } else if (name.equals("field")){
                    AuthenticationField field = new AuthenticationField();
                    for (int i=0; i<atts.getLength(); i++){
                        field.attributes.put(atts.getQName(i), atts.getValue(i));
                    }
                    fields.add(field);
                }
            }
        }
    }

    /**
     * One login field as sent by the server. getDn and getName read its "dn" and "n" attributes
     * and return null when they are absent.
     */
    public static class AuthenticationField
    {
        public Map<String, String> attributes = new HashMap<String, String>();

        public String getDn()
        {
            return attributes.get("dn");
        }

        public String getName()
        {
            return attributes.get("n");
        }

        @Override
        public String toString() {
            return attributes.toString();
        }
    }

    public boolean hasKeystore(Context context)
    {
        // Only checks that the file exists; the contents are not opened or validated.
        File keystore = context.getFileStreamPath(SEC_LINK_KEYSTORE);
        if (keystore != null && keystore.exists()) {
            return true;
        } else {
            return false;
        }
    }

    public boolean clearCertificate()
    {
        // The in-memory caches are cleared even if the file delete fails. Observers hear about it
        // only when a file was actually removed.
        keyStore = null;
        derivedKey = null;
        if (deleteFile(SEC_LINK_KEYSTORE)) {
            this.setChanged();
            this.notifyObservers(SecureStoreEvent.DEVICE_CERTIFICATE_DELETED);
            return true;
        } else {
            return false;
        }
    }
    
    private boolean deleteFile(String filename)
    {
        // Returns false before init has supplied the application.
        if (app == null) {
            return false;
        }
        Context context = app.getApplicationContext();
        File file = context.getFileStreamPath(filename);

        if (file != null) {
            boolean retVal = file.delete();
            if (retVal) {
                Log.d("Client Android", "Deleted " + filename);
            }
            return retVal;
        } else {
            return false;
        }
    }
    public boolean isSslHandshakeError(Throwable error) {
        // Only a handshake exception whose cause has a message is inspected; other errors return
        // false.
        if (error instanceof SSLHandshakeException && error.getCause() != null) {
            return isBadCertificateError(error.getCause().getMessage());
        }
        return false;
    }

    public boolean isBadCertificateError(String message) {
        // Matches message text from the TLS stack that reports a rejected client certificate, in
        // either of its spellings.
        return message != null
            && message.contains("SSL handshake terminated")
            && (message.contains("BAD_CERTIFICATE") || message.contains("bad certificate"));
    }

    public CertificatePackage requestDeviceCertificate(Map<String, String> params)
        throws IOException,
            SecureLinkException,
            KeyStoreException,
            NoSuchProviderException,
            NoSuchAlgorithmException,
            CertificateException,
            UnrecoverableKeyException {
        // A fresh 7-character password protects the PKCS#12 only while it is in transit. The
        // stored file is re-protected with the derived device key.
        String pkcs12pwd = generateRandomId();
        CertificatePackage certPackage = getCertificate(
            getDeviceId(app.getApplicationContext()),
            pkcs12pwd,
            params);

        // The old keystore file is replaced only after the package parsed. If the request or
        // parsing throws, the existing certificate is left as it was.
        replaceKeystore(certPackage.data, pkcs12pwd);
        this.setChanged();
        this.notifyObservers(SecureStoreEvent.DEVICE_CERTIFICATE_NEW);
        return certPackage;
    }


    public AuthenticationFields fetchAuthenticationFields(String locale, String country)
        throws IOException,
               ParserConfigurationException,
               SAXException {

        String urlString = buildAuthFieldsUrl(locale, country);
        // Both parameters are optional; when null they are left out of the URL.
        AppLog.traceLog("Client Android",
            "SecureClientHelper.getAuthenticationFields URL: " + urlString);
        // A blank request wrapper around the full URL. The response body arrives as raw bytes.
        ServerRequest request = new ServerRequest("", urlString, "", "", "");
        final SynchronousHttpRequest sRequest = new SynchronousHttpRequest(request, null);
        final byte[] response = sRequest.executeAsBytes();
        if (!sRequest.isSuccess()) {
            // On failure, the server's response text becomes the exception message.
            throw new IOException(sRequest.getResponseText());
        } else {
            return new AuthenticationFields(response);
        }
    }

    /**
     * Requests a certificate package for the device from the server.
     * @return The received CertificatePackage
     * @throws IOException If the request fails
     * @throws SecureLinkException If the server returns an error element or an invalid package
     */
    private CertificatePackage getCertificate(String deviceId, String pkcs12password, Map<String, String> params)
    throws IOException, SecureLinkException {

        String urlString = buildCertificateUrl(deviceId, pkcs12password, params);
        AppLog.traceLog("Client Android","SecureClientHelper.getCertificate URL: " + baseUrl);
        ServerRequest request = new ServerRequest("", urlString, "", "", "");
        final SynchronousHttpRequest sRequest = new SynchronousHttpRequest(request, null);
        final byte[] response = sRequest.executeAsBytes();
        if (!sRequest.isSuccess()) {
            throw new IOException(new String(response, StandardCharsets.UTF_8));
        } else {
            // A response starting with "<error" is an XML error document rather than a binary
            // package, so it is thrown whole as a SecureLinkException. Any other body is parsed as
            // a package.
            if (response.length > 0) {
                if (response[0] == '<') {
                    String responseAsString = new String(response, StandardCharsets.UTF_8);
                    if (responseAsString.startsWith("<error")) {
                        throw new SecureLinkException(responseAsString);
                    }
                }
            }
            return new CertificatePackage(response);
        }
    }

    // reads a little-endian 32-bit integer
    static int readInt(byte[] buf, int offset)
    {
        // Example: bytes 02 00 00 00 give 2, and 00 01 00 00 give 256. The mask stops sign
        // extension of bytes above 0x7F.
        int retVal = 0;
        if (buf != null) {
            for (int i = 0; i < 4; i++) {
                retVal += (buf[offset + i] & 0xff) << (i * 8);
            }

        }
        return retVal;
    }

    /**
     * Produces baseUrl?action=<action>&k=v..., with every key and value URL-encoded. HashMap
     * entries give no fixed parameter order.
     */
    private String buildUrl(String action, Map<String, String> params)
    {
        StringBuilder urlBuilder = new StringBuilder();
        try {
            urlBuilder.append(baseUrl);
            urlBuilder.append("?");
            urlBuilder.append(URLEncoder.encode(PROP_ACTION, "UTF-8"));
            urlBuilder.append("=");
            urlBuilder.append(URLEncoder.encode(action, "UTF-8"));
            // params may be null or empty, in which case only the action is sent.
            if (params != null && !params.isEmpty()) {
                Iterator<Entry<String, String>> iParams = params.entrySet().iterator();
                while (iParams.hasNext()) {
                    Entry<String, String> nextParam = iParams.next();
                    urlBuilder.append("&");
                    urlBuilder.append(URLEncoder.encode(nextParam.getKey(), "UTF-8"));
                    urlBuilder.append("=");
                    urlBuilder.append(URLEncoder.encode(nextParam.getValue(), "UTF-8"));
                }
            }
        } catch (UnsupportedEncodingException ex) {
            Log.e("Client Android", ex.getMessage(), ex);
        }
        return urlBuilder.toString();
    }

    static String escapeXml(String originalStr)
    {
        // A null input gives an empty string. Example: a<b"c becomes a&lt;b&quot;c. Tabs and line
        // breaks become numeric references so they survive inside attribute values.
        StringBuilder buffer = new StringBuilder();
        if (originalStr != null) {
            for (int i=0; i<originalStr.length(); i++) {
                char curChar = originalStr.charAt(i);
                if ('<' == curChar) {
                    buffer.append("&lt;");
                } else if ('>' == curChar) {
                    buffer.append("&gt;");
                } else if ('&' == curChar) {
                    buffer.append("&amp;");
                } else if ('\'' == curChar) {
                    buffer.append("&apos;");
                } else if ('\"' == curChar) {
                    buffer.append("&quot;");
                } else if ('\t' == curChar) {
                    buffer.append("&#x09;");
                } else if ('\n' == curChar) {
                    buffer.append("&#x0A;");
                } else if ('\r' == curChar) {
                    buffer.append("&#x0D;");
                } else {
                    buffer.append(curChar);
                }
            }
        }
        return buffer.toString();
    }

    /**
     * Wraps the device id, the transport password and each extra field in an <auth> XML document
     * and sends it as the loginParams query value, XML-escaped first and then URL-encoded by
     * buildUrl.
     */
    String buildCertificateUrl(String deviceId, String pkcs12pwd, Map<String, String> additionalParams)
    {
        Map<String, String> params = new HashMap<String, String>();
        StringBuilder loginParams = new StringBuilder();
        loginParams.append("<auth>");
        if (deviceId != null) {
            loginParams.append("<device_id>");
            loginParams.append(escapeXml(deviceId));
            loginParams.append("</device_id>");
        }
        if (pkcs12pwd != null) {
            loginParams.append("<pkcs12_password>");
            loginParams.append(escapeXml(pkcs12pwd));
            loginParams.append("</pkcs12_password>");
        }
        if (additionalParams != null && !additionalParams.isEmpty()) {
            Iterator<Entry<String, String>> iParams = additionalParams.entrySet().iterator();
            while (iParams.hasNext()) {
                Map.Entry<String, String> nextParam = iParams.next();
                // Each extra parameter becomes <field n="name" v="value"/>, the same n attribute
                // that AuthenticationField.getName reads.
                loginParams.append("<field n=\"");
                loginParams.append(escapeXml(nextParam.getKey()));
                loginParams.append("\"");
                loginParams.append(" v=\"");
                loginParams.append(escapeXml(nextParam.getValue()));
                loginParams.append("\"/>");
            }
        }
        loginParams.append("</auth>");
        params.put(PROP_INTERNAL, "1");
        params.put("loginParams", loginParams.toString());
        return buildUrl(ACTION_CERT, params).toString();
    }

    String buildAuthFieldsUrl(String locale, String country)
    {
        Map<String, String> params = new HashMap<String, String>();
        if (locale != null){
            // Values are XML-escaped here and then URL-encoded again in buildUrl, so both layers
            // apply.
            params.put("language", escapeXml(locale));
        }
        if (country != null){
            params.put("country", escapeXml(country));
        }
        return buildUrl(ACTION_FIELDS, params);
    }

    void replaceKeystore(byte[] pkcs12, String pkcs12password)
    throws IOException,
           KeyStoreException,
           NoSuchProviderException,
           NoSuchAlgorithmException,
           CertificateException,
           UnrecoverableKeyException{

        // Deleting the file and nulling the cache before import means no later getKeyStore call
        // can return the old store.
        File currFile = app.getApplicationContext().getFileStreamPath(SEC_LINK_KEYSTORE);
        if (currFile != null && currFile.exists()) {
            currFile.delete();
        }
        keyStore = null;
        importPkcs12(pkcs12, pkcs12password);
    }

    public static String mixStrings(String name, String secret) {
        // If either input is empty, the other is returned unchanged.
        if (TextUtils.isEmpty(name)) {
            return secret;
        }
        if (TextUtils.isEmpty(secret)) {
            return name;
        }

        // The output is as long as the longer string, and the shorter one repeats over it.
        char[] shorter = null, longer = null;
        if (name.length() < secret.length()) {
            shorter = name.toCharArray();
            longer = secret.toCharArray();
        } else {
            shorter = secret.toCharArray();
            longer = name.toCharArray();
        }
        char[] derived = new char[longer.length];
        for (int i = 0; i < longer.length; i++) {
            // Example: name "ab" and secret "xyz" give ';', '=' and '=', since 'x'+'a' = 217, 217
            // % 95 = 27 and 27 + 32 = 59.
            derived[i] = toPrintableChar(longer[i] + shorter[i % shorter.length]);
        }
        return new String(derived);
    }

    public String deriveDeviceKey(String derivationSeed) {

        // The Base64 key is computed once and cached statically. Later calls only mix it with the
        // seed.
        if (derivedKey == null) {
            Key secretKey = app.getDiskObjectManager().getKey("secLink", false);
            if (secretKey == null) {
                // If the stored key cannot be found while a keystore is cached, that keystore was
                // protected with a password from the old key, so the certificate is cleared before
                // the key is fetched with the second flag set to true.
                if (keyStore != null) {
                    Log.d("Client Android",
                        "Master key no longer available - device certificate will be purged");
                    clearCertificate();
                }
                secretKey = app.getDiskObjectManager().getKey("secLink", true);
            }
            derivedKey = Base64Codec.encode(secretKey.getEncoded());
        }
        String retVal = mixStrings(derivationSeed, derivedKey);

        // The password is cut to at most 7 characters, so the result depends only on the first 7
        // positions of the mix.
        if (retVal.length() > 7) {
            retVal = retVal.substring(0, 7);
        }
        return retVal;
    }

    private static char toPrintableChar(int i) {
        // Folds any non-negative sum into the 95 printable ASCII characters from space (32) to '~'
        // (126).
        final int lowestPrintable = 32, mappedRange = ('~' - ' ' + 1);
        return (char)((i % mappedRange) + lowestPrintable);
    }

    private static final String getDeviceId(Context context) {
       String deviceId = SynchronousHttpRequest.installationId(MstrApplication.getInstance()).toString();
       if (deviceId == null) {
           deviceId = "android_id";
       }
       return deviceId;
    }

    public static KeyStore getKeyStore(final Context context, final char[] password)
        throws
            KeyStoreException,
            NoSuchProviderException,
            NoSuchAlgorithmException,
            CertificateException,
            IOException {
        // Once loaded, the cached store is returned and the password argument is ignored. If the
        // file is missing, the result stays null and the next call tries again.
        if (keyStore == null) {
            keyStore = openKeyStore(context, SEC_LINK_KEYSTORE, SAVE_PKCS12, password, false);
        }
        return keyStore;
    }

    private static KeyStore openKeyStore(
        final Context context,
        final String keyStoreFile,
        final String keyStoreType,
        final char[] keyStorePassword,
        final boolean forceCreate)
        throws
            KeyStoreException,
            NoSuchProviderException,
            NoSuchAlgorithmException,
            CertificateException,
            IOException {
        KeyStore keyStore = null;
        FileInputStream fin = null;
        File storeFile = context.getFileStreamPath(keyStoreFile);
        // An existing file is loaded with the given password. A missing file yields null unless
        // forceCreate asks for an empty store, and getKeyStore passes false.
        if (storeFile != null && storeFile.exists()) {
            keyStore = KeyStore.getInstance(keyStoreType, PROVIDER_BC);
            fin = context.openFileInput(keyStoreFile);
            final long now = System.currentTimeMillis();
            try {
                // A wrong password or damaged file surfaces here as an IOException. The stream is
                // still closed and the load time is logged in the finally block.
                keyStore.load(fin, keyStorePassword);
            } catch (IOException ioex) {
                throw ioex;
            } finally {
                Log.i("Client Android", "PERFORMANCE loading secure store "
                      + keyStoreFile
                      + ": "
                      + (System.currentTimeMillis() - now));
                if (fin != null) {
                    try{
                        fin.close();
                    } catch (IOException ioex) {
                        Log.e("Client Android", ioex.getMessage(), ioex);
                    }
                }
            }
        } else if (forceCreate) {
            keyStore = KeyStore.getInstance(keyStoreType, PROVIDER_BC);
            keyStore.load(null, keyStorePassword);
        }
        return keyStore;
    }

    private static String generateRandomId(){
        // The first 7 characters of a random UUID's string form, which are all hex digits before
        // the first dash.
        return UUID.randomUUID().toString().substring(0, 7);
    }

    private void importPkcs12(byte[] pkcs12, String p12Password)
    throws
         KeyStoreException,
         NoSuchProviderException,
         NoSuchAlgorithmException,
         CertificateException,
         IOException,
         UnrecoverableKeyException {
        Context context = app.getApplicationContext();
        KeyStore importedStore = KeyStore.getInstance(SAVE_PKCS12, PROVIDER_BC);
        importedStore.load(new ByteArrayInputStream(pkcs12), p12Password.toCharArray());
        Enumeration<String> aliases = importedStore.aliases();
        // The same derived password protects both the key entries and the whole file, matching
        // what loadPrivateKey and getCertificate later pass to getKeyStore and getKey.
        char[] newKeyStorePassword = deriveDeviceKey(SEC_LINK_KEYSTORE).toCharArray();

        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            // Each entry is read with the transport password and written back into the same store
            // under the derived password, replacing the old protection.
            Key key = importedStore.getKey(alias, p12Password.toCharArray());
            importedStore.setKeyEntry(alias, key, newKeyStorePassword, importedStore.getCertificateChain(alias));
        }

        FileOutputStream fout = null;
        try {
            // MODE_PRIVATE overwrites any existing file in the app's private storage.
            fout = context.openFileOutput(SEC_LINK_KEYSTORE,
                    Context.MODE_PRIVATE);
            importedStore.store(fout, newKeyStorePassword);
        } finally {
            if (fout != null) {
                try {
                    fout.close();
                } catch (Exception ignored) { }
            }
        }
    }


    /**
     * outCert must have at least one slot. The certificate of the first alias whose entry is an
     * X.509 certificate is placed in it, and that alias's key is returned. Null is returned when
     * no keystore file exists.
     */
    public PrivateKey loadPrivateKey(final X509Certificate[] outCert)
            throws
            KeyStoreException,
            NoSuchProviderException,
            NoSuchAlgorithmException,
            CertificateException,
            UnrecoverableKeyException,
            IOException {
        KeyStore keyStore = getKeyStore(app.getApplicationContext(),
            deriveDeviceKey(SEC_LINK_KEYSTORE).toCharArray());

        if (keyStore != null) {
            Enumeration<String> aliases = keyStore.aliases();

            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                Certificate c = keyStore.getCertificate(alias);
                Key k = keyStore.getKey(alias,
                    deriveDeviceKey(SEC_LINK_KEYSTORE).toCharArray());
                if (c instanceof X509Certificate) {
                    outCert[0] = (X509Certificate) c;
                    return (PrivateKey) k;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first X.509 certificate among the keystore aliases, or null when the file is
     * missing or holds none.
     */
    public X509Certificate getCertificate()
                throws
                    KeyStoreException,
                    NoSuchProviderException,
                    NoSuchAlgorithmException,
                    CertificateException,
                    IOException {

        KeyStore keyStore = getKeyStore(app.getApplicationContext(),
            deriveDeviceKey(SEC_LINK_KEYSTORE).toCharArray());

        X509Certificate cert = null;

        if (keyStore != null) {
            Enumeration<String> aliases = keyStore.aliases();

            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                Certificate c = keyStore.getCertificate(alias);
                if (c instanceof X509Certificate) {
                    cert = (X509Certificate) c;
                    break;
                }
            }
        }
        return cert;
    }

    public static abstract class SecureStoreObserver implements Observer
    {
        @Override
        public final void update(Observable observable, Object data)
        {
            if (data instanceof SecureStoreEvent) {
                handleEvent((SecureStoreEvent) data);
            } else {
                Log.e("Client Android", "Unknown observer update object: " + data);
            }
        }

        /**
         * Subclasses implement this to receive events
         */
        public abstract void handleEvent(SecureStoreEvent event);
    }

    /**
     * Values passed to notifyObservers. NEW follows a stored certificate, and DELETED follows a
     * successful file delete in clearCertificate.
     */
    public static enum SecureStoreEvent
    {
        DEVICE_CERTIFICATE_NEW,
        DEVICE_CERTIFICATE_DELETED,
        TRUSTSTORE_CHANGED;
    }

}
