/*
 * Exercises three things: the values LoginPreferences keeps in the application's
 * SharedPreferences, the TokenEncoder results that decide whether a token is stored or dropped,
 * and the helpers screens call for accessibility text, theme colours and bitmaps. Every test goes
 * through the same application context, so each assertion reads what any later getInstance call
 * would see. The helper test calls startLogin first because ThemeColorizer reads the colours
 * bundle that StartupManager holds only after startup.
 */
package com.belsavik.mobilebenefits.preferences;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.TextView;

import com.adobe.mobile.MobilePrivacyStatus;
import com.belsavik.mobilebenefits.AppTestBase;
import com.belsavik.mobilebenefits.helper.AccessibilityHelper;
import com.belsavik.mobilebenefits.helper.BitmapUtils;
import com.belsavik.mobilebenefits.helper.ThemeColorizer;
import com.belsavik.mobilebenefits.util.TokenEncoder;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * LoginPreferences' stored values and the helpers the screens call.
 */
public class LoginPreferencesTest extends AppTestBase {
    /**
     * The application context, so each LoginPreferences.getInstance call here shares one
     * preferences file.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void storedValuesReadBackAndClear() {
        LoginPreferences preferences = LoginPreferences.getInstance(context);
        // The ticket key is stored from bytes and read back as a string.
        preferences.setTicketKey("ticket-1".getBytes());
        preferences.setSaveUsername(true, "demo");
        preferences.setPostLoginAccessToken("access");
        preferences.setStoredIdpAccessToken("idp");
        preferences.setPostLoginStartupBundleUri("http://localhost/home");
        assertEquals("ticket-1", preferences.getTicketKey());
        assertEquals("demo", preferences.getUsername());
        assertEquals("access", preferences.getPostLoginAccessToken());
        assertEquals("idp", preferences.getStoredIdpAccessToken());

        // Turning save-username off discards the stored name even though another name is passed.
        preferences.setSaveUsername(false, "other");
        assertNull(preferences.getUsername());
        preferences.clearTicketKey();
        preferences.clearPostLoginStartupBundleUri();
        assertFalse(preferences.hasTicketKey());
        // A cleared post-login URI reads back as an empty string, not null.
        assertEquals("", preferences.getPostLoginStartupBundleUri());

        // The device UUID stays the same across reads once generated.
        String uuid = preferences.getDeviceUuid();
        assertEquals(uuid, preferences.getDeviceUuid());
        // Analytics status is unknown until set.
        assertEquals(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_UNKNOWN, preferences.getAnalyticsStatus());
        preferences.setAnalyticsStatus(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT);
        assertEquals(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT, preferences.getAnalyticsStatus());
    }

    @Test
    public void fingerprintTokensAreStoredAndClearedTogether() {
        LoginPreferences preferences = LoginPreferences.getInstance(context);
        assertFalse(preferences.hasFingerprintTokens());
        // The first and third arrays read back as encryptedKey and aesIvKey; 16 bytes matches the
        // AES block size used for the IV when these tokens are decrypted.
        preferences.setFingerprintTokens(new byte[]{1, 2}, new byte[]{3}, new byte[16]);
        LoginPreferences.FingerprintTokens tokens = preferences.getFingerprintTokens();
        assertArrayEquals(new byte[]{1, 2}, tokens.encryptedKey);
        assertArrayEquals(new byte[16], tokens.aesIvKey);
        // Clearing removes the tokens together, so hasFingerprintTokens is false again.
        preferences.clearFingerprintTokens();
        assertFalse(preferences.hasFingerprintTokens());
    }

    @Test
    public void tokensThatFailToEncodeOrDecodeAreNotKept() {
        // Null fails both ways and non-Base64 text fails to decode, while non-ASCII text survives
        // a round trip.
        assertTrue(TokenEncoder.encode(null).failed());
        assertTrue(TokenEncoder.decode(null).failed());
        assertTrue(TokenEncoder.decode("not base64!").failed());
        assertEquals("tökén", TokenEncoder.decode(TokenEncoder.encode("tökén").getValue()).getValue());

        LoginPreferences preferences = LoginPreferences.getInstance(context);
        preferences.setStoredIdpAccessToken("kept");
        // A null token fails to encode, so the earlier value is kept rather than overwritten.
        preferences.setStoredIdpAccessToken(null);
        assertEquals("kept", preferences.getStoredIdpAccessToken());
        // Writing undecodable text straight into the "LoginPreferences" file yields a corrupted
        // entry.
        context.getSharedPreferences("LoginPreferences", Context.MODE_PRIVATE).edit().putString("PostLoginAccessToken", "not base64!").commit();
        // Reading the bad entry gives null and also removes the key from the file.
        assertNull(preferences.getPostLoginAccessToken());
        assertFalse(context.getSharedPreferences("LoginPreferences", Context.MODE_PRIVATE).contains("PostLoginAccessToken"));
    }

    @Test
    public void helpersAppendTheSuffixThemeTextAndScaleThumbnails() throws Exception {
        // The configured suffix is appended after one space.
        AppConfig.getInstance().set(AppConfig.CONTENT_DESCRIPTION_SUFFIX, "button");
        assertEquals("Sign in button", AccessibilityHelper.appendConfigValue("Sign in"));

        // startLogin loads the colours bundle that ThemeColorizer reads from StartupManager.
        startLogin();
        TextView text = new TextView(context);
        ThemeColorizer.setTextErrorColor(text);
        assertEquals(StartupManager.getInstance().getColorsBundle().getErrorText(), text.getCurrentTextColor());

        Bitmap wide = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        wide.eraseColor(Color.RED);
        // Rotating 400 by 200 through 90 degrees swaps the sides, giving width 200.
        Bitmap turned = BitmapUtils.rotateBitmap(wide, 90);
        assertEquals(200, turned.getWidth());
        File photo = File.createTempFile("photo", ".jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // The JPEG goes to a real file because loadThumbnail reads from disk.
            out.write(BitmapUtils.toJpegBytes(Bitmap.createBitmap(1600, 800, Bitmap.Config.ARGB_8888)));
        }
        Bitmap thumbnail = BitmapUtils.loadThumbnail(photo);
        // The 2:1 source comes out square at 80 by 80.
        assertEquals(80, thumbnail.getWidth());
        assertEquals(80, thumbnail.getHeight());
        // decodeBytes turns toJpegBytes output back into a bitmap with a non-zero width.
        assertNotEquals(0, BitmapUtils.decodeBytes(BitmapUtils.toJpegBytes(wide)).getWidth());
    }
}
