/*
 * Unwraps a VersionedParcelable either from a ParcelImpl or from a Bundle stored under a key,
 * whose inner Bundle holds the parcel under "a". b returns null when the key is absent or when any
 * RuntimeException occurs, including the IllegalArgumentException that a throws.
 */
package androidx.versionedparcelable;

import android.os.Bundle;
import android.os.Parcelable;

public class a {
    private a() {
    }

    public static <T extends VersionedParcelable> T a(Parcelable parcelable) {
        if(!(parcelable instanceof ParcelImpl)) {
            throw new IllegalArgumentException("Invalid parcel");
        }
        return ((ParcelImpl)parcelable).getVersionedParcel();
    }

    public static <T extends VersionedParcelable> T b(Bundle bundle, String key) {
        try {
            Bundle wrapped = (Bundle)bundle.getParcelable(key);
            if(wrapped == null) {
                return null;
            }
            wrapped.setClassLoader(a.class.getClassLoader());
            return a.a(wrapped.getParcelable("a"));
        }
        catch(RuntimeException e) {
            return null;
        }
    }
}
