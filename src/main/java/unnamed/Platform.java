/*
 * Detects the handset family once at class load from the microedition.platform property. It stores
 * a family number of 1, 2 or 3, plus a key string that AccountStore.decrypt produces from the blob
 * tied to that family. The soft-key, clear and back methods turn the family number into raw key
 * codes, which screens such as EmojiPicker compare with incoming key codes. The capture checks
 * read system properties on each call, and isAvailable defers to LicenseCheck.
 */
package unnamed;

/**
 * Platform class — provides platform detection, key codes and audio/video capabilities.
 */
public abstract class Platform {

    /**
     * Always 1, 2 or 3 once the static block has run, since every branch assigns it; the key code
     * methods switch on it.
     */
    private static int platformKind;    // detected handset family
    /**
     * Assigned once in the static block, which sets it in every branch from one of the three
     * family blobs.
     */
    public static String platformKey;   // value decrypted from the blob of the detected platform
    /**
     * Shared key passed to AccountStore.decrypt together with each family blob.
     */
    private static final byte[] decryptKey = {'K', 'E', 'Y', '_', 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R'};
    private static final byte[] blobSonyEricsson = {(byte) 199, (byte) 146, (byte) 64, (byte) 201, (byte) 242, (byte) 140, (byte) 43, (byte) 76, (byte) 117, (byte) 226, (byte) 17, (byte) 225, (byte) 187, (byte) 156, (byte) 157, (byte) 226, (byte) 253, (byte) 57, (byte) 37, (byte) 180, (byte) 90, (byte) 234, (byte) 55, (byte) 2, (byte) 209, (byte) 255, (byte) 40, (byte) 5, (byte) 74, (byte) 171, (byte) 44, (byte) 93};
    private static final byte[] blobNokia = {(byte) 62, (byte) 175, (byte) 32, (byte) 212, (byte) 61, (byte) 103, (byte) 59, (byte) 91, (byte) 118, (byte) 64, (byte) 105, (byte) 135, (byte) 162, (byte) 133, (byte) 107, (byte) 188, (byte) 169, (byte) 100, (byte) 233, (byte) 166, (byte) 98, (byte) 203, (byte) 157, (byte) 64, (byte) 35, (byte) 11, (byte) 2, (byte) 47, (byte) 162, (byte) 10, (byte) 231, (byte) 195};
    private static final byte[] blobMotorola = {(byte) 246, (byte) 67, (byte) 120, (byte) 113, (byte) 105, (byte) 175, (byte) 14, (byte) 131, (byte) 79, (byte) 39, (byte) 188, (byte) 216, (byte) 184, (byte) 55, (byte) 24, (byte) 6, (byte) 168, (byte) 234, (byte) 86, (byte) 109, (byte) 138, (byte) 31, (byte) 150, (byte) 205, (byte) 141, (byte) 113, (byte) 83, (byte) 141, (byte) 132, (byte) 25, (byte) 72, (byte) 100};
    private static final byte[] unusedBytesA = {(byte) 221, (byte) 205, (byte) 103, (byte) 223, (byte) 49, (byte) 163, (byte) 7, (byte) 159, (byte) 96, (byte) 39, (byte) 104, (byte) 169, (byte) 149, (byte) 63, (byte) 252, (byte) 224, (byte) 28, (byte) 188, (byte) 237, (byte) 15, (byte) 231, (byte) 198, (byte) 241, (byte) 32, (byte) 193, (byte) 42, (byte) 182, (byte) 146, (byte) 11, (byte) 63, (byte) 127, (byte) 88};
    private static final byte[] unusedBytesB = {(byte) 178, (byte) 47, (byte) 47, (byte) 210, (byte) 61, (byte) 15, (byte) 99, (byte) 129, (byte) 208, (byte) 190, (byte) 75, (byte) 164, (byte) 172, (byte) 18, (byte) 78, (byte) 186, (byte) 79, (byte) 96, (byte) 161, (byte) 160, (byte) 7, (byte) 89, (byte) 27, (byte) 193, (byte) 212, (byte) 106, (byte) 215, (byte) 228, (byte) 190, (byte) 44, (byte) 150, (byte) 20};
    /**
     * Set true only in the first family branch of the static block.
     */
    public static boolean legacyFlag = false;
    private static boolean reservedFlag = false;
    private static boolean spareFlag = false;
    public static boolean featureOne;
    public static boolean featureTwo;

    static {
        // An absent property falls back to family 2, the same as an unrecognised one.
        String platform = System.getProperty("microedition.platform");

        if (platform != null) {
            // Matching is case-insensitive and by substring, and the tests run in order. A string
            // that passes the first test stays family 2 even if it also contains the family 1
            // substring.
            String lower = platform.toLowerCase();

            if (lower.indexOf("sonyericsson") != -1 || lower.indexOf("nokia5700") != -1) {
                platformKind = 2;
                platformKey = AccountStore.decrypt(blobSonyEricsson, decryptKey);
                legacyFlag = true;
            } else if (lower.indexOf("nokia") != -1) {
                platformKind = 1;
                if (lower.indexOf("6233") != -1) {
                    legacyFlag = false;
                }
                platformKey = AccountStore.decrypt(blobNokia, decryptKey);
            } else if (lower.indexOf("j2me") != -1 || lower.indexOf("mot") != -1 || lower.indexOf("motorola") != -1) {
                platformKind = 3;
                platformKey = AccountStore.decrypt(blobMotorola, decryptKey);
            } else {
                platformKind = 2;
                platformKey = AccountStore.decrypt(blobSonyEricsson, decryptKey);
            }
        } else {
            platformKind = 2;
            platformKey = AccountStore.decrypt(blobSonyEricsson, decryptKey);
        }
        // Both feature flags end up true whatever the platform is.
        featureOne = true;
        featureTwo = true;
    }

    public static final int platformKind() {
        return platformKind;
    }

    /**
     * Families 1 and 2 share -6 for the left soft key and family 3 uses -21; any other value would
     * give -1.
     */
    public static final int leftSoftKey() {
        int key = -1;
        switch (platformKind) {
            case 1:
            case 2:
                key = -6;
                break;
            case 3:
                key = -21;
                break;
        }
        return key;
    }

    /**
     * Families 1 and 2 share -7 for the right soft key and family 3 uses -22.
     */
    public static final int rightSoftKey() {
        int key = -1;
        switch (platformKind) {
            case 1:
            case 2:
                key = -7;
                break;
            case 3:
                key = -22;
                break;
        }
        return key;
    }

    /**
     * All three families use -8 for the clear key.
     */
    public static final int clearKey() {
        int key = -1;
        switch (platformKind) {
            case 1:
            case 2:
            case 3:
                key = -8;
                break;
        }
        return key;
    }

    /**
     * All three families use -11 for the back key.
     */
    public static final int backKey() {
        int key = -1;
        switch (platformKind) {
            case 1:
            case 2:
            case 3:
                key = -11;
        }
        return key;
    }

    /**
     * True only when audio capture is reported as true in any case and audio.encodings is
     * non-blank and mentions amr in any case.
     */
    public static final boolean supportsAudioCapture() {
        String capture = System.getProperty("supports.audio.capture");
        String encodings;
        if (capture != null && capture.toLowerCase().equals("true")
                && (encodings = System.getProperty("audio.encodings")) != null && !encodings.trim().equals("")) {
            return encodings.toLowerCase().indexOf("amr") != -1;
        }
        return false;
    }

    /**
     * Requires video capture reported as true and a platform string without 6280; an absent
     * platform string passes.
     */
    public static final boolean supportsVideoCapture() {
        String capture = System.getProperty("supports.video.capture");
        String platform;
        return capture != null && capture.toLowerCase().equals("true")
                && ((platform = System.getProperty("microedition.platform")) == null || platform.indexOf("6280") == -1);
    }

    public static final String getPlatform() {
        return System.getProperty("microedition.platform");
    }

    /**
     * The result comes entirely from LicenseCheck.check.
     */
    public static final boolean isAvailable() {
        return LicenseCheck.check();
    }
}
