/*
 * Checks rules the cleaning jobs rest on, with no screen involved. These are CleanUtils size
 * formatting and path joining, the CanCleanEntity parcel round trip, and PropStore's clean-size
 * total, which must survive being reloaded from storage.
 */
package cn.garrerex.sdclean;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the jobs rest on: sizes and paths, the entity's parcel, the cleaned total.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test
    public void formatSizeAndJoinPathEdges() {
        // Zero and negative sizes both format as a bare 0 with no unit.
        assertEquals("0", CleanUtils.formatSize(0));
        assertEquals("0", CleanUtils.formatSize(-5));
        assertEquals("500.00B", CleanUtils.formatSize(500));
        // 1024 stays in bytes, so a unit step happens only above 1024; 1536 / 1024 gives 1.50KB.
        assertEquals("1024.00B", CleanUtils.formatSize(1024));
        assertEquals("1.50KB", CleanUtils.formatSize(1536));
        // 5 << 40 bytes is 5 × 1024 GB, shown as 5120.00GB, so GB is the largest unit used.
        assertEquals("5120.00GB", CleanUtils.formatSize(5L << 40));
        // The seam gets exactly one slash when either side has one, but "//a" keeps its double
        // slash.
        assertEquals("/sdcard/a", CleanUtils.joinPath("/sdcard", "/a"));
        assertEquals("/sdcard/a", CleanUtils.joinPath("/sdcard/", "a"));
        assertEquals("/sdcard//a", CleanUtils.joinPath("/sdcard", "//a"));
    }

    @Test
    public void entityParcelRoundTrip() {
        CanCleanEntity entity = new CanCleanEntity("WeChat", "com.tencent.mm", new String[]{"/sd/tencent"}, true, false, 2);
        entity.cacheDirs = new String[0];
        entity.count = 3;
        entity.remoted = true;
        entity.flags = 5;
        // 2^33 is beyond int range, so this checks that size travels as a long.
        entity.size = 1L << 33;
        Parcel parcel = Parcel.obtain();
        entity.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        CanCleanEntity copy = CanCleanEntity.CREATOR.createFromParcel(parcel);

        assertEquals("WeChat com.tencent.mm 3 true false 2 true 5 " + (1L << 33), copy.label + " " + copy.packageName + " "
                + copy.count + " " + copy.cleanable + " " + copy.userData + " " + copy.type + " " + copy.remoted + " "
                + copy.flags + " " + copy.size);
        assertArrayEquals(entity.filePaths, copy.filePaths);
        // cacheDirs was set to an empty array yet comes back null, so the parcel doesn't carry it.
        assertNull(copy.cacheDirs);

        // A null filePaths must come back as null, not as an empty array.
        entity.filePaths = null;
        parcel = Parcel.obtain();
        entity.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertNull(CanCleanEntity.CREATOR.createFromParcel(parcel).filePaths);
    }

    @Test
    public void cleanSizeAddsUpAndIsKept() throws Exception {
        Application app = AppHost.reset();
        PropStore store = PropStore.getInstance(app);
        assertEquals(0, store.getCleanSize());
        store.addCleanSize(100);
        store.addCleanSize(50);
        // Clearing the in-memory properties and loading again shows that 150 was written to
        // storage.
        store.properties.clear();
        store.load();
        assertEquals(150, store.getCleanSize());
    }
}
