/*
 * Static helpers called from a Unity app on Android: they read the app's signing-certificate
 * modulus, show toasts, read manifest meta-data, and copy or paste clipboard text. Results go back
 * either as return values or through SendMessage.Send with a callback name. Two static fields are
 * shared: isDebug controls logging in getMetaDataValue, and mClipboard caches the clipboard
 * manager for copyText and pasteToResult, whichever runs first.
 */
package com.galdavel.unity;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Looper;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UnityAndroidCommon {
    /**
     * Starts true, so meta-data lookups log to standard output until setDebugMode(false) is
     * called.
     */
    private static boolean isDebug = true;
    /**
     * Created lazily by copyText (on the UI thread) or by pasteToResult (on the calling thread),
     * then reused by both.
     */
    private static ClipboardManager mClipboard;

    public static void setDebugMode(boolean debug) {
        isDebug = debug;
    }

    public static String getSignInfo(Context context) {

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            Signature[] signs = packageInfo.signatures;
            // Only the first signature is used, even when the package has several.
            Signature sign = signs[0];
            String modulusString = parseSignature(sign.toByteArray());

            return modulusString.toLowerCase();

        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    // Extracts the modulus part of the certificate's public key text.
    private static String parseSignature(byte[] signature) {
        String parseResult = "";
        try {
            CertificateFactory certFactory = CertificateFactory
                    .getInstance("X.509");
            X509Certificate cert = (X509Certificate) certFactory
                    .generateCertificate(new ByteArrayInputStream(signature));
            // Whitespace and commas are stripped so the modulus digits form one unbroken run
            // between the two labels.
            String pubKey = removeWhitespace(cert.getPublicKey().toString());
            String pubKeyLowerCase = pubKey.replace(",", "").toLowerCase();
            // Adding 8 skips "modulus" (7 characters) plus one separator; for
            // "modulus:abcdpublicexponent:10001" the substring from 8 up to "publicexponent" is
            // "abcd".
            int indexModulus = pubKeyLowerCase.indexOf("modulus") + 8;
            int indexPublicExponent = pubKeyLowerCase.indexOf("publicexponent");

            // If "publicexponent" is absent its index is -1, substring throws, and the catch below
            // leaves the result empty.
            parseResult = pubKeyLowerCase.substring(indexModulus, indexPublicExponent);

        } catch (Exception e) {
            SendMessage.Send("Message", "exception|" + e.getMessage());
        }
        return parseResult;
    }

    private static String removeWhitespace(String str) {
        // Runs of whitespace, and the empty matches of \s*, are replaced with nothing, so every
        // whitespace character is removed.
        Pattern pattern = Pattern.compile("\\s*|\t|\r|\n");
        Matcher matcher = pattern.matcher(str);

        return matcher.replaceAll("");
    }


    /**
     * The context must be an Activity; the toast is posted to its UI thread, so this can be called
     * from any thread.
     */
    public static void showToastText(final Context context, final String content) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, content, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static String getMetaDataValue(Context context, String metaKey) throws PackageManager.NameNotFoundException {
        if (isDebug) {
            System.out.println("Called this function : getMetaDataValue key:" + metaKey);
        }
        String metaValue;

        if (context == null) {
            System.out.println("The context is null");
        }
        PackageManager packageManager = context.getPackageManager();
        if (packageManager == null && isDebug) {
            System.out.println("The packageManager is null");
        }
        // A NameNotFoundException from this lookup is passed on to the caller.
        ApplicationInfo appInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        if (appInfo == null && isDebug) {
            System.out.println("The appInfo is null");
        }
        if (appInfo.metaData == null && isDebug) {
            System.out.println("The appInfo.metaData is null");
        }
        // A missing key, or no meta-data at all, gives null.
        Object value = appInfo.metaData == null ? null : appInfo.metaData.get(metaKey);
        metaValue = value == null ? null : value.toString();
        if (isDebug) {
            System.out.println("return the value :" + metaValue);
        }

        return metaValue;
    }

    public static void copyText(final Context context, final String data) {
        try {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mClipboard == null) {
                        mClipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    }
                    // "simple text" is the clip's label; only data becomes the clipboard content.
                    ClipData clip = ClipData.newPlainText("simple text", data);

                    mClipboard.setPrimaryClip(clip);
                }
            });
        } catch (Exception exp) {
            SendMessage.Send("Message", exp.getMessage());
        }
    }

    /**
     * Runs on the calling thread and sends the text of every clip item, joined with no separator,
     * to callBackFunction, or an empty string when there is no clip.
     */
    public static void pasteToResult(Context context, String callBackFunction) {
        if (mClipboard == null) {
            Looper.prepare();
            mClipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        }

        String result = "";
        if (mClipboard.hasPrimaryClip()) {
            ClipData clipData = mClipboard.getPrimaryClip();
            int count = clipData.getItemCount();
            for (int i = 0; i < count; i++) {
                ClipData.Item item = clipData.getItemAt(i);
                result += item.coerceToText(context);
            }
        }
        SendMessage.Send(callBackFunction, result);
    }
}
