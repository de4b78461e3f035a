package testsupport;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import static org.robolectric.Shadows.shadowOf;

/**
 * Gives the app's package a signing certificate, as every installed package has on a phone
 * (Robolectric's has none), so PrefsHelper.getSignatureHash has something to hash.
 */
public final class AppSignature {
    private AppSignature() {
    }

    public static void install(Context context) {
        PackageInfo info = shadowOf(context.getPackageManager())
                .getInternalMutablePackageInfo(context.getPackageName());
        info.signatures = new Signature[]{new Signature("0102030405060708")};
    }
}
