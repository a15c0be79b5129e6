package caldavex.Modiinet;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.os.Bundle;

import androidx.versionedparcelable.ParcelImpl;
import androidx.versionedparcelable.VersionedParcelable;
import androidx.versionedparcelable.a;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParcelTest {

    @Test
    public void unwrapsFromParcelableAndBundle() {
        VersionedParcelable value = new VersionedParcelable() { };
        ParcelImpl parcel = new ParcelImpl(value);
        assertSame(value, a.a(parcel));

        Bundle wrapped = new Bundle();
        wrapped.putParcelable("a", parcel);
        Bundle bundle = new Bundle();
        bundle.putParcelable("key", wrapped);
        assertSame(value, a.b(bundle, "key"));
        assertNull(a.b(bundle, ""));
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesOtherParcelables() {
        a.a(new Bundle());
    }
}
